package jeus.servlet.cache.web;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Keeps the caches of a web application in their scopes. A named cache is the attribute of that name in the servlet
 * context (application scope) or in the session (session scope); the cache without a name is the attribute
 * {@value #DEFAULT_CACHE_KEY}. There is one administrator per servlet context, itself a context attribute.
 */
public class ServletCacheAdministrator {
	/**
	 * The scope attribute holding the cache without a name.
	 */
	public static final String DEFAULT_CACHE_KEY = "_jeuscache_default_key_";

	/**
	 * This is the context attribute of the administrator. An application-scope cache given this
	 * name would replace the administrator, because getAppScopeCache overwrites any attribute that
	 * is not a ServletCache.
	 */
	private static final String ADMINISTRATOR_KEY = "__jeuscache_administrator";

	private ServletCacheAdministrator() {
	}

	/**
	 * The administrator of the web application.
	 */
	public static ServletCacheAdministrator getInstance(ServletContext context) {
		// Locking the context makes the lookup and the set one step, so concurrent first calls
		// share one administrator. getAppScopeCache locks the same object.
		synchronized (context) {
			Object admin = context.getAttribute(ADMINISTRATOR_KEY);
			// instanceof is false for null, so a missing attribute or one of another type is
			// replaced by a new administrator.
			if (admin instanceof ServletCacheAdministrator) {
				return (ServletCacheAdministrator) admin;
			}
			ServletCacheAdministrator newAdmin = new ServletCacheAdministrator();
			context.setAttribute(ADMINISTRATOR_KEY, newAdmin);
			return newAdmin;
		}
	}

	/**
	 * A cache entry name unique to the requested page and query and to the given suffix (the position of the cache
	 * tag in the request). For an included page the included page's URI and query are used.
	 */
	public String generateEntryName(PageContext pageContext, HttpServletRequest request, String suffix) {
		// During an include, the request URI and query are those of the including page. The
		// include attributes name the included page, so each included fragment gets its own entry.
		String uri = (String) request.getAttribute(RequestDispatcher.INCLUDE_REQUEST_URI);
		String query;
		if (uri != null) {
			// The include query is used even when it is null. The outer page's query is never
			// mixed in.
			query = (String) request.getAttribute(RequestDispatcher.INCLUDE_QUERY_STRING);
		} else {
			uri = request.getRequestURI();
			query = request.getQueryString();
		}
		// For example, URI /shop/list.jsp with query page=2 and suffix 1 gives
		// "/shop/list.jsp?page=2_1".
		StringBuilder name = new StringBuilder(uri);
		// An empty query adds no '?', so it gives the same name as no query at all.
		if (query != null && query.length() > 0) {
			name.append('?').append(query);
		}
		if (suffix != null) {
			name.append('_').append(suffix);
		}
		return name.toString();
	}

	/**
	 * The cache of the name (null: the cache without a name) in the application scope, created with the given
	 * capacity, asynchronous refresh and damping factor if there is none yet.
	 */
	public ServletCache getAppScopeCache(ServletContext context, String name, int size, boolean async, float df) {
		String key = name == null ? DEFAULT_CACHE_KEY : name;
		// The context lock makes concurrent first calls for one name get the same cache.
		synchronized (context) {
			Object cache = context.getAttribute(key);
			if (cache instanceof ServletCache) {
				return (ServletCache) cache;
			}
			// Size, async and df take effect only when the cache is created. Later calls with
			// other values get the existing cache unchanged.
			ServletCache newCache = new ServletCache(size, async, df);
			context.setAttribute(key, newCache);
			return newCache;
		}
	}

	/**
	 * The cache of the name (null: the cache without a name) in the session, created with the given capacity,
	 * asynchronous refresh and damping factor if there is none yet.
	 */
	public ServletCache getSessionScopeCache(ServletContext context, String name, HttpSession session, int size,
			boolean async, float df) {
		String key = name == null ? DEFAULT_CACHE_KEY : name;
		// The session lock serializes creation within one session. Each session holds its own
		// caches under the same keys.
		synchronized (session) {
			Object cache = session.getAttribute(key);
			if (cache instanceof ServletCache) {
				return (ServletCache) cache;
			}
			ServletCache newCache = new ServletCache(size, async, df);
			session.setAttribute(key, newCache);
			return newCache;
		}
	}
}
