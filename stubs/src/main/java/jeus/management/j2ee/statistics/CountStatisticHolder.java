/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.statistics): a statistic
 * holding one sampled value (JSR-77 CountStatistic). */
package jeus.management.j2ee.statistics;

public class CountStatisticHolder extends StatisticHolder {
    private static final long serialVersionUID = 1L;

    private volatile long count;

    public CountStatisticHolder(String name, String unit, String description) {
        super(name, unit, description);
    }

    public void setValue(long value) {
        count = value;
        sampled();
    }

    public long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return getName() + "=" + count;
    }
}
