/*
 * Stand-in for the JEUS server's shared scheduler (jeus.util.pool.ScheduledExecutor): one process-wide scheduled
 * executor for periodic housekeeping (monitors, reconnect checks, stuck thread checks).
 */
package jeus.util.pool;

import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The process-wide scheduler: a {@link ScheduledThreadPoolExecutor} on daemon threads named
 * {@code JeusScheduler-<n>}, two of them. A {@link ScheduleTask} is told the future it runs under, so it can cancel itself.
 */
public class ScheduledExecutor extends ScheduledThreadPoolExecutor {

    private static class Holder {
        static final ScheduledExecutor INSTANCE = new ScheduledExecutor();
    }

    private ScheduledExecutor() {
        super(2, new ThreadPoolThreadFactory("JeusScheduler", true));
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        setRemoveOnCancelPolicy(true);
    }

    public static ScheduledExecutor getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
        if (runnable instanceof ScheduleTask) {
            ((ScheduleTask) runnable).setFuture(task);
        }
        return task;
    }
}
