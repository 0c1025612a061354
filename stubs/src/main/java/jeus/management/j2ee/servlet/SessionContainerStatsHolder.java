/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the statistics of a
 * stand-alone session manager. */
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.StatsHolder;

public class SessionContainerStatsHolder extends StatsHolder {
    private static final long serialVersionUID = 1L;

    private final CountStatisticHolder localSessionCount =
            addStatistic(new CountStatisticHolder("LocalSessionCount", "count", "sessions held by this server"));

    public CountStatisticHolder getLocalSessionCount() {
        return localSessionCount;
    }
}
