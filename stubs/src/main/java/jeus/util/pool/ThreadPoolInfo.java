/*
 * Stand-in for the JEUS server's thread pool snapshot (jeus.util.pool.ThreadPoolInfo), the data that management
 * views report about a thread pool.
 */
package jeus.util.pool;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A snapshot of a thread pool: its sizes and, per worker thread id, the thread's stack in thread dump form.
 */
public class ThreadPoolInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int corePoolSize;
    private final int maximumPoolSize;
    private final int poolSize;
    private final int activeCount;
    private final int queueSize;
    private final Map<Long, String> threadDumps;

    public ThreadPoolInfo(String name, int corePoolSize, int maximumPoolSize, int poolSize, int activeCount,
                          int queueSize, Map<Long, String> threadDumps) {
        this.name = name;
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.poolSize = poolSize;
        this.activeCount = activeCount;
        this.queueSize = queueSize;
        this.threadDumps = (threadDumps == null) ? Collections.<Long, String>emptyMap()
                : Collections.unmodifiableMap(new TreeMap<Long, String>(threadDumps));
    }

    public String getName() {
        return name;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public Map<Long, String> getThreadDumps() {
        return threadDumps;
    }

    @Override
    public String toString() {
        return "ThreadPoolInfo[" + name + ", core=" + corePoolSize + ", max=" + maximumPoolSize + ", size="
                + poolSize + ", active=" + activeCount + ", queued=" + queueSize + "]";
    }
}
