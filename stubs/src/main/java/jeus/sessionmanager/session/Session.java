/* Stand-in for the JEUS session manager (jeus.sessionmanager.session): the state every session has: id,
 * creation and access times, maximum inactive interval, attributes, validity, and the count of requests
 * currently using it. A session times out when it is not in use and has not been accessed for longer than
 * its maximum inactive interval (none when the interval is zero or negative). */
package jeus.sessionmanager.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Session {

    protected volatile String id;
    protected final long creationTime;
    protected volatile long lastAccessedTime;
    protected volatile long thisAccessedTime;
    protected volatile int maxInactiveInterval;
    protected volatile boolean isNew = true;
    protected volatile boolean valid = true;
    protected volatile boolean expiring;
    protected final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    protected final AtomicInteger accessCount = new AtomicInteger();

    protected Session(String id, int maxInactiveInterval) {
        this.id = id;
        this.creationTime = System.currentTimeMillis();
        this.lastAccessedTime = creationTime;
        this.thisAccessedTime = creationTime;
        this.maxInactiveInterval = maxInactiveInterval;
    }

    public String getId() {
        return id;
    }

    /** The time the request that last used this session started. */
    protected long getLastAccessedTimeInternal() {
        return lastAccessedTime;
    }

    /** A request starts using this session. */
    public void access() {
        thisAccessedTime = System.currentTimeMillis();
        accessCount.incrementAndGet();
    }

    /** A request stopped using this session. */
    public void endAccess() {
        isNew = false;
        lastAccessedTime = thisAccessedTime;
        thisAccessedTime = System.currentTimeMillis();
        if (accessCount.decrementAndGet() < 0) {
            accessCount.set(0);
        }
    }

    public boolean isValidInternal() {
        return valid;
    }

    /**
     * Whether this session timed out at the given time.
     */
    public boolean isTimedOut(long now) {
        int interval = maxInactiveInterval;
        if (interval <= 0 || accessCount.get() > 0) {
            return false;
        }
        return now - thisAccessedTime >= interval * 1000L;
    }

    /**
     * The milliseconds this session has been idle at the given time (0 while a request uses it).
     */
    public long getIdleTime(long now) {
        if (accessCount.get() > 0) {
            return 0;
        }
        return Math.max(0, now - thisAccessedTime);
    }
}
