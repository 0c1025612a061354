/*
 * Exercises Cache directly. getFromCache either returns fresh content or throws
 * NeedsRefreshException carrying the stale content, or null if there is none. After that exception
 * the calling thread holds the entry's update until it puts new content or calls cancelUpdate.
 * needsRefresh turns the exception into its content and fails if the content is fresh;
 * inOtherThread reads key "k" on a second thread.
 */
package jeus.servlet.cache.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** The refresh, flush and eviction rules of the cache behind the JSP cache tag. */
public class CacheTest {

    @Test
    public void contentIsFreshForItsRefreshPeriodAndForeverWhenNegative() throws Exception {
        Cache cache = new Cache(10, false, 0.25f);
        // An absent key also throws, with null as the stale content.
        assertEquals(null, needsRefresh(cache, "k", 60));
        cache.putInCache("k", "v");
        assertEquals("v", cache.getFromCache("k", 60));
        // A period of -1 never expires content.
        assertEquals("v", cache.getFromCache("k", -1));
        // A period of 0 makes the content stale at once, and the exception still carries it.
        assertEquals("v", needsRefresh(cache, "k", 0));
    }

    @Test
    public void flushingMakesEntriesStaleUntilNewContentIsPut() throws Exception {
        Cache cache = new Cache(10, false, 0.25f);
        cache.putInCache("a", "1");
        cache.putInCache("b", "2");
        cache.flushEntry("a");
        assertEquals("1", needsRefresh(cache, "a", -1));
        assertEquals("2", cache.getFromCache("b", -1));
        cache.putInCache("a", "3");
        // flushAll marks every entry stale, even for a period of -1.
        cache.flushAll();
        assertEquals("3", needsRefresh(cache, "a", -1));
        assertEquals("2", needsRefresh(cache, "b", -1));
    }

    @Test
    public void whileOneThreadRefreshesAnAsyncCacheServesTheStaleContent() throws Exception {
        Cache cache = new Cache(10, true, 0.25f);
        cache.putInCache("k", "old");
        cache.flushEntry("k");
        // The first thread told to refresh becomes the updater; the returned content is discarded
        // here.
        needsRefresh(cache, "k", -1); // this thread is now the updater
        // With the second argument true and an update in progress, another reader gets the old
        // content without an exception.
        assertEquals("old", inOtherThread(cache));
        cache.cancelUpdate("k");
        // With no updater left, the other thread gets the exception itself, records "refresh" and
        // cancels its own update.
        assertEquals("refresh", inOtherThread(cache)); // the update is free again
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedEntriesDownToTheDampingFactor() throws Exception {
        Cache cache = new Cache(4, false, 0.5f);
        for (String key : new String[] {"a", "b", "c", "d"}) {
            cache.putInCache(key, key);
        }
        // Reading a makes it the most recently used, so the order runs b, c, d, a before e is put.
        cache.getFromCache("a", -1);
        cache.putInCache("e", "e");
        assertEquals("a", cache.getFromCache("a", -1));
        assertEquals("e", cache.getFromCache("e", -1));
        // d, the newest untouched entry, is gone, so the overflow dropped more than one entry; a
        // and e remain.
        assertEquals(null, needsRefresh(cache, "d", -1));
    }

    /** The stale content handed with the NeedsRefreshException (the calling thread becomes the updater). */
    private static Object needsRefresh(Cache cache, String key, int period) {
        try {
            Object content = cache.getFromCache(key, period);
            fail("fresh: " + content);
            // fail always throws, so this return is never reached; it is there only for the
            // compiler.
            return null;
        } catch (NeedsRefreshException e) {
            return e.getCacheContent();
        }
    }

    private static Object inOtherThread(final Cache cache) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Thread thread = new Thread() {
            public void run() {
                try {
                    result.set(cache.getFromCache("k", -1));
                } catch (NeedsRefreshException e) {
                    result.set("refresh");
                    cache.cancelUpdate("k");
                }
            }
        };
        thread.start();
        // Waits at most 10 seconds; if the thread has not finished by then, null is returned.
        thread.join(10000);
        return result.get();
    }
}
