/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.statistics): the statistics
 * of a managed object (JSR-77 Stats), by name. */
package jeus.management.j2ee.statistics;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatsHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, StatisticHolder> statistics = new LinkedHashMap<String, StatisticHolder>();

    protected <T extends StatisticHolder> T addStatistic(T statistic) {
        statistics.put(statistic.getName(), statistic);
        return statistic;
    }

    public StatisticHolder getStatistic(String name) {
        return statistics.get(name);
    }

    public String[] getStatisticNames() {
        return statistics.keySet().toArray(new String[statistics.size()]);
    }

    public Collection<StatisticHolder> getStatistics() {
        return statistics.values();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + statistics.values();
    }
}
