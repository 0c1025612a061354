package jeus.servlet.cache.web.filter;

import javax.servlet.http.HttpServletRequest;

import jeus.servlet.cache.base.Cache;
import jeus.servlet.cache.web.ServletCacheAdministrator;

/**
 * The <code>ICacheKeyProvider</code> interface defines a way that allows the cache key
 * of a page's cached content to be specified for a request.
 */
public interface ICacheKeyProvider {
    /**
     * Returns the cache key for this request; the administrator and cache are passed for deriving
     * it.
     */
    public String createCacheKey(HttpServletRequest request,
            ServletCacheAdministrator admin, Cache cache);
}
