/*
 * Base class for periodic jobs that share one monitoring loop. Each subclass supplies doJob, and
 * the loop calls doMonitor with its own clock in seconds to run the job when it is due and learn
 * when it is next due. setPeriod must be called before the loop starts, because it schedules the
 * first run one period after time zero.
 */
package jeus.servlet.common;

import java.util.Collection;

import jeus.servlet.engine.Context;

public abstract class Monitor {

    /*============================================================
     * Fields
     *============================================================*/
    protected final String name;
    private final boolean needContextListSnapshot;

    protected volatile long period;

    protected long nextInvokeTime;

    /*============================================================
     * Methods
     *============================================================*/
    protected Monitor(String name, boolean needContextListSnapshot) {
        this.name = name;
        this.needContextListSnapshot = needContextListSnapshot;
    }

    protected void setPeriod(long value) {
        period = value;

        setNextInvokeTime(0);
    }

    /**
     * Runs the job only when it is due, then reschedules it from the given time. For example, with
     * period 30 at time 30 it runs and returns 60, at time 45 it returns 60 without running, and a
     * period of 0 or less returns -1.
     */
    long doMonitor(long currentTime, Collection<Context> contextListSnapshot) {
        if (period > 0) {
            if(nextInvokeTime <= currentTime) {
                doJob(contextListSnapshot);
                setNextInvokeTime(currentTime);
                return nextInvokeTime;
            } else {
                return nextInvokeTime;
            }
        } else {
            return -1;
        }
    }

    protected abstract void doJob(Collection<Context> contextListSnapshot);

    private void setNextInvokeTime(long currentTime) {
        nextInvokeTime = currentTime + period;
    }

    /**
     * True only for monitors built to want the context list and that are due now, so the loop
     * fetches a snapshot only when a job will use it.
     */
    boolean needContextListSnapshot(long currentTime) {
        return needContextListSnapshot && period > 0 && nextInvokeTime <= currentTime;
    }

}
