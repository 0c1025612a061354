/*
 * Runs one async dispatch on a worker thread. It switches into the web application's execution
 * context and flags that context as being in dispatch mode. It then logs the user in, fires
 * request-initialized listeners and runs the execution wrapper with the dispatched request and
 * response. Any throwable from those steps is logged and kept. The finally block then fires
 * request-destroyed only if initialization was recorded, and either hands the error to the async
 * context or completes it. Thread cleanup runs last, even if that error handling or completion
 * throws.
 */
package jeus.servlet.engine;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletResponse;

import jeus.server.ResourceLeakManager;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.util.ExecutionContext;
import jeus.util.logging.JeusLogger;

class AsyncDispatcher extends AsyncRequestProcessor {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.async");

    private final Context context;
    private final AsyncContextImpl asyncContext;
    private final ServletResponse response;
    private final ExecutionWrapper wrapper;
    private final String inputPath;

    AsyncDispatcher(Context context, AsyncContextImpl asyncContext, ServletRequest request, ServletResponse response,
                    ExecutionWrapper wrapper, String inputPath) {
        // The base class keeps both the dispatched request and the underlying request
        // implementation taken from the async context; later steps use the latter for login and
        // for the context switch.
        super(request, asyncContext.getOriginalRequest());
        this.context = context;
        this.asyncContext = asyncContext;
        this.response = response;
        this.wrapper = wrapper;
        this.inputPath = inputPath;
    }

    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();

        WebThread thread;
        // When the executor thread is not a WebThread, a WebThread is built around this processor
        // and named after the current thread; in this method it is used only for the final cleanup
        // call.
        if (thisThread instanceof WebThread) {
            thread = (WebThread) thisThread;
        } else {
            thread = new WebThread(this, thisThread.getName() + "-for-NodeJavaService", false);
        }

        if (logger.isLoggable(JeusMessage_WebContainer4._4035_LEVEL)) {
            logger.log(JeusMessage_WebContainer4._4035_LEVEL, JeusMessage_WebContainer4._4035, threadName, inputPath);
        }

        Throwable error = null;
        ExecutionContext executionContext = WebAppContextSwitch.preContextSwitch(context,
                originalRequest, asyncContext.getOriginalResponse(), wrapper);
        executionContext.put("jeus.servlet.async.dispatch-mode", Boolean.TRUE);
        asyncContext.setReinitializable(true);
        ServletRequestEvent servletRequestEvent = null;

        try {
            WebModuleSecurityUtil.processLogin(originalRequest, asyncContext.getOriginalResponse(), wrapper, false);
            ResourceLeakManager.preInvoke(true);
            servletRequestEvent = new ServletRequestEvent(context, request);
            ListenerManager listenerManager = context.getListenerManager();
            listenerManager.fireRequestInitializedEvent(servletRequestEvent);
            // The flag is set only after the listeners return without throwing, so
            // request-destroyed is never fired for a request whose initialized event failed.
            executionContext.put("jeus.servlet.async.requestInitializedOnDispatch", Boolean.TRUE);
            wrapper.execute(request, response);
        } catch (Throwable th) {
            if (logger.isLoggable(JeusMessage_WebContainer4._4026_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4026_LEVEL, JeusMessage_WebContainer4._4026, threadName, th);
            }
            error = th;
        } finally {
            // Both the event and the flag must be present; resetting the flag to FALSE keeps the
            // destroyed event from being fired a second time for this dispatch.
            if (servletRequestEvent != null && Boolean.TRUE == executionContext.get("jeus.servlet.async.requestInitializedOnDispatch")) {
                ListenerManager listenerManager = context.getListenerManager();
                listenerManager.fireRequestDestroyedEvent(servletRequestEvent);
                executionContext.put("jeus.servlet.async.requestInitializedOnDispatch", Boolean.FALSE);
            }

            try {
                // Fetched again from the original request rather than taken from the field, so the
                // code acts on whatever context is current after the servlet ran.
                AsyncContextImpl currentAsyncContext = originalRequest.getAsyncContextImpl();
                if (error != null) {
                    currentAsyncContext.processDispatchError(error);
                } else {
                    boolean asyncStarted = request.isAsyncStarted();
                    // The context is completed when the servlet did not start async again, or when
                    // checkAsyncContext is false; for example, a servlet that returns without
                    // calling startAsync gets doComplete.
                    if (!asyncStarted || !originalRequest.checkAsyncContext()) {
                        currentAsyncContext.doComplete();
                    }
                }
            } finally {
                RequestProcessor.cleanupThread(true);
                cleanupWebThread(thread);
            }
        }
    }
}
