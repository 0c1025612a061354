package jeus.servlet.filter;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.DispatcherType;

/**
 * A filter mapping of a web application: the filter is applied to the requests whose
 * path matches the URL pattern, or to the requests served by the named servlet ("*"
 * names all servlets), when they are dispatched with one of the dispatcher types
 * (REQUEST only if none is given).
 */
public class FilterMap implements Serializable {
	private static final long serialVersionUID = 70L;

	private String filterName;
	private String servletName;
	private String urlPattern;
	/**
	 * Empty means REQUEST only. The default is never stored, so the first type added replaces it
	 * rather than joining it: FORWARD alone no longer matches REQUEST.
	 */
	private final Set<DispatcherType> dispatcherTypes = EnumSet.noneOf(DispatcherType.class);

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getServletName() {
		return servletName;
	}

	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	public String getURLPattern() {
		return urlPattern;
	}

	public void setURLPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	/**
	 * Adds a dispatcher type the mapping applies to.
	 */
	public void setDispatcherType(DispatcherType dispatcherType) {
		// Adds to the types; it never replaces the ones already set.
		addDispatcherType(dispatcherType);
	}

	public void addDispatcherType(DispatcherType dispatcherType) {
		if (dispatcherType != null) {
			dispatcherTypes.add(dispatcherType);
		}
	}

	/**
	 * Adds a dispatcher type given by its name (REQUEST, FORWARD, INCLUDE, ERROR or ASYNC).
	 *
	 * @throws IllegalArgumentException
	 *             if the name is not a dispatcher type
	 */
	public void addDispatcherType(String dispatcherType) {
		if (dispatcherType == null) {
			throw new IllegalArgumentException("dispatcher type is null");
		}
		// Surrounding spaces and case are ignored, so " forward " is accepted. Locale.ENGLISH
		// keeps the upper-casing of "include" independent of the default locale. An unknown name
		// throws from valueOf.
		addDispatcherType(DispatcherType.valueOf(dispatcherType.trim().toUpperCase(Locale.ENGLISH)));
	}

	/**
	 * @return the dispatcher types the mapping applies to
	 */
	public Set<DispatcherType> getDispatcherTypes() {
		if (dispatcherTypes.isEmpty()) {
			// A copy, so callers cannot change the mapping's types.
			return EnumSet.of(DispatcherType.REQUEST);
		}
		return EnumSet.copyOf(dispatcherTypes);
	}

	public boolean matchesDispatcherType(DispatcherType dispatcherType) {
		if (dispatcherTypes.isEmpty()) {
			return dispatcherType == DispatcherType.REQUEST;
		}
		return dispatcherTypes.contains(dispatcherType);
	}

	/**
	 * Matches the URL pattern of this mapping against a context-relative request path:
	 * exact match, path prefix match ("/.../*") or extension match ("*.ext").
	 */
	public boolean matchesURL(String requestPath) {
		final String pattern = urlPattern;
		if (pattern == null || requestPath == null) {
			return false;
		}

		// exact match
		if (pattern.equals(requestPath)) {
			return true;
		}

		// path match
		if (pattern.equals("/*")) {
			return true;
		}
		if (pattern.endsWith("/*")) {
			final int prefixLength = pattern.length() - 2;
			if (pattern.regionMatches(0, requestPath, 0, prefixLength)) {
				if (requestPath.length() == prefixLength) {
					return true;
				} else if (requestPath.length() > prefixLength && requestPath.charAt(prefixLength) == '/') {
					return true;
				}
			}
			return false;
		}

		// extension match
		if (pattern.startsWith("*.")) {
			final int slash = requestPath.lastIndexOf('/');
			final int period = requestPath.lastIndexOf('.');
			// The last period must come after the last slash and must not end the path, and the
			// extensions must be equally long. For "*.jsp" and "/a/b.jsp": period 4, 8 - 4 == 5 -
			// 1, so "jsp" is compared case-sensitively. "*.js" never matches "/x.jsp", and a path
			// without a slash never matches.
			if (slash >= 0 && period > slash && period != requestPath.length() - 1
					&& requestPath.length() - period == pattern.length() - 1) {
				return pattern.regionMatches(2, requestPath, period + 1, pattern.length() - 2);
			}
		}

		return false;
	}

	/**
	 * Matches the servlet name of this mapping against the name of a servlet.
	 */
	public boolean matchesServletName(String name) {
		if (servletName == null || name == null) {
			return false;
		}
		// "*" names every servlet. Any other name must match exactly.
		return servletName.equals("*") || servletName.equals(name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("FilterMap[filterName=");
		sb.append(filterName);
		if (urlPattern != null) {
			sb.append(", urlPattern=").append(urlPattern);
		}
		if (servletName != null) {
			sb.append(", servletName=").append(servletName);
		}
		// Shows the effective types, so REQUEST appears when none were added.
		sb.append(", dispatcherTypes=").append(getDispatcherTypes()).append(']');
		return sb.toString();
	}
}
