package jeus.servlet.cache.web;

import jeus.servlet.cache.base.Cache;

/**
 * A cache kept in a scope of a web application -- an attribute of the servlet context or of a session -- by
 * {@link ServletCacheAdministrator}.
 */
public class ServletCache extends Cache {
	private static final long serialVersionUID = 1L;

	private final int scope;

	/**
	 * @param scope the scope the cache is kept in: PageContext.APPLICATION_SCOPE or PageContext.SESSION_SCOPE
	 */
	public ServletCache(int capacity, boolean async, float dampingFactor, int scope) {
		super(capacity, async, dampingFactor);
		this.scope = scope;
	}

	public int getScope() {
		return scope;
	}
}
