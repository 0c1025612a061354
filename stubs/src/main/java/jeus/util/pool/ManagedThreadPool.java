/*
 * Stand-in for the JEUS server's managed thread pools (jeus.util.pool.ManagedThreadPool): named pools that run
 * the server's background works (see ManagedThreadPoolFactory).
 */
package jeus.util.pool;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import jeus.util.pool.auto.LinkedBlockingQueue;

/**
 * A named pool running {@link Work}s on a {@link ThreadPoolExecutor} whose threads are named
 * {@code <name>-<n>}; it grows up to its maximum size before works wait in its queue.
 */
public class ManagedThreadPool implements Executor {

    private final String name;

    private final ThreadPoolExecutor executor;

    /**
     * @param name          the pool's name (and thread name prefix)
     * @param min           the number of threads kept while idle
     * @param max           the maximum number of threads
     * @param keepAliveTime milliseconds a surplus thread stays idle before it ends
     */
    public ManagedThreadPool(String name, int min, int max, long keepAliveTime) {
        this.name = name;
        this.executor = new ThreadPoolExecutor(min, max, keepAliveTime, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadPoolThreadFactory(name, true));
    }

    /**
     * Runs a work on a thread of the pool.
     *
     * @return the handle through which the work can be cancelled
     * @throws java.util.concurrent.RejectedExecutionException if the pool is shut down
     */
    public WorkItem schedule(Work work) {
        WorkItem item = new WorkItem(work);
        executor.execute(item);
        return item;
    }

    /**
     * Runs a task on a thread of the pool.
     */
    public void execute(Runnable command) {
        executor.execute(command);
    }

    @Override
    public String toString() {
        return "ManagedThreadPool[" + name + ", " + executor + "]";
    }
}
