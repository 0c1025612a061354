/*
 * Stand-in for the JEUS server's thread pool auto-tuning (jeus.util.pool.auto.ThreadPoolAutoTuningHelper), which
 * lets a listener's thread pool move its maximum size with the load, between the configured maximum and a limit.
 */
package jeus.util.pool.auto;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jeus.util.pool.ScheduledExecutor;
import jeus.util.pool.ThreadPoolExecutor;

/**
 * Tunes the maximum size of a thread pool every 5 seconds:
 * <ul>
 * <li>when the pool is at its maximum, every worker is busy and tasks are waiting in the queue, the maximum grows
 * by a quarter of the configured maximum (at least one thread), up to the limit;</li>
 * <li>when at most half of the current maximum is busy and no task is waiting, the maximum shrinks by the same
 * step, down to the maximum the pool had when the tuner was attached (surplus threads then end after their
 * keep-alive time).</li>
 * </ul>
 * The limit is set with {@link #setLimit(int)}; without one it is twice the configured maximum.
 * The tuner stops when the pool shuts down.
 */
public class ThreadPoolAutoTuningHelper {

    private static final long TUNING_PERIOD = 5000L;

    private volatile int limit;

    /**
     * Sets the largest maximum size the tuner may give the pool.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Starts tuning the given pool.
     */
    public void attachAutoTuner(ThreadPoolExecutor executor) {
        int configuredMax = executor.getMaximumPoolSize();
        int upperLimit = (limit > 0) ? Math.max(limit, configuredMax) : safeDouble(configuredMax);
        Tuner tuner = new Tuner(executor, configuredMax, upperLimit);
        tuner.future = ScheduledExecutor.getInstance().scheduleWithFixedDelay(tuner, TUNING_PERIOD, TUNING_PERIOD,
                TimeUnit.MILLISECONDS);
    }

    private static int safeDouble(int n) {
        return (n > Integer.MAX_VALUE / 2) ? Integer.MAX_VALUE : n * 2;
    }

    private static final class Tuner implements Runnable {
        private final ThreadPoolExecutor executor;
        private final int floor;
        private final int ceiling;
        private final int step;
        volatile ScheduledFuture<?> future;

        Tuner(ThreadPoolExecutor executor, int floor, int ceiling) {
            this.executor = executor;
            this.floor = floor;
            this.ceiling = ceiling;
            this.step = Math.max(1, floor / 4);
        }

        public void run() {
            if (executor.isShutdown()) {
                ScheduledFuture<?> f = future;
                if (f != null) {
                    f.cancel(false);
                }
                return;
            }
            try {
                int max = executor.getMaximumPoolSize();
                int active = executor.getActiveCount();
                int queued = executor.getQueue().size();
                if (queued > 0 && active >= max && executor.getPoolSize() >= max && max < ceiling) {
                    executor.setMaximumPoolSize((int) Math.min((long) max + step, ceiling));
                } else if (queued == 0 && max > floor && active <= max / 2) {
                    executor.setMaximumPoolSize(Math.max(floor, Math.max(executor.getCorePoolSize(), max - step)));
                }
            } catch (RuntimeException ignored) {
                // tune again on the next run
            }
        }
    }
}
