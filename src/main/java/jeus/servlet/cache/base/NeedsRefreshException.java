package jeus.servlet.cache.base;

/**
 * Thrown by {@link Cache#getFromCache(String, int)} when the entry is missing, has expired or was flushed. The thread
 * that gets it is the one chosen to refresh the entry: it must either put new content with
 * {@link Cache#putInCache(String, Object)} or give up with {@link Cache#cancelUpdate(String)}, because other threads
 * asking for the entry meanwhile wait for it (or get the stale content, when the cache allows it).
 */
public class NeedsRefreshException extends Exception {
	/**
	 * Transient, so a serialized exception loses the stale content and getCacheContent then gives
	 * null.
	 */
	private final transient Object cacheContent;

	public NeedsRefreshException(Object cacheContent) {
		super("the cache entry needs to be refreshed");
		// Null both when the entry had no content and when a waiting thread was interrupted.
		this.cacheContent = cacheContent;
	}

	/**
	 * The stale content of the entry, null if the entry had none.
	 */
	public Object getCacheContent() {
		return cacheContent;
	}
}
