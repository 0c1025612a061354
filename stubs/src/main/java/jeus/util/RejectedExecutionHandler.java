/*
 * Stand-in for the JEUS server's rejected execution handler (jeus.util.RejectedExecutionHandler), the
 * counterpart of java.util.concurrent.RejectedExecutionHandler for JEUS's own thread pool
 * (jeus.util.pool.ThreadPoolExecutor).
 */
package jeus.util;

import jeus.util.pool.ThreadPoolExecutor;

/**
 * A handler for tasks that a {@link ThreadPoolExecutor} cannot run: the pool is shut down, or its threads and
 * its queue are all taken.
 */
public interface RejectedExecutionHandler {

    /**
     * Called by the executor, on the thread that asked to run the task, when it cannot take the task.
     *
     * @param r        the task that was refused
     * @param executor the executor that refused it
     */
    void rejectedExecution(Runnable r, ThreadPoolExecutor executor);
}
