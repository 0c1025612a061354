/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.statistics): one statistic
 * of a managed object (JSR-77 Statistic): name, unit, description, start and last sample time. */
package jeus.management.j2ee.statistics;

import java.io.Serializable;

public abstract class StatisticHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String unit;
    private final String description;
    private volatile long startTime;
    private volatile long lastSampleTime;

    protected StatisticHolder(String name, String unit, String description) {
        this.name = name;
        this.unit = unit;
        this.description = description;
        this.startTime = System.currentTimeMillis();
        this.lastSampleTime = startTime;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }

    protected void sampled() {
        lastSampleTime = System.currentTimeMillis();
    }
}
