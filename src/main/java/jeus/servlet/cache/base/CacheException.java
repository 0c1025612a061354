package jeus.servlet.cache.base;

/**
 * Thrown when a cache operation cannot be done, e.g. when a cache key cannot be worked out.
 */
public class CacheException extends Exception {
	/**
	 * Thrown for a cache key that cannot be evaluated and for a bad timeout.
	 */
	public CacheException(String message) {
		super(message);
	}

	public CacheException(String message, Throwable cause) {
		super(message, cause);
	}
}
