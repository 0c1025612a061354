/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the state of one
 * worker thread of a web listener's thread pool, filled in by the web engine's threads. */
package jeus.management.j2ee.servlet;

import java.io.Serializable;

public class ThreadStateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Thread state only (activity, running request, elapsed time). */
    public static final int GET_THREAD_INFO = 0;
    /** Performance counters only. */
    public static final int GET_PERF_INFO = 1;
    /** Thread state and performance counters with the time the state was taken. */
    public static final int GET_ALL2_INFO = 3;

    public final String name;
    public final long id;
    public final int mode;

    public boolean alive;
    public boolean active;
    public boolean blocked;
    public boolean reconnecting;
    public String runningApp;
    public String qString;
    public String address;
    public long elapsedTime;
    public long checkTime;

    public long requestCount;
    public long successfulRequestCount;
    public long avgProcTime;
    public long totalRequestCount;
    public long totalSuccessfulRequestCount;
    public long totalAvgProcTime;
    public long totalProcTimePerMonitoring;
    public long totalProcTime;
    public long totalAsynchronousProcessingCountPerMonitoring;
    public long totalAsynchronousProcessingCount;

    public ThreadStateInfo(String name, long id, int mode) {
        this.name = name;
        this.id = id;
        this.mode = mode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("(id=").append(id).append(") alive=").append(alive);
        if (mode != GET_PERF_INFO) {
            sb.append(", active=").append(active).append(", blocked=").append(blocked);
            if (runningApp != null) {
                sb.append(", running=").append(runningApp);
                if (qString != null) {
                    sb.append('?').append(qString);
                }
            }
            if (address != null) {
                sb.append(", address=").append(address).append(", reconnecting=").append(reconnecting);
            }
            sb.append(", elapsed=").append(elapsedTime).append("ms");
        }
        if (mode != GET_THREAD_INFO) {
            sb.append(", requests=").append(requestCount).append(", successful=").append(successfulRequestCount)
                    .append(", avg=").append(avgProcTime).append("ms")
                    .append(", totalRequests=").append(totalRequestCount)
                    .append(", totalSuccessful=").append(totalSuccessfulRequestCount)
                    .append(", totalAvg=").append(totalAvgProcTime).append("ms")
                    .append(", procTime=").append(totalProcTimePerMonitoring).append("ms")
                    .append(", totalProcTime=").append(totalProcTime).append("ms")
                    .append(", async=").append(totalAsynchronousProcessingCountPerMonitoring)
                    .append(", totalAsync=").append(totalAsynchronousProcessingCount);
        }
        if (checkTime > 0) {
            sb.append(", checkTime=").append(checkTime);
        }
        return sb.toString();
    }
}
