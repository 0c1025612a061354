/*
 * Base for processors that run async work on a thread. It holds the dispatched request and the
 * underlying request implementation. setupWebThread records the thread's name, marks the original
 * request as that thread's current request, and copies the request's start time into the thread
 * statistics. The remaining processor queries return fixed answers: read succeeded, running, not
 * reconnecting, not terminated, no async processing started and no address.
 */
package jeus.servlet.engine;

import javax.servlet.ServletRequest;

public abstract class AsyncRequestProcessor implements GeneralRequestProcessor {

    protected final ServletRequest request;
    protected final HttpServletRequestImpl originalRequest;
    /**
     * Null until setupWebThread is called; subclasses use it in log messages.
     */
    protected String threadName;

    public AsyncRequestProcessor(ServletRequest request, HttpServletRequestImpl originalRequest) {
        this.request = request;
        this.originalRequest = originalRequest;
    }

    protected final void setupWebThread(WebThread thread) {
        threadName = thread.getName();
        thread.setCurrentRequest(originalRequest);

        WebThreadStatistic statistic = thread.getStatistic();
        // The start time comes from the original request, so thread statistics measure from when
        // the request began, not from when this async run started.
        statistic.setStartTime(originalRequest.getStartTime());
    }

    protected final void cleanupWebThread(WebThread thread) {
    }

    public boolean isRequestSuccessfullyRead() {
        return true;
    }

    /**
     * @see GeneralRequestProcessor#isReconnecting()
     */
    public boolean isReconnecting() {
        return false;
    }

    /**
     * @see GeneralRequestProcessor#isRunning()
     */
    public boolean isRunning() {
        return true;
    }

    /**
     * @see GeneralRequestProcessor#threadExitCallback()
     */
    public void threadExitCallback() {
    }

    /**
     * @see jeus.servlet.engine.GeneralRequestProcessor#terminate()
     */
    public void terminate() {

    }

    /**
     * @see jeus.servlet.engine.GeneralRequestProcessor#isTerminated()
     */
    public boolean isTerminated() {
        return false;
    }

    @Override
    public boolean isAsyncProcessingStarted() {
        return false;
    }

    @Override
    public String getAddress() {
        return null;
    }
}
