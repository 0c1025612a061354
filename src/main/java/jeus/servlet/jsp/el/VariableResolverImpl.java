/*
 * Answers each lookup from the page context alone; nothing is cached. Every call builds a fresh
 * read-only map, so later changes to the page's attributes, parameters or headers do not reach a
 * map already returned. The exception is paramValues, which wraps the request's own map. A name
 * that is not an implicit object goes to PageContext.findAttribute and yields null when no scope
 * holds it.
 */
package jeus.servlet.jsp.el;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.VariableResolver;

/**
 * Resolves the names of JSP 2.0 expressions against a page context: the implicit objects of the JSP specification
 * (pageContext, pageScope, requestScope, sessionScope, applicationScope, param, paramValues, header, headerValues,
 * initParam, cookie), and otherwise the attribute of that name in the page, request, session or application scope.
 */
public class VariableResolverImpl implements VariableResolver {
	private final PageContext pageContext;

	public VariableResolverImpl(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	/**
	 * The implicit names are tested first, so they shadow scoped attributes: an attribute named
	 * "param" is never reached through this method.
	 */
	public Object resolveVariable(String name) throws ELException {
		if ("pageContext".equals(name)) {
			return pageContext;
		} else if ("pageScope".equals(name)) {
			return getScopeMap(PageContext.PAGE_SCOPE);
		} else if ("requestScope".equals(name)) {
			return getScopeMap(PageContext.REQUEST_SCOPE);
		} else if ("sessionScope".equals(name)) {
			return getScopeMap(PageContext.SESSION_SCOPE);
		} else if ("applicationScope".equals(name)) {
			return getScopeMap(PageContext.APPLICATION_SCOPE);
		} else if ("param".equals(name)) {
			// Each name maps to getParameter, the first of its values; paramValues gives all of
			// them.
			Map<String, String> params = new HashMap<String, String>();
			for (Enumeration<String> e = pageContext.getRequest().getParameterNames(); e.hasMoreElements();) {
				String paramName = e.nextElement();
				params.put(paramName, pageContext.getRequest().getParameter(paramName));
			}
			return Collections.unmodifiableMap(params);
		} else if ("paramValues".equals(name)) {
			// A read-only view over the request's own map rather than a copy.
			return Collections.unmodifiableMap(pageContext.getRequest().getParameterMap());
		} else if ("header".equals(name) || "headerValues".equals(name)) {
			return getHeaders("headerValues".equals(name));
		} else if ("initParam".equals(name)) {
			ServletContext servletContext = pageContext.getServletContext();
			Map<String, String> initParams = new HashMap<String, String>();
			for (Enumeration<String> e = servletContext.getInitParameterNames(); e.hasMoreElements();) {
				String paramName = e.nextElement();
				initParams.put(paramName, servletContext.getInitParameter(paramName));
			}
			return Collections.unmodifiableMap(initParams);
		} else if ("cookie".equals(name)) {
			Map<String, Cookie> cookies = new HashMap<String, Cookie>();
			// A request that is not HTTP yields an empty map, as it does for headers.
			if (pageContext.getRequest() instanceof HttpServletRequest) {
				Cookie[] requestCookies = ((HttpServletRequest) pageContext.getRequest()).getCookies();
				if (requestCookies != null) {
					for (Cookie cookie : requestCookies) {
						// the first cookie of a name is the one
						if (!cookies.containsKey(cookie.getName())) {
							cookies.put(cookie.getName(), cookie);
						}
					}
				}
			}
			return Collections.unmodifiableMap(cookies);
		}
		return pageContext.findAttribute(name);
	}

	private Map<String, Object> getScopeMap(int scope) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		// Without a session, the session scope answers with an empty map instead of enumerating
		// it.
		if (scope == PageContext.SESSION_SCOPE && pageContext.getSession() == null) {
			return Collections.unmodifiableMap(attributes);
		}
		for (Enumeration<String> e = pageContext.getAttributeNamesInScope(scope); e.hasMoreElements();) {
			String attributeName = e.nextElement();
			attributes.put(attributeName, pageContext.getAttribute(attributeName, scope));
		}
		return Collections.unmodifiableMap(attributes);
	}

	private Map<String, Object> getHeaders(boolean allValues) {
		Map<String, Object> headers = new HashMap<String, Object>();
		if (pageContext.getRequest() instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			for (Enumeration<String> e = request.getHeaderNames(); e.hasMoreElements();) {
				String headerName = e.nextElement();
				if (allValues) {
					// For headerValues, each name maps to a String[] of all its values in order.
					// For header, it maps to getHeader, which returns only the first value.
					headers.put(headerName, Collections.list(request.getHeaders(headerName)).toArray(new String[0]));
				} else {
					headers.put(headerName, request.getHeader(headerName));
				}
			}
		}
		return Collections.unmodifiableMap(headers);
	}
}
