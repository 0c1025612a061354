/*
 * Implements the servlet AsyncContext: it records whether the application asked to dispatch or
 * complete, and carries out that action once both the application and the container, which calls
 * checkAndDoAsynchronousJob, have reached it. An AtomicBoolean decides which side does the work:
 * the first to arrive only records its state, and the second runs doDispatch or doComplete. A
 * scheduled task enforces the timeout, and a lock orders that task against dispatch and complete
 * so that at most one of them takes effect. Flags in the per-thread ExecutionContext let the error
 * and timeout paths skip the normal state checks.
 */
package jeus.servlet.engine;

import java.io.FileNotFoundException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.cdi.context.servlet.async.AsyncServletContextActivator;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.util.ExecutionContext;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class AsyncContextImpl implements AsyncContext {

    private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.async");

    /**
     * ExecutionContext key whose Boolean value lets dispatch and complete run even after a timeout
     * or a prior dispatch/complete; read by needToCompleteOrDispatchForcibly.
     */
    private static final String DO_COMPLETE_OR_DISPATCH_FORCIBLY_FLAG = "jeus.servlet.async.completeOrDispatchForcibly";
    /**
     * ExecutionContext key set by the timeout task so that listener callbacks on that thread may
     * still dispatch or complete after isTimeoutCalled became true.
     */
    private static final String IGNORE_TIMEOUT_FLAG = "jeus.servlet.async.ignoreTimeoutFlag";

    /**
     * Put into the ExecutionContext by processDispatchError before it sends the error response.
     */
    public final static String DISPATCH_MODE_INDICATOR_FLAG = "jeus.servlet.async.dispatch-mode";
    public static final String REQUEST_INITIALIZED_ON_DISPATCH_MODE = "jeus.servlet.async.requestInitializedOnDispatch";

    private final ExecutorService asyncProcessorPool;

    private final ExecutorService asyncDispatcherPool;

    /**
     * Shared container-wide pool, unlike the two per-context pools above; timeout tasks are
     * scheduled here and removed again when cancelled.
     */
    private final ScheduledThreadPoolExecutor asyncTimeoutProcessorPool;

    private final HttpServletRequestImpl originalRequest;
    private final ServletRequest servletRequest;

    private final HttpServletResponseImpl originalResponse;
    private final ServletResponse servletResponse;

    /**
     * Web context captured from the constructing thread so the timeout task can switch back into
     * it on another thread.
     */
    private Context context;
    private final ExecutionWrapper executionWrapper;
    private boolean hasOriginalRequestAndResponse;
    private String zeroArgDispatchTarget;

    private final Lock asyncContextLock = new ReentrantLock();

    /**
     * Race flag between the container and the application: whichever side sets it first only
     * records, and the later side performs the recorded dispatch or complete.
     */
    private AtomicBoolean isThreadCompleted = new AtomicBoolean(false);

    /**
     * These two flags are plain booleans read across threads; the timeout path reads them under
     * asyncContextLock.
     */
    private boolean isDispatchCalled;
    private boolean isCompleteCalled;

    /**
     * Set only by needTimeoutProcessing, under asyncContextLock; once true, later
     * dispatch/complete calls become silent no-ops unless a bypass flag is set.
     */
    private final AtomicBoolean isTimeoutCalled = new AtomicBoolean();

    private ServletContext dispatchTargetContext;
    private String dispatchTargetUrlpath;

    private final List<AsyncListenerWrapper> asyncListenerList = new ArrayList<AsyncListenerWrapper>();

    /**
     * Pending timeout task; null before asyncTimeoutStart and after it is cancelled.
     */
    private ScheduledFuture<?> scheduledFuture;

    private long timeout;

    /**
     * Becomes true in asyncTimeoutStart; after that, addListener and setTimeout throw
     * IllegalStateException.
     */
    private boolean hasRequestInitiatorReturnedToTheContainer;

    private boolean reinitializable;

    /**
     * Once an ERROR event has been delivered, COMPLETE events are no longer passed to listeners.
     */
    private boolean onErrorCalled;

    private AsyncServletContextActivator asyncServletContextActivator = null;

    public AsyncContextImpl(HttpServletRequestImpl originalRequest, ServletRequest servletRequest,
                            HttpServletResponseImpl originalResponse, ServletResponse servletResponse) {
        this.originalRequest = originalRequest;
        this.originalResponse = originalResponse;
        this.servletRequest = servletRequest;
        this.servletResponse = servletResponse;
        // Captures the web context and execution wrapper of the calling thread, so this must be
        // built on a thread that is inside the application.
        this.context = WebAppContextSwitch.getCurrentWebContext();
        this.executionWrapper = WebAppContextSwitch.getCurrentExecutionWrapper();
        // Compared by identity: any wrapper around either object leaves this false.
        if (originalRequest == servletRequest && originalResponse == servletResponse) {
            this.hasOriginalRequestAndResponse = true;
        }
        this.zeroArgDispatchTarget = getZeroArgDispatchTarget(originalRequest);
        this.asyncProcessorPool = originalRequest.getContext().getAsyncBackgroundProcessorPool();
        this.asyncDispatcherPool = originalRequest.getContext().getAsyncDispatcherPool();
        this.asyncTimeoutProcessorPool = WebContainer.getInstance().getAsyncTimeoutProcessorPool();
        // Default timeout comes from the context descriptor; setTimeout may replace it before the
        // timeout is scheduled.
        this.timeout = originalRequest.getContext().getContextDescriptor().getAsyncTimeoutMillis();
    }

    /**
     * Target path of dispatch() without arguments: "current.servletPath + current.pathInfo".
     */
    private String getZeroArgDispatchTarget(HttpServletRequest req) {
        // Appends whichever parts are non-null, so servletPath "/app" with pathInfo "/x" gives
        // "/app/x", and with both null the result is an empty string, not null.
        StringBuilder sb = new StringBuilder();
        if (req.getServletPath() != null) {
            sb.append(req.getServletPath());
        }
        if (req.getPathInfo() != null) {
            sb.append(req.getPathInfo());
        }
        return sb.toString();
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public ServletRequest getRequest() {
        return servletRequest;
    }

    public ServletResponse getResponse() {
        return servletResponse;
    }

    @Override
    public boolean hasOriginalRequestAndResponse() {
        return hasOriginalRequestAndResponse;
    }

    public List<AsyncListenerWrapper> getAsyncListenerList() {
        return asyncListenerList;
    }

    public void addAsyncListeners(List<AsyncListenerWrapper> olds) {
        this.asyncListenerList.addAll(olds);
    }

    public void clearAsyncListeners() {
        asyncListenerList.clear();
    }

    /**
     * Checks that it is in a valid state for this method to be called.
     *
     * @param method name of the called method, for logging purposes
     * @return true if this async operation should ignore all responses and have no effects.
     * @throws IllegalStateException If complete or dispatch has already been called.
     */
    private boolean checkTimeoutOrIllegalState(String method) throws IllegalStateException {
        // The timeout check comes first, so after a timeout a call returns true without throwing
        // even if complete or dispatch had already been recorded.
        if (!needToIgnoreTimeoutFlag() && isTimeoutCalled.get()) {
            if (logger.isLoggable(JeusMessage_WebContainer4._4022_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4022_LEVEL,
                        JeusMessage_WebContainer4._4022,
                        Thread.currentThread().getName(),
                        method);
            }
            return true;
        } else if (isCompleteCalled) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4028, new Object[]{method}));
        } else if (isDispatchCalled) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4029, new Object[]{method}));
        } else {
            return false;
        }
    }

    /**
     * Dispatches to the path captured at construction, inside the same context; a null target goes
     * to the error path instead.
     */
    public void dispatch() {
        boolean dispatchForcibly = needToCompleteOrDispatchForcibly();

        // A true result means the timeout already won, so the call has no effect.
        if (!dispatchForcibly && checkTimeoutOrIllegalState("dispatch")) return;

        if (zeroArgDispatchTarget == null) {
            String threadName = Thread.currentThread().getName();
            if (logger.isLoggable(JeusMessage_WebContainer4._4018_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4018_LEVEL, JeusMessage_WebContainer4._4018, threadName);
            }
            processDispatchError(new FileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4018, new Object[]{threadName})));
        } else {
            dispatch(this.context, zeroArgDispatchTarget);
        }
    }

    public void dispatch(String urlPath) {
        dispatch(this.context, urlPath);
    }

    /**
     * Records the target and then hands off: if the container has not yet returned, the CAS
     * succeeds and checkAndDoAsynchronousJob performs the dispatch later; otherwise it is
     * performed here.
     */
    public void dispatch(ServletContext context, String urlPath) {
        boolean dispatchForcibly = needToCompleteOrDispatchForcibly();

        if (!dispatchForcibly && checkTimeoutOrIllegalState("dispatch")) return;

        // The target is stored before the CAS so that checkAndDoAsynchronousJob, when it loses the
        // race, reads a complete target.
        isDispatchCalled = true;
        dispatchTargetContext = context;
        dispatchTargetUrlpath = urlPath;
        if (!isThreadCompleted.compareAndSet(false, true)) {
            doDispatch(context, urlPath);
        }
    }

    /**
     * Runs the dispatch once both sides have arrived; the lock keeps the timeout check and the
     * cancel of the timeout task atomic with respect to needTimeoutProcessing.
     */
    public void doDispatch(ServletContext context, String urlPath) {
        boolean dispatchForcibly = needToCompleteOrDispatchForcibly();

        asyncContextLock.lock();
        try {
            // If the timeout task already claimed this context, the dispatch is dropped unless one
            // of the bypass flags is set on this thread.
            if (!dispatchForcibly && !needToIgnoreTimeoutFlag() && isTimeoutCalled.get()) {
                if (logger.isLoggable(JeusMessage_WebContainer4._4022_LEVEL)) {
                    logger.log(JeusMessage_WebContainer4._4022_LEVEL, JeusMessage_WebContainer4._4022, Thread.currentThread().getName(), "dispatch");
                }
                return;
            }
            if (scheduledFuture != null) {
                cancelAndRemoveScheduledFuture(scheduledFuture);
                scheduledFuture = null;
            }
        } finally {
            asyncContextLock.unlock();
        }

        // Runs outside the lock, so a long dispatch never blocks the timeout task or other
        // callers.
        dispatchRequestAndResponse(context, urlPath);
    }

    private void dispatchRequestAndResponse(ServletContext context, String urlPath) {
        // A null path or context is reported through processDispatchError, which fires ERROR
        // listeners and sends a 500.
        if (urlPath == null || context == null) {
            processDispatchError(new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4023)));
            return;
        }

        // Detaches this context from the context's async list before the request is handed to the
        // dispatcher pool.
        originalRequest.getContext().removeAsyncContextList(this);
        // The cast assumes the container's own dispatcher implementation; asynchronousDispatch
        // runs the target on asyncDispatcherPool.
        RequestDispatcherImpl requestDispatcher = (RequestDispatcherImpl) context.getRequestDispatcher(urlPath);
        requestDispatcher.asynchronousDispatch(this, asyncDispatcherPool, servletRequest, servletResponse);
    }

    /**
     * Clears both flags so listeners may call dispatch or complete again from onError; if none of
     * them does, a 500 is sent and the context is completed here.
     */
    void processDispatchError(Throwable th) {// handles an error raised during dispatch or async processing
        this.isDispatchCalled = false;
        this.isCompleteCalled = false;
        try {
            // A failing listener invocation is only logged so that the fallback error response
            // still runs.
            this.callAsyncListener(AsyncEventType.ERROR, th);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer4._4027_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4027_LEVEL, JeusMessage_WebContainer4._4027, Thread.currentThread().getName(), t);
            }
        }

        if (!isCompleteOrDispatchCalled()) {
            ExecutionContext executionContext = ExecutionContext.getExecutionContext();
            // Marks this thread's execution as being in dispatch mode before the error response is
            // produced.
            executionContext.put(DISPATCH_MODE_INDICATOR_FLAG, Boolean.TRUE);
            try {
                originalRequest.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.ERROR);
                try {
                    originalResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4030), th);
                } finally {
                    // Runs even when sendError throws; it completes unless sendError led to a
                    // dispatch, and complete itself is a no-op if a timeout already won.
                    if (!this.isDispatchCalled()) {
                        this.complete();
                    }
                }
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_WebContainer4._4021_LEVEL)) {
                    logger.log(JeusMessage_WebContainer4._4021_LEVEL, JeusMessage_WebContainer4._4021, Thread.currentThread().getName(), t);
                    logger.log(JeusMessage_WebContainer4._4031_LEVEL, JeusMessage_WebContainer4._4031, th);
                }
            }
        }
    }

    private ExecutionWrapper getExecutionWrapper() {
        return this.executionWrapper;
    }

    /**
     * Called by the container when the initiating thread returns: it starts the timeout and then
     * either records its arrival (true) or runs the action the application already recorded. It
     * returns false when the flag was already taken but neither dispatch nor complete is recorded.
     */
    public boolean checkAndDoAsynchronousJob() {
        // The timeout is armed before the race check, so it is scheduled even if the work is
        // performed right away.
        asyncTimeoutStart();
        if (isThreadCompleted.compareAndSet(false, true)) {
            return true;
        } else if (isDispatchCalled) {
            doDispatch(dispatchTargetContext, dispatchTargetUrlpath);
            return true;
        } else if (isCompleteCalled) {
            doComplete();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same handoff as dispatch: the first caller of the CAS only records, and doComplete runs on
     * whichever side arrives second.
     */
    public void complete() {
        boolean completeForcibly = needToCompleteOrDispatchForcibly();

        if (!completeForcibly && checkTimeoutOrIllegalState("complete")) return;

        this.isCompleteCalled = true;
        if (!isThreadCompleted.compareAndSet(false, true)) {
            doComplete();
        }
    }

    /**
     * Checks the timeout under the lock, cancels any pending timeout task, then notifies COMPLETE
     * listeners and tells the request that async processing has ended.
     */
    public void doComplete() {
        boolean completeForcibly = needToCompleteOrDispatchForcibly();

        asyncContextLock.lock();
        try {
            if (!completeForcibly && !needToIgnoreTimeoutFlag() && isTimeoutCalled.get()) {
                if (logger.isLoggable(JeusMessage_WebContainer4._4022_LEVEL)) {
                    logger.log(JeusMessage_WebContainer4._4022_LEVEL, JeusMessage_WebContainer4._4022, Thread.currentThread().getName(), "complete");
                }
                return;
            }
            if (scheduledFuture != null) {
                cancelAndRemoveScheduledFuture(scheduledFuture);
                scheduledFuture = null;
            }
        } finally {
            asyncContextLock.unlock();
        }

        // Listener calls and asyncCompleted run outside the lock; the timeout task has either been
        // cancelled by now or was already blocked by isTimeoutCalled.
        this.callAsyncListener(AsyncEventType.COMPLETE, null);
        this.originalRequest.asyncCompleted();
    }

    /**
     * Cancels the timeout task and removes it from the timeout thread pool.
     *
     * @return true if the task was cancelled and removed, false otherwise
     */
    private boolean cancelAndRemoveScheduledFuture(ScheduledFuture<?> scheduledFuture) {
        boolean result = false;
        // Passing false means a timeout task that is already running is not interrupted; cancel
        // then returns false and the task finishes.
        boolean cancelled = scheduledFuture.cancel(false);
        if (cancelled && scheduledFuture instanceof RunnableScheduledFuture) {
            // A cancelled task is removed from the executor queue so it does not wait there until
            // its delay expires.
            asyncTimeoutProcessorPool.remove((RunnableScheduledFuture<?>) scheduledFuture);
            result = true;
        }
        return result;
    }

    /**
     * Wraps listener delivery in activation and deactivation of the CDI contexts when an activator
     * is set; deactivation runs in finally even if delivery throws.
     */
    public void callAsyncListener(AsyncEventType eventType, Throwable error) {
        try {
            // The field is read once into a local on each side, so a concurrent setter cannot
            // cause a null dereference between the check and the call.
            final AsyncServletContextActivator asyncServletContextActivator = this.asyncServletContextActivator;
            if (asyncServletContextActivator != null) {
                asyncServletContextActivator.activateContexts();
            }
            callAsyncListener0(eventType, error);
        } finally {
            final AsyncServletContextActivator asyncServletContextActivator = this.asyncServletContextActivator;
            if (asyncServletContextActivator != null) {
                asyncServletContextActivator.deactivateContexts();
            }
        }
    }

    private void callAsyncListener0(AsyncEventType eventType, Throwable error) {
        // Iterates over a copy, so listeners that add listeners or clear the list while being
        // called do not break the loop.
        List<AsyncListenerWrapper> listenerWrappers = new ArrayList<AsyncListenerWrapper>(this.asyncListenerList);
        for (AsyncListenerWrapper asyncListenerWrapper : listenerWrappers) {
            // Each event carries the request and response the listener was registered with, not
            // necessarily those of this context.
            AsyncEvent event = new AsyncEvent(this, asyncListenerWrapper.getRequest(), asyncListenerWrapper.getResponse(), error);
            try {
                switch (eventType) {
                    case COMPLETE:
                        if (!this.onErrorCalled) {
                            asyncListenerWrapper.getListener().onComplete(event);
                        }
                        break;
                    case TIMEOUT:
                        asyncListenerWrapper.getListener().onTimeout(event);
                        break;
                    case ERROR:
                        // Set before the listener runs, so COMPLETE is suppressed even when
                        // onError throws.
                        this.onErrorCalled = true;
                        asyncListenerWrapper.getListener().onError(event);
                        break;
                    case START:
                        asyncListenerWrapper.getListener().onStartAsync(event);
                        break;
                }
            } catch (Throwable th) {
                if (logger.isLoggable(JeusMessage_WebContainer4._4019_LEVEL)) {
                    logger.log(JeusMessage_WebContainer4._4019_LEVEL, JeusMessage_WebContainer4._4019, Thread.currentThread().getName(), th);
                }
            }
        }
    }

    /**
     * Runs the task on the context's background pool, wrapped so that it executes inside the web
     * application's context.
     */
    public void start(final Runnable run) {
        asyncProcessorPool.execute(
                new AsyncWork(run, this, servletRequest, originalRequest, originalResponse, executionWrapper));
    }

    public void addListener(AsyncListener listener) {
        addListener(listener, servletRequest, servletResponse);
    }

    /**
     * Only allowed before the container has taken the request back, which asyncTimeoutStart marks;
     * duplicates are stored and notified twice.
     */
    public void addListener(AsyncListener listener, ServletRequest servletRequest, ServletResponse servletResponse) {
        if (this.hasRequestInitiatorReturnedToTheContainer) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4020));
        }
        this.asyncListenerList.add(new AsyncListenerWrapper(listener, servletRequest, servletResponse));
    }

    /**
     * The listener comes from the context's managed-instance factory; any failure, including an
     * Error, is wrapped in a ServletException.
     */
    public <T extends AsyncListener> T createListener(Class<T> clazz) throws ServletException {
        try {
            return (T) this.originalRequest.getContext().getManagedInstance(clazz);
        } catch (Throwable t) {
            throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4032), t);
        }
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Only effective before asyncTimeoutStart schedules the task; zero or negative disables the
     * timeout because nothing is then scheduled.
     */
    public void setTimeout(long timeout) {
        if (this.hasRequestInitiatorReturnedToTheContainer) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4020));
        }
        this.timeout = timeout;
    }

    private void asyncTimeoutStart() {
        this.hasRequestInitiatorReturnedToTheContainer = true;
        // Guarded by scheduledFuture so a second call never schedules a second timeout task.
        if (timeout > 0 && scheduledFuture == null) {
            scheduledFuture = asyncTimeoutProcessorPool.schedule(new AsyncTimeoutWork(this), timeout, TimeUnit.MILLISECONDS);
        }
    }

    HttpServletRequestImpl getOriginalRequest() {
        return originalRequest;
    }

    HttpServletResponseImpl getOriginalResponse() {
        return originalResponse;
    }

    /**
     * Claims the context for the timeout under the same lock used by doDispatch and doComplete: if
     * either was recorded, the timeout is dropped, otherwise isTimeoutCalled is set and later
     * calls are ignored.
     */
    private boolean needTimeoutProcessing() {
        asyncContextLock.lock();
        try {
            if (isCompleteOrDispatchCalled()) {
                return false;
            }
            isTimeoutCalled.set(true);
            return true;
        } finally {
            asyncContextLock.unlock();
        }
    }

    private boolean isCompleteOrDispatchCalled() {
        return isDispatchCalled || isCompleteCalled;
    }

    private boolean isDispatchCalled() {
        return this.isDispatchCalled;
    }

    void setReinitializable(boolean reinitializable) {
        this.reinitializable = reinitializable;
    }

    public boolean isReinitializable() {
        return reinitializable;
    }

    /**
     * Reads a Boolean from this thread's ExecutionContext; a missing key means false.
     */
    private boolean needToCompleteOrDispatchForcibly() {
        boolean b = false;
        ExecutionContext executionContext = ExecutionContext.getExecutionContext();
        if (executionContext.containsKey(DO_COMPLETE_OR_DISPATCH_FORCIBLY_FLAG)) {
            b = (boolean) executionContext.get(DO_COMPLETE_OR_DISPATCH_FORCIBLY_FLAG);
        }
        return b;
    }

    private boolean needToIgnoreTimeoutFlag() {
        boolean b = false;
        ExecutionContext executionContext = ExecutionContext.getExecutionContext();
        if (executionContext.containsKey(IGNORE_TIMEOUT_FLAG)) {
            b = (boolean) executionContext.get(IGNORE_TIMEOUT_FLAG);
        }
        return b;
    }

    /**
     * Unlike the readers above, this method tolerates a missing ExecutionContext and then does
     * nothing.
     */
    private void setIgnoreTimeoutFlag() {
        ExecutionContext executionContext = ExecutionContext.getExecutionContext();
        if (executionContext != null) {
            executionContext.put(IGNORE_TIMEOUT_FLAG, Boolean.TRUE);
        }
    }

    /**
     * Unwraps every ServletRequestWrapper layer; for an HTTP request the result is the URI,
     * otherwise the request's toString, used only for logging.
     */
    private static String extractRequestInfo(ServletRequest request) {
        ServletRequest me = request;
        while (me instanceof ServletRequestWrapper) {
            me = ((ServletRequestWrapper) me).getRequest();
        }

        String requestInfo;
        if (me instanceof HttpServletRequest) {
            requestInfo = ((HttpServletRequest) me).getRequestURI();
        } else {
            requestInfo = me.toString();
        }

        return requestInfo;
    }

    /**
     * Returns true if there was no timeout task or it was cancelled, and then marks complete as
     * called so a later timeout task skips its work; returns false if the task could not be
     * cancelled, for example because it is already running.
     */
    boolean removeFromTimeOutThreadPool() {
        boolean result = true;
        asyncContextLock.lock();
        try {
            if (scheduledFuture != null) {
                result = cancelAndRemoveScheduledFuture(scheduledFuture);
                scheduledFuture = null;
            }
            if (result) {
                isCompleteCalled = true;
            }
        } finally {
            asyncContextLock.unlock();
        }
        return result;
    }

    /**
     * Sets a 3000 ms socket read timeout before closing the connection through the request; a
     * failure to set it is ignored so the close still happens.
     */
    void asyncContextCloseConnection() {
        Socket socket = getOriginalRequest().getSocket();
        if (logger.isLoggable(JeusMessage_WebContainer4._4036_LEVEL)) {
            String requestInfo = extractRequestInfo(getRequest());
            logger.log(JeusMessage_WebContainer4._4036_LEVEL, JeusMessage_WebContainer4._4036, requestInfo, socket);
        }

        try {
            socket.setSoTimeout(3000);
        } catch (SocketException e) {
            //ignore
        }
        getOriginalRequest().closeConnection();
    }

    public enum AsyncEventType {
        COMPLETE,
        ERROR,
        TIMEOUT,
        START
    }

    /**
     * Wraps an application Runnable from start so that it runs with the web context switched in
     * and with a WebThread as the current thread object.
     */
    private static class AsyncWork extends AsyncRequestProcessor {

        private final Runnable runnable;

        private final AsyncContextImpl asyncContext;

        private final HttpServletResponseImpl originalResponse;

        private final ExecutionWrapper executionWrapper;

        private AsyncWork(Runnable runnable,
                          AsyncContextImpl asyncContext,
                          ServletRequest servletRequest,
                          HttpServletRequestImpl originalRequest,
                          HttpServletResponseImpl originalResponse,
                          ExecutionWrapper executionWrapper) {
            super(servletRequest, originalRequest);
            this.runnable = runnable;
            this.asyncContext = asyncContext;
            this.originalResponse = originalResponse;
            this.executionWrapper = executionWrapper;
        }

        @Override
        public void run() {
            // Reuse the current thread if it is a WebThread, otherwise wrap it in a new WebThread.
            WebThread thread;
            Thread currentThread = Thread.currentThread();
            if (currentThread instanceof WebThread) {
                thread = (WebThread) currentThread;
            } else {
                // A pool thread that is not a WebThread gets a WebThread wrapper named after it
                // with a suffix.
                thread = new WebThread(this, currentThread.getName() + "-for-NodeJavaService", false);
            }
            String requestInfo = extractRequestInfo(request);
            setupWebThread(thread);

            if (logger.isLoggable(JeusMessage_WebContainer4._4034_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4034_LEVEL, JeusMessage_WebContainer4._4034, threadName, requestInfo);
            }

            // The context switch is undone in finally, and thread cleanup follows, even if the
            // task throws.
            WebAppContextSwitch.preContextSwitch(originalRequest.getContext(), originalRequest, originalResponse, executionWrapper);
            try {
                runnable.run();
            } catch (Throwable th) {
                if (logger.isLoggable(JeusMessage_WebContainer4._4025_LEVEL)) {
                    logger.log(JeusMessage_WebContainer4._4025_LEVEL, JeusMessage_WebContainer4._4025, threadName, requestInfo, th);
                }
                // Errors in the task reach the error path only if the application has not yet
                // dispatched or completed.
                if (!asyncContext.isCompleteOrDispatchCalled()) {
                    asyncContext.processDispatchError(th);
                }
            } finally {
                WebAppContextSwitch.postContextSwitch();
                cleanupWebThread(thread);
            }
        }
    }

    /**
     * Timeout task scheduled by asyncTimeoutStart; it does nothing if dispatch or complete was
     * recorded before it claimed the context.
     */
    private static class AsyncTimeoutWork implements Runnable {

        private final AsyncContextImpl asyncContext;

        private AsyncTimeoutWork(AsyncContextImpl asyncContext) {
            this.asyncContext = asyncContext;
        }

        @Override
        public void run() {
            if (asyncContext.needTimeoutProcessing()) {
                HttpServletRequestImpl request = asyncContext.getOriginalRequest();
                HttpServletResponseImpl response = asyncContext.getOriginalResponse();

                if (logger.isLoggable(JeusMessage_WebContainer4._4024_LEVEL)) {
                    StringBuilder builder = new StringBuilder(request.getRequestURI());
                    String queryString = request.getQueryString();
                    if (queryString != null) {
                        builder.append('?').append(queryString);
                    }
                    logger.log(JeusMessage_WebContainer4._4024_LEVEL, JeusMessage_WebContainer4._4024, Thread.currentThread().getName(), builder.toString());
                }

                WebAppContextSwitch.preContextSwitch(asyncContext.getContext(), request, response, asyncContext.getExecutionWrapper());
                try {
                    // ignore the timeout flag during the callback methods of asyncListener.
                    asyncContext.setIgnoreTimeoutFlag();
                    asyncContext.callAsyncListener(AsyncEventType.TIMEOUT, null);

                    // If no listener dispatched or completed, a 500 is sent; a failure to send is
                    // logged and completion still follows.
                    if (!asyncContext.isCompleteOrDispatchCalled()) {
                        try {
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4033));
                        } catch (Throwable t) {
                            if (logger.isLoggable(JeusMessage_WebContainer4._4021_LEVEL)) {
                                logger.log(JeusMessage_WebContainer4._4021_LEVEL, JeusMessage_WebContainer4._4021, Thread.currentThread().getName(), t);
                            }
                        }
                        // Completes through doComplete, which the ignore flag lets past the
                        // timeout check, unless a dispatch was made meanwhile.
                        if (!asyncContext.isDispatchCalled()) {
                            asyncContext.doComplete();
                        }
                    }
                } finally {
                    WebAppContextSwitch.postContextSwitch();
                }
            }
        }
    }

    /**
     * Inner class tying a listener to the request and response it was registered with; its
     * constructor is private, so only this class creates instances.
     */
    public class AsyncListenerWrapper {

        private final AsyncListener listener;
        private final ServletRequest request;
        private final ServletResponse response;

        private AsyncListenerWrapper(AsyncListener listener, ServletRequest request, ServletResponse response) {
            this.listener = listener;
            this.request = request;
            this.response = response;
        }

        public AsyncListener getListener() {
            return listener;
        }

        public ServletRequest getRequest() {
            return request;
        }

        public ServletResponse getResponse() {
            return response;
        }

    }

    /**
     * When set, listener callbacks run with the CDI contexts activated; left null, they run
     * without activation.
     */
    public void setAsyncServletContextActivator(AsyncServletContextActivator asyncServletContextActivator) {
        this.asyncServletContextActivator = asyncServletContextActivator;
    }

}
