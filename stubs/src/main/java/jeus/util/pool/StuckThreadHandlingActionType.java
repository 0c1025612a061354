/*
 * Stand-in for the JEUS server's stuck thread handling actions (jeus.util.pool.StuckThreadHandlingActionType),
 * the choices of what JEUS's thread pool (jeus.util.pool.ThreadPoolExecutor) does with a worker whose task has run
 * longer than the pool's maximum stuck thread time.
 */
package jeus.util.pool;

/**
 * What the thread pool does with a stuck worker.
 */
public enum StuckThreadHandlingActionType {

    /** Only mark the worker as stuck (it is counted and reported). */
    ACTION_NONE(false, false),

    /** Mark the worker as stuck and interrupt its thread. */
    ACTION_INTERRUPT(true, false),

    /**
     * Mark the worker as stuck, take it out of the pool's count and start another worker in its place; the stuck
     * thread ends when its task returns.
     */
    ACTION_IGNORE_AND_REPLACE(false, true),

    /** Both: interrupt the stuck thread, and take it out of the pool and replace it. */
    ACTION_ALL(true, true);

    private final boolean interrupt;
    private final boolean replace;

    StuckThreadHandlingActionType(boolean interrupt, boolean replace) {
        this.interrupt = interrupt;
        this.replace = replace;
    }

    /** Whether a stuck thread is interrupted. */
    public boolean interrupts() {
        return interrupt;
    }

    /** Whether a stuck worker is taken out of the pool and replaced. */
    public boolean replaces() {
        return replace;
    }
}
