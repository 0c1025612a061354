package jeus.servlet.cache.web.tag;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;

import jeus.servlet.cache.base.Cache;
import jeus.servlet.cache.base.CacheException;
import jeus.servlet.cache.base.NeedsRefreshException;
import jeus.servlet.cache.util.CacheUtil;
import jeus.servlet.cache.web.ServletCache;
import jeus.servlet.cache.web.ServletCacheAdministrator;
import jeus.servlet.logger.message.JeusMessage_WebContainer11;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * CacheTag is a <code>'cache'</code> tag that allows a fragment of content
 * (in a JSP) to be cached with a choice of its caching scope. The cached contents
 * are enclosed between <code>'cache'</code> start and end tags.
 *
 * <p>
 * The attributes of the tag are as follows:
 * </p>
 *
 * <ul>
 * <li><code>key</code> - an expression resulting in a String that will be used as the cache key.</li>
 * <li><code>timeout</code> - a time duration formatted expression. It specifies the length of time that the cache for this key is valid.</li>
 * <li><code>flush</code> - when true, the cache for the key is flushed.</li>
 * <li><code>scope</code> - specifies caching related scope of a cache entry.</li>
 * <li><code>name</code> - name of a scoped caching entry.</li>
 * <li><code>size</code> - maximum size of the Cache instance for this entry.</li>
 * <li><code>async</code> - specifies whether it may be updated asynchronously the cache data for this entry</li>
 * <li><code>df</code> - specifies the damping factor value</li>
 * </ul>
 *
 * <p>
 * Two scopes of caching are supported: <code>application</code> and <code>session</code>.
 * </p>
 *
 * <p>
 * The key to a cache is unique within a scope. If the entry is to
 * be shared between applications, they must share the same {@link javax.servlet.ServletContext}
 * instance.
 * </p>
 *
 * <p>
 * The <code>'cache'</code> tag determines which scope to use for caching data based on the
 * <code>'name'</code> and <code>'key'</code> attributes, as well as whether or not any
 * previously cached data is flushed from the available caches.
 * The algorithm used is outlined below.
 * </p>
 *
 * <ul>
 * <li>Store the cached data in the <code>'application'</code> scope by default</li>
 * <li>Use <code>'scope'</code> attribute to control caching scope</li>
 * <li>Use <code>'name'</code> attribute to specify a key name of a scope</li>
 * <li><code>'key'</code> attribute is used to specify a unique key within a scope</li>
 * </ul>
 *
 */
public class CacheTag extends BodyTagSupport implements TryCatchFinally {

    /**
     * Used to keep track of how many times a cache tag is used in a single
     * request.
     */
    private static final String CACHE_TAG_COUNTER_KEY = "__jeuscache_tag_counter";
    /**
     * A scope attribute; when it holds "true", refreshCache forces body re-evaluation.
     */
    private static final String REFERSH_KEY = "_jeuscache_refresh";

    /**
     * The default timeout for data to expire in the cache.
     */
    private static final int DEFAULT_TIMEOUT = 3600;

    /**
     * The name/key used to identify this cache entry with a cache instance.
     */
    private String name;

    /**
     * The key of a scoped named cache or a simple cache.
     */
    private String key;

    /**
     * Allows the contents of the cache to be occasionally cleared.
     */
    private String flush;

    /**
     * The length of time in seconds that data is considered valid in the cache.
     */
    private int timeout;

    /**
     * The scope within which caching of this data takes place.
     */
    private String scope;

    /**
     * The maximum size of the Cache instance for this entry.
     */
    private int size;

    /**
     * Specifies whether it may be updated asynchronously the cache data for this entry.
     */
    private boolean async;

    /**
     * Specifies the damping factor value.
     */
    private float df;

    /**
     * The administrator that is associated with this web application. It is used to
     * generate the key of a cache entry.
     */
    private ServletCacheAdministrator admin;

    /**
     * The integer representation of the scope within which this cache tag data is
     * stored.
     */
    private int scopeAsInt;

    /**
     * The cache map instance to use for storing the content of this tag.
     */
    private Cache cache;

    /**
     * The name/key that uniquely identifies the cache entry
     * across the whole web application.
     */
    private String actualKey;

    /**
     * Flag indicating whether or not a pending update of the cached data
     * should be cancelled when the tag finishes.
     */
    private boolean cancelUpdateRequired;

    /**
     * Default application logger
     */
    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.cache");

    /**
     * Creates a new instance of CacheTag, which calls initialization.
     */
    public CacheTag() {
        initialize();
    }

    /**
     * Called when the start cache tag is first encountered by the servlet
     * compiler. Responsible for flushing and retrieving data from the cache.
     *
     * @return The status indicating whether the contents of this tag should be
     * included in the JSP or not.
     *
     * @exception JspException
     *                Thrown for general JSP related errors.
     *
     */
    public int doStartTag() throws JspException {
        // Holds the status to return to the JSP container that tells
        // it how to continue. Assume that the content is not cached
        // and so the body must be evaluated.
        int returnCode = EVAL_BODY_BUFFERED;

        // Obtain the administrator for this web application.
        if(admin == null) {
            // The administrator is fetched once and kept for the life of this handler instance.
            admin = ServletCacheAdministrator.getInstance( pageContext.getServletContext() );
        }

        // User can specify an entry using key or/and name.
        // A name consists of admin.generateEntryName(pageContext, request, keyValue)
        getCacheKey();

        // Flush the cache if requested.
        if( flushCache() ) {
            // With a flush, nothing is written and the body is skipped; the cache is not fetched
            // at all.
            return SKIP_BODY;
        }

        // Check to see whether we need to create a new one.
        retrieveCache();

        // Check to see whether we need to refresh
        if(refreshCache()) {
            // A refresh evaluates the body without calling getFromCache, so no update is marked
            // pending. doAfterBody still stores the new content.
            return EVAL_BODY_BUFFERED;
        }

        // Always re-get the content from the cache unless the cache needs
        // refreshing for some reason.
        try {

            // The lookup uses timeout in seconds. A NeedsRefreshException marks actualKey as
            // pending for this thread until putInCache in doAfterBody or cancelUpdate in doFinally
            // releases it.
            String content = (String) cache.getFromCache(actualKey, timeout);

            // If we got here, then the content was retrieved from the
            // cache.
            try {
                // Pass the data through as output to the browser
                if (content != null) {
                    pageContext.getOut().write(content);
                    // Set to skip the body because we get the cache contents
                    returnCode = SKIP_BODY;
                }
            } catch (IOException e) {
                throw new JspTagException(e);
            }

        } catch (NeedsRefreshException nre) {
            // If we get here, then the content needs to be refreshed; this
            // particular thread has been chosen to perform the refresh.

            // Setup the cancellation flags. This is used in the case of
            // an exception being thrown while fragment evaluation.
            cancelUpdateRequired = true;

            if (logger.isLoggable(JeusMessage_WebContainer11._11051_LEVEL)) {
                logger.log(JeusMessage_WebContainer11._11051_LEVEL, JeusMessage_WebContainer11._11051, actualKey);
            }
        }
        
        // This is logged only when the body will be evaluated, whether on a miss, a null entry or
        // a refresh.
        if (returnCode == EVAL_BODY_BUFFERED && logger.isLoggable(JeusMessage_WebContainer11._11047_LEVEL)) {
            logger.log(JeusMessage_WebContainer11._11047_LEVEL, JeusMessage_WebContainer11._11047, actualKey);
        }

        return returnCode;
    }

    /**
     * Handles the flushing of the cache. If the named cache is to
     * be flushed, then a reference to it is obtained from its scope. If the key
     * is not null, only that particular entry is flushed. If the key is null,
     * the whole map is cleared.
     *
     * @return True if the cache was flushed, otherwise false.
     */
    private boolean flushCache() throws JspException {
        // Only the exact, case-sensitive string "true" triggers a flush.
        boolean flushed = "true".equals(flush);
        if (flushed) {
            // Check that we have at least a name to identify the cache by
            if (name == null) {
                // Flushing needs a name to find the cache attribute.
                throw new JspException( JeusMessageBundles.getMessage(JeusMessage_WebContainer11._11081) );
            }

            Object target = getAttribute(name);
            if (target != null) {
                if (target instanceof ServletCache) {
                    // With a key, only that entry is flushed. Without one, the whole named cache
                    // is cleared.
                    flushNamedCache(target);
                } else {
                    // The wrong type the attribute has been specified
                    throw new JspException( JeusMessageBundles.getMessage(JeusMessage_WebContainer11._11080, new Object[] {target.getClass()}) );
                }
            } else {
                // If no cache is stored under name, only actualKey in the default cache is
                // flushed.
                flushDefaultCache();
            }
        }

        return flushed;
    }

    /**
     * Perform flushing a cache.
     *
     * @param target the cache to be flushed.
     */
    private void flushNamedCache(Object target) {
        if (key != null) {
            ((Cache) target).flushEntry(actualKey);
        } else {
            ((Cache) target).flushAll();
        }
    }

    /**
     * Perform flushing a default cache.
     *
     */
    private void flushDefaultCache() {
        // The default cache is looked up in the same scope as the named one. If it is absent, the
        // flush is only logged.
        Cache defaultCache = (Cache) getAttribute("_jeuscache_default_key_");
        if (defaultCache == null) {
            if (logger.isLoggable(JeusMessage_WebContainer11._11050_LEVEL)) {
                logger.log(JeusMessage_WebContainer11._11050_LEVEL, JeusMessage_WebContainer11._11050, name);
            }
        } else {
            defaultCache.flushEntry(actualKey);
        }
    }

    /**
     * Checks to see whether a scoped attribute exists in the currently
     * selected scope.
     *
     * @param key The name of the scoped attribute to search for.
     * @return The object value of the scoped attribute if found, otherwise
     * null if not found.
     */
    private Object getAttribute(String key) {
        Object target;

        ServletContext context = pageContext.getServletContext();

        // Every scope other than session, including page and request, reads the application
        // context.
        if (scopeAsInt == PageContext.SESSION_SCOPE) {
            // getSession(true) creates a session if none exists, even though this is only a read.
            HttpSession httpSession = ((HttpServletRequest) pageContext.getRequest()).getSession(true);
            target = httpSession.getAttribute(key);
        } else {
            target = context.getAttribute(key);
        }

        return target;
    }

    /**
     * Checks to see whether this particular cached data should be refreshed,
     * using the refresh flag held by the selected scope.
     *
     * @return True if the content should be refreshed, otherwise false.
     */
    private boolean refreshCache() throws JspException {
        // Default value of refresh
        String flag = "false";

        // Check the refresh flag held by the specified scope
        if ("application".equals(scope)) {
            ServletContext context = pageContext.getServletContext();
            synchronized (context) {
                flag = (String) context.getAttribute(REFERSH_KEY);
            }
        } else if ("session".equals(scope)) {
            // getSession() on PageContext returns null when the page has no session. The flag then
            // stays "false".
            HttpSession session = pageContext.getSession();
            if (session != null) {
                synchronized (session) {
                    flag = (String) session.getAttribute(REFERSH_KEY);
                }
            }
        } else {
            throw new JspException( JeusMessageBundles.getMessage(JeusMessage_WebContainer11._11070,
                    new Object[] { scope }) );
        }

        // The flag is only read here, never cleared. While it stays "true", every cache tag in
        // that scope re-evaluates its body.
        return "true".equals(flag);
    }

    /**
     * Called after the content of this tag has been parsed. Responsible for
     * storing the cached data and passing it out to the JSP writer.
     *
     * @return The status indicating whether the JSP container should continue
     * to process the JSP file or re-evaluate the tag.
     *
     * @exception JspException
     *                Thrown for general JSP related errors.
     */
    public int doAfterBody() throws JspException {
        try {
            // The contents of the body tag
            String body = (bodyContent == null) ? null : bodyContent.getString();

            // A timeout of 0 disables storing, but the body is still written out below. The flag
            // set in the else branch makes doFinally cancel any pending update.
            if ((bodyContent != null) && (timeout != 0)) {
                body = bodyContent.getString();
                if (logger.isLoggable(JeusMessage_WebContainer11._11044_LEVEL)) {
                    logger.log(JeusMessage_WebContainer11._11044_LEVEL, JeusMessage_WebContainer11._11044, actualKey);
                }
                cache.putInCache(actualKey, body);
                cancelUpdateRequired = false;
            } else {
                // No content was found or caching is disabled.
                cancelUpdateRequired = true;
            }

            // Replace the buffered body with its content and write it to the enclosing writer
            if (bodyContent != null) {
                // The buffer is cleared and refilled with the same text, then pushed to the
                // enclosing writer so the evaluated body reaches the page.
                bodyContent.clearBody();
                bodyContent.write(body);
                bodyContent.writeOut(bodyContent.getEnclosingWriter());
            } else {
                // With no buffered body there is nothing to store or write; this is reported as a
                // JspTagException.
                throw new IOException( JeusMessageBundles.getMessage(JeusMessage_WebContainer11._11082) );
            }
        } catch (IOException e) {
            throw new JspTagException(e);
        }

        // SKIP_BODY means the body is evaluated only once per tag.
        return SKIP_BODY;
    }

    /**
     * Called once the end cache tag is encountered.
     *
     * @return The status code suggesting to continue with the JSP life cycle.
     *
     * @exception JspException
     *                Thrown for general JSP related errors.
     */
    public int doEndTag() throws JspTagException {
        // Always include the rest of the JSP
        return EVAL_PAGE;
    }

    /**
     * Determines the cache key for the current cache tag from its name and key.
     */
    private void getCacheKey() throws JspException {
        if (key == null) {
            // A key was not supplied therefore we automatically generate one.
            if (name == null) {
                // Generate a unique name from a per-request counter. The counter
                // increments for each cache tag, allowing you have multiple cache
                // tags that are automatically keyed within one JSP.

                // Increment the counter in a thread-safe manner.
                String suffix;
                // This is a per-request counter stored as a String: the first auto-keyed tag gets
                // "1" and the third gets "3". The suffix is passed to generateEntryName, so a tag
                // in the same position keeps the same suffix across requests.
                synchronized (pageContext.getRequest()) {
                    Object o = pageContext.getRequest().getAttribute(CACHE_TAG_COUNTER_KEY);
                    if (o == null) {
                        suffix = "1";
                    } else {
                        // The attribute must be a String of decimal digits, or the cast or parse
                        // throws.
                        suffix = Integer.toString(Integer.parseInt((String) o) + 1);
                    }
                }
                pageContext.getRequest().setAttribute(CACHE_TAG_COUNTER_KEY, suffix);

                actualKey = admin.generateEntryName(pageContext, (HttpServletRequest) pageContext.getRequest(), suffix);
            } else {
                // Without a key, a given name is used directly as the entry key.
                actualKey = name;
            }
        } else {
            if (name == null) {
                // A key needs a name; a key alone is rejected.
                throw new JspException( JeusMessageBundles.getMessage(JeusMessage_WebContainer11._11083) );
            }

            try {
                actualKey = CacheUtil.getKeyValueString(pageContext, key);
            } catch (CacheException e) {
                throw new JspException(e.getMessage());
            }
        }
    }

    /**
     * Reterive cache from a proper cache scope.
     *
     */
    private void retrieveCache() throws JspException {
        // If the key is not supplied the unnamed cache of the specified or
        // default scope is used. If a key is supplied the cache with the
        // given name in the specified or default scope is used.
        if (key == null) {
            // Without a key, the unnamed cache is used, even when name is set. With a key, name
            // selects the cache.
            retrieveCacheFromScope(null);
        } else {
            retrieveCacheFromScope(name);
        }
    }

    /**
     * Reterive cache from the scope attribute. It can be specified using a CacheTag scope attribute.
     *
     * @param name the cache name
     */
    private void retrieveCacheFromScope(String name) {
        ServletContext context = pageContext.getServletContext();

        if (scopeAsInt == PageContext.SESSION_SCOPE) {
            // getSession(true) creates a session, so session-scoped caching always has one.
            HttpSession httpSession = ((HttpServletRequest) pageContext.getRequest()).getSession(true);
            cache = admin.getSessionScopeCache(context, name, httpSession, size, async, df);
        } else {
            cache = admin.getAppScopeCache(context, name, size, async, df);
        }
    }

    /**
     * Performs any cleanup on the exception. As the Cache Tag does not add
     * its own exception handling then the method simply rethows it to a
     * higher authority.
     *
     * @param throwable The exception that was caused.
     * @exception Throwable
     *                Thrown for general JSP related errors.
     */
    public void doCatch(Throwable throwable) throws Throwable {
        // no exception handling itself, rethrow the problem
        throw throwable;
    }

    /**
     * Explicitly cancel an update to the cached content if an exception is
     * thrown whilst evaluating the body or the relevant attribute.
     */
    public void doFinally() {
        // A null actualKey means the key was never computed, so there is nothing to cancel.
        if ((cancelUpdateRequired) && (actualKey != null)) {
            cache.cancelUpdate(actualKey);
        }
    }

    /**
     * Called on a Tag handler to release state. The behavior of a supplied
     * Tag handler is undefined after release() has been called.
     */
    @Override
    public void release() {
        // Only name, key and actualKey are reset here. The other attributes keep their values.
        name = null;
        key = null;
        actualKey = null;
        super.release();
    }

    /**
     * Initialisation.
     *
     */
    private void initialize() {
        name = null;
        key = null;
        flush = "false";
        timeout = DEFAULT_TIMEOUT;
        // Integer.MAX_VALUE as the size is passed as the cache limit when none is set.
        size = Integer.MAX_VALUE;
        async = false;
        df = 0.25f;
        actualKey = null;
        // The default scope goes through setScope so that scopeAsInt matches it.
        setScope("application");
    }

    /**
     * Returns the whether or not data in the cache should be flushed.
     *
     * @return Whether or not the cache should be flushed.
     */
    public String getFlush() {
        return flush;
    }

    /**
     * Indicates whether data in the cache should be flushed.
     *
     * @param flush
     *            the Flush flush the cached contents corresponding with this
     *            key
     */
    public void setFlush(String flush) {
        this.flush = flush;
    }

    /**
     * Returns the length of time in seconds that data is considered valid in
     * the cache.
     *
     * @return The timeout value to use for the cached data.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets the length of time in seconds that data is considered valid in the cache.
     *
     * @param timeout The timeout value to use for the cached data.
     */
    public void setTimeout(String timeout) {
        try {
            this.timeout = CacheUtil.parseTimeout(timeout);
        } catch (Exception ex) {
            if (logger.isLoggable(JeusMessage_WebContainer11._11042_LEVEL)) {
                logger.log(JeusMessage_WebContainer11._11042_LEVEL, JeusMessage_WebContainer11._11042, new Object[]{ timeout, ex.getMessage() } );
            }
            // An unparseable timeout falls back to 3600 seconds instead of failing the tag.
            this.timeout = DEFAULT_TIMEOUT; // 1 hour default
        }
    }

    /**
     * Gets the key by which a cache of data can be identified.
     *
     * @return The key used to identify the cached data.
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the key by which a cache of data can be identified.
     *
     * @param key The key for the cache.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Gets the scope within which the data is cached.
     *
     * @return Returns the scope.
     */
    public String getScope() {
        return scope;
    }

    /**
     * Sets the scope within which the data should be cached.
     *
     * @param scope The scope to set.
     */
    public void setScope(String scope) {
        this.scope = scope;
        // scope and scopeAsInt must be set together. getAttribute and retrieveCacheFromScope use
        // the int, while refreshCache uses the string.
        scopeAsInt = CacheUtil.getScopeAsInt(scope);
    }

    /**
     * Returns name of entry.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name of entry.
     *
     * @param name a name of an entry
     */
    public void setName(String name) {
        // Interning gives equal names one shared instance. A null name throws
        // NullPointerException.
        this.name = name.intern();
    }

    /**
     * Returns a maximum size of the Cache instance for this entry.
     */
    public int getSize() {
        return size;
    }

    /**
     * Sets a maximum size of the Cache instance for this entry.
     *
     * @param size a maximum size of the Cache instance
     */
    public void setSize(String size) {
        // A non-numeric value throws NumberFormatException; unlike timeout, there is no fallback.
        this.size = Integer.parseInt(size);
    }

    /**
     * Returns whether it may be updated asynchronously the cache data for this entry.
     */
    public boolean isAsync() {
        return async;
    }

    /**
     * Sets whether it may be updated asynchronously the cache data for this entry.
     *
     * @param async whether it may be updated asynchronously the cache data for this entry.
     */
    public void setAsync(String async) {
        // Any value other than the exact string "true" means false.
        this.async = "true".equals(async);
    }

    /**
     * Returns the damping factor value.
     */
    public float getDf() {
        return df;
    }

    /**
     * Sets the damping factor value.
     *
     * @param df a damping factor value
     */
    public void setDf(String df) {
        // A non-numeric value throws NumberFormatException.
        this.df = Float.parseFloat(df);
    }

}
