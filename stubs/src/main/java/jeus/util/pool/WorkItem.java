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

    WorkItem(Work work) {
        this.work = work;
    }

    public void run() {
        if (!state.compareAndSet(WAITING, RUNNING)) {
            return;
        }
        try {
            work.run();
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

    @Override
    public String toString() {
        return "WorkItem[" + work.getName() + "]";
    }
}
