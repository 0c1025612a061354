/*
 * Stand-in for the JEUS server's time budget (jeus.util.LeftTime), used to share one timeout among several
 * steps of a shutdown or an undeployment.
 */
package jeus.util;

/**
 * A time budget that started when it was created. {@link #check()} measures the time left now;
 * {@link #leftTime()} returns what the last measure found.
 */
public class LeftTime {

    private final long deadline;

    private volatile long left;

    /**
     * @param timeout the budget in milliseconds; 0 or less means it is already used up
     */
    public LeftTime(long timeout) {
        long now = System.currentTimeMillis();
        this.left = Math.max(0L, timeout);
        this.deadline = (timeout > 0L) ? safeAdd(now, timeout) : now;
    }

    /**
     * Measures the time left now and returns it (0 once the budget is used up).
     *
     * @return milliseconds left
     */
    public long check() {
        long remaining = deadline - System.currentTimeMillis();
        left = Math.max(0L, remaining);
        return left;
    }

    /**
     * Returns the milliseconds left as of the last {@link #check()} (or of creation).
     */
    public long leftTime() {
        return left;
    }

    private static long safeAdd(long a, long b) {
        long r = a + b;
        return (r < a) ? Long.MAX_VALUE : r;
    }

    @Override
    public String toString() {
        return "LeftTime[" + left + "ms]";
    }
}
