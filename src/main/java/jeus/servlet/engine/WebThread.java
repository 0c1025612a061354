package jeus.servlet.engine;

import jeus.management.j2ee.servlet.ThreadStateInfo;
import jeus.server.ResourceLeakSuspect;

/**
 * A WebThread representing a thread which could execute Servlets of web container
 */
public class WebThread extends Thread implements ResourceLeakSuspect {
    /**
     * web thread name, mainly used to identify threads in logging/monitoring
     */
    private final String webThreadName;

    /**
     * thread statistics
     */
    private final WebThreadStatistic statistic;


   /**
    * true if this thread keeps running a dedicated request processor.
    */
    private final boolean hasDedicatedWork;

    /**
     * Volatile because other threads read it through isActive and getThreadStateInfo, e.g.
     * interruptIfIdle from a different thread.
     */
    private volatile GeneralRequestProcessor currentWork;

    /**
     * Cleared by the pool's afterExecute after every task, so a non-null value means a request is
     * in progress.
     */
    private volatile HttpServletRequestImpl currentRequest;

    // set when the thread locals must be cleared before the next task
    private volatile boolean neededThreadLocalRemove;

    // check status
    private volatile boolean stuck;

    /** status for indicating reloading requester **/
    private volatile boolean reloadingRequester;

    /**
     * creates a web thread with the given runnable and its identifier name
     *
     * @param r                 runnable object for handling requests
     * @param webThreadName     web thread name
     * @param hasDedicatedWork  providing dedicated service or not
     */
    public WebThread(Runnable r, String webThreadName, boolean hasDedicatedWork) {
        this(null, r, webThreadName, hasDedicatedWork);
    }

    /**
     * creates a web thread in the given thread group with runnable and its identifier name
     *
     * @param group             Thread group
     * @param r                 runnable object for handling requests
     * @param webThreadName     web thread name
     * @param hasDedicatedWork  providing dedicated service or not
     */
    public WebThread(ThreadGroup group, Runnable r, String webThreadName, boolean hasDedicatedWork) {
        super(group, r, webThreadName);
        this.webThreadName = webThreadName;
        this.hasDedicatedWork = hasDedicatedWork;
        statistic = new WebThreadStatistic(webThreadName);
    }

    /**
     * returns web thread name
     */
    public String getWebThreadName() {
        return webThreadName;
    }

    /**
     * returns thread statistics
     * @return              WebThreadStatistic thread statistics
     */
    public WebThreadStatistic getStatistic() {
        return statistic;
    }

    /**
     * sets the request which is being solved in this web thread
     * @param currentRequest        request which is being solved
     */
    public void setCurrentRequest(HttpServletRequestImpl currentRequest) {
        this.currentRequest = currentRequest;
    }


    /**
     * returns metadata of the being-solved request such as URI info
     * @return             metadata of the being-solved request
     */
    public String getSubject() {
        // Read once so the null check and the call see the same request even if another thread
        // clears the field meanwhile.
        HttpServletRequestImpl currentRequest = this.currentRequest;
        return (currentRequest != null) ? currentRequest.getRequestURI() : null;
    }

    /**
     * sets the request processor which is being solved on this thread
     * @param r                 request processor which is being solved
     */
    public void setCurrentWork(GeneralRequestProcessor r) {
        // Writes only on change, avoiding a volatile write when the same processor runs again.
        if (currentWork != r) {
            this.currentWork = r;
        }
    }

    /**
     * checks if current work is applicable
     * @return        true if applicable, otherwise false
     */
    public boolean isActive() {
        // A dedicated thread keeps its processor set between requests, so it counts as active only
        // after that processor has read a request successfully. A shared thread is active whenever
        // any work is set.
        GeneralRequestProcessor currentWork = this.currentWork;
        if (hasDedicatedWork) {
            return currentWork != null && currentWork.isRequestSuccessfullyRead();
        } else {
            return currentWork != null;
        }
    }

    /**
     * returns thread information handled in this thread according to the given information retrieval type
     * @param  mode            information retrieval type {@code (ThreadStateInfo.GET_ALL|GET_ALL2|GET_PERF|GET_THREAD)_INFO}
     * @return                 ThreadStateInfo thread information handled in this web thread
     */
    public ThreadStateInfo getThreadStateInfo(int mode) {
        // Modes 0 and 2 fill the live state; modes 1 and 2 fill the statistics. Modes 1 and 2 also
        // reset the per-monitoring counters, so each such call covers only the time since the
        // previous one.
        ThreadStateInfo threadInfo = new ThreadStateInfo(webThreadName, getId(), mode);
        threadInfo.alive = isAlive();

        long checkTime = 0;

        if (mode == 0 || mode == 2) {
            threadInfo.active = isActive();
            HttpServletRequestImpl currentRequest = this.currentRequest;

            if (threadInfo.active && currentRequest != null) {
                threadInfo.runningApp = currentRequest.getRequestURI();
                threadInfo.qString = currentRequest.getQueryString();
            }
            checkTime = statistic.getStartTime();
            // The start time is set by the pool each time the thread begins waiting for a task.
            // For example, a start time of 1000 and a current time of 1500 give 500 ms.
            threadInfo.elapsedTime = System.currentTimeMillis() - checkTime;
            threadInfo.blocked = this.stuck;

            if (hasDedicatedWork) {
                GeneralRequestProcessor currentWork = this.currentWork;
                if (null != currentWork) {
                    threadInfo.reconnecting = currentWork.isReconnecting();
                    threadInfo.address = currentWork.getAddress();
                }
            }
        }

        if (mode == 1 || mode == 2) {
            long avgProcTime = 0;
            int successfulRequestCountsPerMonitoring = statistic.getSumOfSuccessfulRequestCountsPerMonitoring();
            // Integer division guarded against a zero count. For example, 900 ms over 4 successful
            // requests gives 225.
            if (successfulRequestCountsPerMonitoring > 0) {
                avgProcTime = statistic.getSumOfSuccessfulProcessingTimePerMonitoring() / successfulRequestCountsPerMonitoring;
            }

            long totalAvgProcTime = 0;
            int totalSuccessfulRequestCount = statistic.getTotalSuccessfulRequestCount();
            if (totalSuccessfulRequestCount > 0) {
                totalAvgProcTime = statistic.getTotalSuccessfulRequestProcessingTime() / totalSuccessfulRequestCount;
            }

            threadInfo.requestCount = statistic.getSumOfRequestCountsPerMonitoring();
            threadInfo.successfulRequestCount = successfulRequestCountsPerMonitoring;
            threadInfo.avgProcTime = avgProcTime;

            threadInfo.totalRequestCount = statistic.getTotalRequestCount();
            threadInfo.totalSuccessfulRequestCount = totalSuccessfulRequestCount;
            threadInfo.totalAvgProcTime = totalAvgProcTime;
            threadInfo.totalProcTimePerMonitoring = statistic.getSumOfProcessingTimePerMonitoring();
            threadInfo.totalProcTime = statistic.getTotalRequestProcessingTime();

            threadInfo.totalAsynchronousProcessingCountPerMonitoring = statistic.getSumOfAsynchronousProcessingCountPerMonitoring();
            threadInfo.totalAsynchronousProcessingCount = statistic.getTotalAsynchronousProcessingCount();
            // Reset after reading, so the next mode 1 or 2 call reports only what happened since
            // this one.
            statistic.resetCountersPerMornitoring();
        }

        // checkTime is non-zero only when mode 0 or 2 filled it in above; otherwise 0 is reported.
        if (mode == 2 || mode == ThreadStateInfo.GET_ALL2_INFO) {
            threadInfo.checkTime = checkTime;
        }
        return threadInfo;
    }

    /**
     * updates the time when this thread started idling
     * @param idleStartedTime       the time when this thread started idling
     */
    public void setIdleStartedTime(long idleStartedTime) {
        statistic.setStartTime(idleStartedTime);
    }

    /**
     * updates the stuck status to the given value
     * @param stuck   stuck status
     */
    public void changeStuckStatus(boolean stuck) {
        // Writes only when the status actually changes.
        boolean currentStuck = this.stuck;
        if (currentStuck != stuck) {
            this.stuck = stuck;
        }
    }

    /**
     * checks the status
     * @return     true if this thread w/ dedicated request processor, otherwise false
     */
    public boolean hasDedicatedWork() {
        return hasDedicatedWork;
    }

    /**
     * gets current request processor in this thread
     * @return      current request processor
     */
    public GeneralRequestProcessor getCurrentWork() {
        return currentWork;
    }

    /**
     * Set when this thread's thread locals must be cleared. The pool's beforeExecute checks it and
     * resets it before running the next task.
     */
    public boolean isNeededThreadLocalRemove() {
        return neededThreadLocalRemove;
    }

    public void setNeededThreadLocalRemove(boolean neededThreadLocalRemove) {
        this.neededThreadLocalRemove = neededThreadLocalRemove;
    }

    public boolean isReloadingRequester() {
        return reloadingRequester;
    }

    public void setReloadingRequester(boolean reloadingRequester) {
        this.reloadingRequester = reloadingRequester;
    }
}
