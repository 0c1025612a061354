/*
 * Stand-in for the JEUS server's unit of work (jeus.util.pool.Work), what JEUS's managed thread pools run.
 */
package jeus.util.pool;

/**
 * A named task for a {@link ManagedThreadPool}. {@link #release()} asks the work to give up: the pool calls it
 * when the work is cancelled while it runs (see {@link WorkItem#cancel()}).
 */
public interface Work extends Runnable {

    /**
     * Returns a name for the work, used in thread names and logs.
     */
    String getName();

    /**
     * Asks the work to stop and let go of what it holds; a work that is waiting should stop waiting.
     */
    void release();
}
