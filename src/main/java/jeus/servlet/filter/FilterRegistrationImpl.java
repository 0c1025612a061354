/*
 * Implements the servlet filter registration API for one filter: name, class and init parameters
 * go through its FilterConfigImpl, while mappings are added to and read back from the
 * ServletManager's filter map list by filter name. Every mutating call first runs
 * checkContextStatus, so changes are accepted only before the context is initialized. Init
 * parameters are never overwritten.
 */
package jeus.servlet.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

import jeus.servlet.engine.ServletManager;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class FilterRegistrationImpl implements FilterRegistration {
	private final ServletManager servletManager;
	final FilterConfigImpl filterConfig;

	public FilterRegistrationImpl(ServletManager servletManager, FilterConfigImpl filterConfig) {
		this.servletManager = servletManager;
		this.filterConfig = filterConfig;
	}

	/**
	 * Throws IllegalStateException with a bundled message once the context reports it is
	 * initialized; each caller here runs it before checking its arguments.
	 */
	void checkContextStatus() {
		boolean initialized = servletManager.getContext().isContextInitialized();
		if (initialized) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3004));
		}
	}

	public String getName() {
		return filterConfig.getFilterName();
	}

	public String getClassName() {
		return filterConfig.getFilterDef().getFilterClass();
	}

	public Map<String, String> getInitParameters() {
		// A read-only view of the live map: later additions show through, but callers cannot
		// change it.
		return Collections.unmodifiableMap(filterConfig.getInitParameterMap());
	}

	public String getInitParameter(String name) {
		return filterConfig.getInitParameter(name);
	}

	public boolean setInitParameter(String name, String value) {
		checkContextStatus();

		if (name == null || value == null) {
			throw new IllegalArgumentException();
		}

		// If the parameter is already set, returns false immediately.
		if (filterConfig.getInitParameter(name) != null) {
			return false;
		}

		// Puts into the map that getInitParameterMap returns, which is the filter definition's
		// parameter map.
		filterConfig.getInitParameterMap().put(name, value);
		return true;
	}

	public Set<String> setInitParameters(Map<String, String> initParameters) {
		checkContextStatus();

		if (null == initParameters) {
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3157));
		}

		// determine whether parameter values are illegal or not.
		Set<String> conflicts = new HashSet<String>();
		for (Map.Entry<String, String> entry : initParameters.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3158));
			}

			// "null" means param name is not set yet.
			String initParameter = filterConfig.getInitParameter(entry.getKey());
			// An existing name with an equal value is not a conflict; e.g. existing {a=1} with
			// input {a=1, b=2} gives no conflicts, and the second pass adds b while
			// setInitParameter returns false for a.
			if (null != initParameter) {
				// Record conflict names only.
				if (!initParameter.equals(entry.getValue())) {
					conflicts.add(entry.getKey());
				}
			}
		}

		// returns without modifying.
		if (!conflicts.isEmpty()) {
			// Any conflict aborts the whole call, so no partial update happens; the returned set
			// names the conflicting keys.
			return conflicts;
		}

		// set parameters which are not conflicts names.
		for (Map.Entry<String, String> entry : initParameters.entrySet()) {
			setInitParameter(entry.getKey(), entry.getValue());
		}
		return conflicts;
	}

	public void addMappingForServletNames(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter,
			String... servletNames) {
		checkContextStatus();

		if (servletNames == null || servletNames.length == 0) {
			throw new IllegalArgumentException();
		}

		for (String servletName : servletNames) {
			// false marks the target as a servlet name, where the URL-pattern method passes true;
			// each name becomes its own filter map entry.
			servletManager.createAndAddFilterMap(getName(), servletName, false, dispatcherTypes, isMatchAfter);
		}
	}

	public void addMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter,
			String... urlPatterns) {
		checkContextStatus();

		if (urlPatterns == null || urlPatterns.length == 0) {
			throw new IllegalArgumentException();
		}

		for (String urlPattern : urlPatterns) {
			servletManager.createAndAddFilterMap(getName(), urlPattern, true, dispatcherTypes, isMatchAfter);
		}
	}

	private List<FilterMap> getMatchedFilterMaps() {
		List<FilterMap> filterMaps = servletManager.getFilterMaps();
		List<FilterMap> myFilterMaps = new ArrayList<FilterMap>();

		for (FilterMap filterMap : filterMaps) {
			// Matching is by filter name, so every entry for this filter is collected in the
			// manager's list order.
			if (filterMap.getFilterName().equals(getName())) {
				myFilterMaps.add(filterMap);
			}
		}
		return myFilterMaps;
	}

	public Collection<String> getUrlPatternMappings() {
		List<FilterMap> matchedFilterMaps = getMatchedFilterMaps();
		List<String> pmappings = new ArrayList<String>();

		for (FilterMap filterMap : matchedFilterMaps) {
			// Only entries with a URL pattern are kept; the result is a new list, so callers may
			// change it without touching the mappings.
			if (filterMap.getURLPattern() != null) {
				pmappings.add(filterMap.getURLPattern());
			}
		}
		return pmappings;
	}

	public Collection<String> getServletNameMappings() {
		List<FilterMap> matchedFilterMaps = getMatchedFilterMaps();
		List<String> snames = new ArrayList<String>();
		for (FilterMap filterMap : matchedFilterMaps) {
			if (filterMap.getServletName() != null) {
				snames.add(filterMap.getServletName());
			}
		}
		return snames;
	}
}
