package jeus.servlet.cache.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory cache of content by key, with the refresh protocol of the JSP cache tag.
 *
 * <p>{@link #getFromCache(String, int)} returns the content of an entry while it is fresh: it has content, it has not
 * been flushed, and it was put less than the refresh period ago (a negative period never expires, 0 always does).
 * Otherwise the first thread that asks gets a {@link NeedsRefreshException} and becomes the entry's updater: it must
 * put new content ({@link #putInCache(String, Object)}) or give up ({@link #cancelUpdate(String)}). While an entry is
 * being updated, other threads asking for it wait for the update -- or, when the cache is asynchronous and the entry
 * has stale content, get the stale content at once. When an update is cancelled one of the waiting threads takes it
 * over.</p>
 *
 * <p>Flushing an entry ({@link #flushEntry(String)}) or all of them ({@link #flushAll()}) makes them need a refresh
 * and keeps their stale content. The cache holds at most its capacity of entries: when a new entry goes over it, the
 * least recently used entries that are not being updated are dropped, down to the capacity less its damping factor's
 * share (a damping factor of 0.25 drops a quarter of the entries at once, so that a full cache does not evict on every
 * new entry).</p>
 */
public class Cache implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int capacity;
	private final boolean async;
	private final float dampingFactor;
	/**
	 * Access order (true): every get moves an entry to the end, so iteration starts at the least
	 * recently used, which evict relies on.
	 */
	private final LinkedHashMap<String, CacheEntry> entries = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true);

	/**
	 * @param capacity the maximum number of entries
	 * @param async whether stale content may be returned while the entry is being refreshed by another thread
	 * @param dampingFactor the share of the capacity dropped when the cache is full
	 */
	public Cache(int capacity, boolean async, float dampingFactor) {
		// Capacity is at least 1 and damping is clamped to 0..1, so the eviction target stays
		// between 0 and the capacity.
		this.capacity = capacity < 1 ? 1 : capacity;
		this.async = async;
		this.dampingFactor = dampingFactor < 0 ? 0 : (dampingFactor > 1 ? 1 : dampingFactor);
	}

	/**
	 * The content of the entry if it is fresh.
	 *
	 * @param key the entry's key
	 * @param refreshPeriod how long, in seconds, content stays fresh after it was put; negative: forever
	 * @throws NeedsRefreshException if the calling thread has to refresh the entry
	 */
	public Object getFromCache(String key, int refreshPeriod) throws NeedsRefreshException {
		// A miss creates an empty entry, so the first caller becomes its updater and later callers
		// wait on the same object.
		CacheEntry entry = getEntry(key, true);
		Thread current = Thread.currentThread();
		synchronized (entry) {
			while (true) {
				if (!entry.needsRefresh(refreshPeriod)) {
					return entry.content;
				}
				// The update is taken over when there is no updater, when this thread is already
				// the updater, or when the updater died without putting or cancelling.
				if (entry.updater == null || entry.updater == current || !entry.updater.isAlive()) {
					entry.updater = current;
					throw new NeedsRefreshException(entry.content);
				}
				// Checked after the updater test, so only threads that are not updating get stale
				// content.
				if (async && entry.hasContent) {
					return entry.content;
				}
				entry.waiters++;
				try {
					// Woken by putInCache or cancelUpdate; the loop checks again because a cancel
					// leaves the entry stale and one waiter then takes the update over.
					entry.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the thread gives up with stale content or, if
					// there is none, with an exception that does not make it the updater.
					Thread.currentThread().interrupt();
					if (entry.hasContent) {
						return entry.content;
					}
					throw new NeedsRefreshException(null);
				} finally {
					// While waiters is above zero, evict will not drop the entry.
					entry.waiters--;
				}
			}
		}
	}

	/**
	 * Puts fresh content into the entry, ending its update.
	 */
	public void putInCache(String key, Object content) {
		CacheEntry entry = getEntry(key, true);
		synchronized (entry) {
			entry.content = content;
			entry.hasContent = true;
			entry.flushed = false;
			entry.lastUpdate = System.currentTimeMillis();
			// Clearing the updater and notifying lets the waiters return the new content.
			entry.updater = null;
			entry.notifyAll();
		}
	}

	/**
	 * Ends the calling thread's update of the entry without new content; a waiting thread takes the update over.
	 */
	public void cancelUpdate(String key) {
		CacheEntry entry = getEntry(key, false);
		if (entry == null) {
			return;
		}
		synchronized (entry) {
			// Only the updater can cancel; calls from other threads are ignored.
			if (entry.updater == Thread.currentThread()) {
				entry.updater = null;
				entry.notifyAll();
			}
		}
	}

	/**
	 * Makes the entry need a refresh.
	 */
	public void flushEntry(String key) {
		CacheEntry entry = getEntry(key, false);
		if (entry != null) {
			synchronized (entry) {
				entry.flushed = true;
			}
		}
	}

	/**
	 * Makes every entry need a refresh.
	 */
	public void flushAll() {
		List<CacheEntry> all;
		synchronized (this) {
			// Copies under the cache lock, then locks each entry separately, so no entry lock is
			// taken while the cache lock is held here.
			all = new ArrayList<CacheEntry>(entries.values());
		}
		for (CacheEntry entry : all) {
			synchronized (entry) {
				entry.flushed = true;
			}
		}
	}

	/**
	 * The lock order is always cache, then entry: no shown caller holds an entry lock when it gets
	 * here.
	 */
	private synchronized CacheEntry getEntry(String key, boolean create) {
		CacheEntry entry = entries.get(key);
		if (entry == null && create) {
			entry = new CacheEntry();
			entries.put(key, entry);
			// Checked only when an entry is added.
			if (entries.size() > capacity) {
				evict(key);
			}
		}
		return entry;
	}

	private void evict(String keptKey) {
		// Capacity 100 with damping 0.25 gives a target of 75; damping 0 gives 100, so one entry
		// is dropped per overflow.
		int target = capacity - (int) (capacity * dampingFactor);
		Iterator<Map.Entry<String, CacheEntry>> iterator = entries.entrySet().iterator();
		while (entries.size() > target && iterator.hasNext()) {
			Map.Entry<String, CacheEntry> eldest = iterator.next();
			// The entry just created is kept, even though, as the most recently used, it is
			// reached last.
			if (eldest.getKey().equals(keptKey)) {
				continue;
			}
			CacheEntry entry = eldest.getValue();
			synchronized (entry) {
				// Entries being updated or waited on are skipped, so the map can stay above the
				// target, and even above the capacity.
				if (entry.updater != null || entry.waiters > 0) {
					continue;
				}
			}
			iterator.remove();
		}
	}

	private static final class CacheEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		private Object content;
		private boolean hasContent;
		private boolean flushed;
		private long lastUpdate;
		/**
		 * Transient: a deserialized entry has no updater and no waiters.
		 */
		private transient Thread updater;
		private transient int waiters;

		boolean needsRefresh(int refreshPeriod) {
			if (!hasContent || flushed) {
				return true;
			}
			if (refreshPeriod < 0) {
				return false;
			}
			// Put at time t with a period of 60, the entry is stale from t + 60000 ms; a period of
			// 0 is stale at once. 1000L keeps the product in long.
			return System.currentTimeMillis() >= lastUpdate + refreshPeriod * 1000L;
		}
	}
}
