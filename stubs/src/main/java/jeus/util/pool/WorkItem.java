/*
 * Stand-in for the JEUS server's handle on a scheduled work (jeus.util.pool.WorkItem).
 */
package jeus.util.pool;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link Work} handed to a {@link ManagedThreadPool}: it runs the work once, and can cancel it.
 */
public class WorkItem implements Runnable {

    private static final int WAITING = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;
    private static final int CANCELLED = 3;

    private final Work work;

    private final AtomicInteger state = new AtomicInteger(WAITING);

    private volatile Throwable failure;

    WorkItem(Work work) {
        this.work = work;
    }

    public Work getWork() {
        return work;
    }

    public void run() {
        if (!state.compareAndSet(WAITING, RUNNING)) {
            return;
        }
        try {
            work.run();
        } catch (RuntimeException e) {
            failure = e;
            throw e;
        } catch (Error e) {
            failure = e;
            throw e;
        } finally {
            state.compareAndSet(RUNNING, DONE);
        }
    }

    /**
     * Cancels the work: a work that has not started will not run; a running work is asked to stop
     * ({@link Work#release()}).
     *
     * @return false if the work had already ended or been cancelled
     */
    public boolean cancel() {
        for (;;) {
            int s = state.get();
            if (s == DONE || s == CANCELLED) {
                return false;
            }
            if (state.compareAndSet(s, CANCELLED)) {
                if (s == RUNNING) {
                    work.release();
                }
                return true;
            }
        }
    }

    public boolean isCancelled() {
        return state.get() == CANCELLED;
    }

    public boolean isDone() {
        int s = state.get();
        return s == DONE || s == CANCELLED;
    }

    /**
     * Returns what the work threw, if it ended that way.
     */
    public Throwable getFailure() {
        return failure;
    }

    /**
     * Asks a running work to stop (the pool is shutting down).
     */
    void releaseIfRunning() {
        if (state.get() == RUNNING) {
            work.release();
        }
    }

    @Override
    public String toString() {
        return "WorkItem[" + work.getName() + "]";
    }
}
