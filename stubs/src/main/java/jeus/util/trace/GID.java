/*
 * Stand-in for the JEUS server's global transaction trace id (jeus.util.trace.GID): an id that follows a request
 * across servers (WebtoB, JEUS, Tmax) so their logs can be matched, with a sequence number counting the steps.
 */
package jeus.util.trace;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A trace id: a server-unique number plus a sequence number. The current thread's id is set with
 * {@link #setCurrentGID(GID)}. Tracing is on when the {@code jeus.util.trace.useGID} system property is true.
 */
public class GID implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Whether trace ids are used. */
    public static final boolean useGID = Boolean.getBoolean("jeus.util.trace.useGID");

    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis() << 16);

    private static final ThreadLocal<GID> CURRENT = new ThreadLocal<GID>();

    private final long id;

    private final AtomicInteger seqNumber = new AtomicInteger();

    /**
     * Creates a new trace id.
     */
    public GID() {
        this.id = COUNTER.incrementAndGet();
    }

    public static void setCurrentGID(GID gid) {
        if (gid == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(gid);
        }
    }

    /**
     * Counts one more step of the current thread's trace id (does nothing if the thread has none).
     */
    public static void increaseSeqNumber() {
        GID gid = CURRENT.get();
        if (gid != null) {
            gid.seqNumber.incrementAndGet();
        }
    }

    @Override
    public String toString() {
        return Long.toHexString(id) + "-" + seqNumber.get();
    }
}
