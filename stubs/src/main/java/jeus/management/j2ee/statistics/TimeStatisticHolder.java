/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.statistics): a statistic of
 * measured durations (JSR-77 TimeStatistic): count, minimum, maximum and total time. */
package jeus.management.j2ee.statistics;

public class TimeStatisticHolder extends StatisticHolder {
    private static final long serialVersionUID = 1L;

    private long count;
    private long minTime;
    private long maxTime;
    private long totalTime;

    public TimeStatisticHolder(String name, String unit, String description) {
        super(name, unit, description);
    }

    /** Adds one measured duration. */
    public synchronized void addData(long time) {
        if (count == 0 || time < minTime) {
            minTime = time;
        }
        if (count == 0 || time > maxTime) {
            maxTime = time;
        }
        count++;
        totalTime += time;
        sampled();
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getMinTime() {
        return minTime;
    }

    public synchronized long getMaxTime() {
        return maxTime;
    }

    public synchronized long getTotalTime() {
        return totalTime;
    }

    public synchronized long getAverageTime() {
        return count == 0 ? 0 : totalTime / count;
    }

    @Override
    public synchronized String toString() {
        return getName() + "[count=" + count + ", min=" + minTime + ", max=" + maxTime + ", total=" + totalTime + "]";
    }
}
