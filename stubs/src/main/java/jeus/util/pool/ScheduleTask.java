/*
 * Stand-in for the JEUS server's schedulable task (jeus.util.pool.ScheduleTask): a periodic task that can stop its
 * own schedule.
 */
package jeus.util.pool;

import java.util.concurrent.Future;

/**
 * A task for {@link ScheduledExecutor} that can cancel its own further runs with {@link #cancel()}, also from
 * inside {@link #run()}.
 */
public abstract class ScheduleTask implements Runnable {

    private volatile boolean cancelled;

    private volatile Future<?> future;

    /**
     * Stops further runs of this task. A run in progress completes.
     */
    public void cancel() {
        cancelled = true;
        Future<?> f = future;
        if (f != null) {
            f.cancel(false);
        }
    }

    /**
     * Called by the scheduler with the future of the schedule this task runs under.
     */
    void setFuture(Future<?> future) {
        this.future = future;
        if (cancelled) {
            future.cancel(false);
        }
    }
}
