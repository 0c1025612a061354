package jeus.servlet.cache.web;

import jeus.servlet.cache.base.Cache;

/**
 * A cache kept in a scope of a web application -- an attribute of the servlet context or of a session -- by
 * {@link ServletCacheAdministrator}.
 */
public class ServletCache extends Cache {
	private static final long serialVersionUID = 1L;

	/**
	 * The capacity, asynchronous refresh and damping factor pass to Cache unchanged.
	 */
	public ServletCache(int capacity, boolean async, float dampingFactor) {
		super(capacity, async, dampingFactor);
	}
}
