/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the statistics of a
 * web listener's thread pool. */
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.StatsHolder;

public class ThreadPoolStatsHolder extends StatsHolder {
    private static final long serialVersionUID = 1L;

    private final CountStatisticHolder activeThreadCount =
            addStatistic(new CountStatisticHolder("ActiveThreadCount", "count", "threads processing a request"));
    private final CountStatisticHolder blockThreadCount =
            addStatistic(new CountStatisticHolder("BlockThreadCount", "count", "threads stuck in a request"));
    private final CountStatisticHolder allThreadCount =
            addStatistic(new CountStatisticHolder("AllThreadCount", "count", "threads of the pool"));
    private final CountStatisticHolder minThreadCount =
            addStatistic(new CountStatisticHolder("MinThreadCount", "count", "minimum size of the pool"));
    private final CountStatisticHolder maxThreadCount =
            addStatistic(new CountStatisticHolder("MaxThreadCount", "count", "maximum size of the pool"));
    private final CountStatisticHolder waitQueueCount =
            addStatistic(new CountStatisticHolder("WaitQueueCount", "count", "requests waiting for a thread"));

    public CountStatisticHolder getActiveThreadCount() {
        return activeThreadCount;
    }

    public CountStatisticHolder getBlockThreadCount() {
        return blockThreadCount;
    }

    public CountStatisticHolder getAllThreadCount() {
        return allThreadCount;
    }

    public CountStatisticHolder getMinThreadCount() {
        return minThreadCount;
    }

    public CountStatisticHolder getMaxThreadCount() {
        return maxThreadCount;
    }

    public CountStatisticHolder getWaitQueueCount() {
        return waitQueueCount;
    }
}
