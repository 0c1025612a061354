/*
 * Runs one HTTP request on a worker thread and then cleans up after it. run() binds the thread
 * information and lets the subclass prepare the connection. It then reads the request, applies the
 * client-count and address checks, normalizes the protocol version and Connection header, maps the
 * lookup path to an execution wrapper, handles login and executes the wrapper. Once
 * prepareProcessing succeeds, every exit from run() passes through its finally block. That block
 * either hands the request to asynchronous cleanup or finishes the response, writes the access log
 * and updates statistics through cleanupRequest, then clears thread-bound transaction, security
 * and context state. The thread statistic's processor state records how far processing got; that
 * state later chooses error status codes, log suppression and whether the execution context is
 * popped.
 */
package jeus.servlet.engine;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;

import javax.enterprise.inject.spi.BeanManager;
import javax.net.ssl.SSLSocket;
import javax.security.auth.message.AuthException;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transaction;

import jeus.cdi.context.ContextUtil;
import jeus.cdi.context.http.HttpConversationContextActivator;
import jeus.cdi.context.http.HttpRequestContextActivator;
import jeus.cdi.context.http.HttpSessionContextActivator;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.security.base.SecurityCommonService;
import jeus.security.container.web.ServletSecurity;
import jeus.server.ResourceLeakManager;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.NoStackTraceException;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.SSLSupport;
import jeus.servlet.connection.unified.RequestHeaderSocket;
import jeus.servlet.connection.unified.UnifiedConnectorSocket;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.loader.ClassLoaderManager;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.property.ContainerProperties;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.servlet.util.NotAllowedAddressException;
import jeus.servlet.util.NotAllowedPostRequestException;
import jeus.servlet.util.NotAllowedURLException;
import jeus.servlet.util.SecurityCheckUtil;
import jeus.transaction.ThreadContexts;
import jeus.transaction.TxHelper;
import jeus.util.JeusProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.webservices.spi.EWSProvider;
import jeus.workarea.WorkAreaServiceHelper;

/**
 * A processor can serve more than one request: request, response, keepAlive and the state flags
 * are per-request fields that initializeRequestAndResponse replaces. The pool, descriptors and
 * access-control settings are fixed at construction. Subclasses supply the request, response and
 * output stream factories and hook into the lifecycle through the empty protected methods.
 */
public abstract class RequestProcessor implements GeneralRequestProcessor {

	// constant
	protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool");
	protected static final JeusLogger requestLogger = ServletLoggers.getLogger("jeus.servlet.engine.request");

	/**
	 * a reused byte array to be used for doing something with input stream such
	 * as sending something to output stream.
	 */
	public static final ThreadLocal<byte[]> reusedByteArray = new ThreadLocal<byte[]>() {
		@Override
		protected byte[] initialValue() {
			return new byte[4096]; // TODO: making the size configurable
		}
	};

	// info
	protected final WebContainerManager webContainerMngr;
	protected final ThreadPoolManager poolManager;
	protected final ConnectionDescriptor connectionDescriptor;

	// configuration
	private final boolean collectStatistics;
	/**
	 * Used here only as an argument for log and error messages; it is not assigned in this class.
	 */
	protected String clientInfo;

	// run time modifiable
	protected HttpServletRequestImpl request;
	protected HttpServletResponseImpl response;
	/**
	 * Passed to cleanupRequest as socketReused, which tells response.clearing whether the
	 * connection stays open, and read by initializeRequestAndResponse to decide whether the next
	 * request copies the previous socket.
	 */
	protected boolean keepAlive = true;
	/**
	 * Volatile so that other threads calling isRunning or isReconnecting see updates; neither flag
	 * is written in this class.
	 */
	volatile boolean running = true;
	volatile boolean reconnecting;

	// for run-time access control
	protected final boolean enableAccessControl;
	/**
	 * Entries are matched by filterSocket either as an exact dotted address or as a pattern with
	 * trailing ".*" segments; an empty collection admits every client.
	 */
	protected Collection<String> allowedServers;

	// state
	protected volatile boolean requestSuccessfullyRead;
	/**
	 * Set true in run() only after wrapper.execute returns normally; cleanupRequest counts the
	 * request as successful only when it is true.
	 */
	protected boolean executionCompleted;

	// for monitoring
	protected WebThreadStatistic webThreadStatistic;
	/**
	 * Bound once by setThreadInformation and then reused; initializeRequestAndResponse stores the
	 * current request on it.
	 */
	protected WebThread thread;
	protected String threadId;

	/**
	 * Set by setSSLSupport and null for plain sockets, in which case setSSLAttribute returns
	 * immediately.
	 */
	private SSLSupport sslSupport;
	/**
	 * When true, the finally block of run() blocks in awaitAsyncCompletion before it checks for an
	 * asynchronous context.
	 */
	protected boolean needAwaitAsyncCompletion;
	boolean terminated;
	protected boolean asyncProcessingStarted;

	/**
	 * The statistics flag is copied into a final field here, so later changes to the container
	 * property do not affect an existing processor.
	 */
	protected RequestProcessor(final ThreadPoolManager manager) {
		poolManager = manager;
		webContainerMngr = manager.getWebContainerManager();
		allowedServers = poolManager.getConnectionDescriptor().getAllowedServers();
		enableAccessControl = poolManager.getConnectionDescriptor().isAccessControlEnabled();
		connectionDescriptor = poolManager.getConnectionDescriptor();

		final ContainerProperties containerProperties = webContainerMngr.getContainerProperties();
		collectStatistics = containerProperties.COLLECT_STATISTICS.value;
	}

	@Override
	public void run() {
		// Must run first: threadId and webThreadStatistic are used by the catch block below and
		// throughout the rest of run().
		setThreadInformation();

		try {
			// A false result ends run() before the main try block, so neither cleanupRequest nor
			// cleanupThread runs for it.
			if (!prepareProcessing()) {
				return;
			}
		} catch (Throwable th) {
			// The stack trace is logged only at FINE; at the message's own level only
			// th.toString() is logged, and the processor is then terminated.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, JeusMessage_WebContainer2._3320, threadId, th.toString(), th);
			} else if (logger.isLoggable(JeusMessage_WebContainer2._3320_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3320_LEVEL, JeusMessage_WebContainer2._3320, threadId,
						th.toString());
			}
			terminate();
			return;
		}

		// make all classes access local variables as much as possible
		final HttpServletRequestImpl request = this.request;
		final HttpServletResponseImpl response = this.response;
		final Socket socket = request.getSocket();
		final WebThreadStatistic webThreadStatistic = this.webThreadStatistic;

		try {
			webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.READ);

			// read request
			final int readTimeout = connectionDescriptor.getReadTimeout();
			int postdataReadTimeout = connectionDescriptor.getPostdataReadTimeout();
			// When the two timeouts are equal, readRequest receives -1 instead of a duplicate
			// value; for example, 30000 and 30000 become (30000, -1).
			if (readTimeout == postdataReadTimeout) {
				postdataReadTimeout = -1;
			}

			// Cleared before reading, so any failure during the read is handled by the
			// not-yet-read branch of handleThrowable and skips response finishing in
			// cleanupRequest.
			requestSuccessfullyRead = false;
			int requestType = request.readRequest(readTimeout, postdataReadTimeout);

			// The start time is still stamped before returning, so the statistics updated in the
			// finally block have a valid base.
			if (checkIfRequestTypeNeedsToStop(requestType)) {
				setStartTimeToRequest(request, webThreadStatistic);
				return;
			}

			requestSuccessfullyRead = true;

			// This only logs; the request is still processed while the pool is shutting down.
			if (poolManager.isShutdown() && poolManager.checkInterruptedUnderMainLock()) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3329_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3329_LEVEL, JeusMessage_WebContainer2._3329, threadId);
				}
			}

			// Stamped after the read completes, so the recorded start excludes the time spent
			// reading the request.
			setStartTimeToRequest(request, webThreadStatistic);

			requestStarted();

			webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.PREPARE);
			// These checks and the mapping run in the PREPARE state. A FileNotFoundException
			// thrown here can be excluded from logging by isExceptionLoggingIgnorable and becomes
			// a 404 in sendError.
			checkAllowedClientCounts(request);
			if (enableAccessControl) {
				filterSocket(socket);
			}
			prepareRequest();

			final ExecutionWrapper wrapper = findExecutionWrapper(request);
			// Once this state is reached, popExecutionContext is true in the finally block; this
			// matches the preContextSwitch call that follows.
			webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.EXECUTION_WRAPPER_FOUND);

			final Context context = request.getContext();
			WebAppContextSwitch.preContextSwitch(context, request, response, wrapper);
			// False means a redirect was sent or processLogin returned false; the finally block
			// still runs cleanup and pops the context.
			if (!prepareExecutionWrapper(wrapper)) {
				return;
			}

			if (logger.isLoggable(JeusMessage_WebContainer2._3850_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3850_LEVEL, JeusMessage_WebContainer2._3850, threadId, request.getRequestInfo());
			}

			// Pairs with ResourceLeakManager.postInvoke in cleanupThread.
			prepareDataSourceConnections();
			request.accessSession();

			// From SERVICE on, sendError turns a plain FileNotFoundException into 500 instead of
			// 404.
			webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.SERVICE);

			request.requestInitialized();

			if (requestLogger.isLoggable(JeusMessage_WebContainer2._3852_LEVEL)) {
				requestLogger.log(JeusMessage_WebContainer2._3852_LEVEL, JeusMessage_WebContainer2._3852, threadId, wrapper.getName(), wrapper.getClassName());
			}

			// execute servlet service
			wrapper.execute(request, response);
			executionCompleted = true; // no exception thrown

		} catch (Throwable th) {
			// Every Throwable, Errors included, ends here and is turned into a log entry and
			// possibly an error response; nothing is rethrown from run().
			handleThrowable(th, clientInfo);
		} finally {
			final GeneralRequestProcessor.RequestProcessorState currentState = webThreadStatistic.getRequestProcessorState();
			// Read before the state is overwritten with CLEANUP, which would otherwise hide
			// whether the wrapper lookup was reached.
			final boolean popExecutionContext = !currentState.isPreviousThan(GeneralRequestProcessor.RequestProcessorState.EXECUTION_WRAPPER_FOUND);
			webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.CLEANUP);

			if (needAwaitAsyncCompletion) {
				request.awaitAsyncCompletion();
			}

			// Asynchronous processing is still active, so the response is not finished on this
			// thread. Clearing the thread-local reusable response objects stops the next request
			// on this thread from picking up objects still bound to the asynchronous one.
			if (request.checkAsyncContext()) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3851_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3851_LEVEL, JeusMessage_WebContainer2._3851, threadId, request);
				}
				webThreadStatistic.updateAsynchronousProcessingCount();

				final Context context = request.getContext();
				if (context != null) {
					context.updateAsynchronousProcessingCount();
				}

				WebServerOutputStream.REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL.set(null);

				// asynchronous request management
				cleanupForAsynchronousProcessing();
			} else {
				// Normal completion path: the subclass hooks surround cleanupRequest, whose result
				// separates I/O failures from other failures for logging.
				beforeCleanupRequest();
				RequestCleanupResult cleanupStatus = cleanupRequest();
				Throwable cleanupError = cleanupStatus.getError();

				switch (cleanupStatus.getValue()) {
					case IO_EXCEPTION:
						if (logger.isLoggable(JeusMessage_WebContainer4._4009_LEVEL)) {
							// Closed-socket and SocketException failures are logged as a message
							// only. HTTP processors without FINE also get a message-only entry;
							// otherwise the full exception is logged.
							if (socket.isClosed() || cleanupError instanceof SocketException) {
								logger.log(JeusMessage_WebContainer4._4014_LEVEL, JeusMessage_WebContainer4._4014, threadId, clientInfo, cleanupError.toString());
							} else if (this instanceof HttpRequestProcessor && !logger.isLoggable(Level.FINE)) {
								logger.log(JeusMessage_WebContainer4._4011_LEVEL, JeusMessage_WebContainer4._4011, threadId, clientInfo, cleanupError.toString());
							} else {
								logger.log(JeusMessage_WebContainer4._4009_LEVEL, JeusMessage_WebContainer4._4009, threadId, clientInfo, cleanupError);
							}
						}
						break;

					case SYSTEM_ERROR:
						if (logger.isLoggable(JeusMessage_WebContainer4._4010_LEVEL)) {
							logger.log(JeusMessage_WebContainer4._4010_LEVEL, JeusMessage_WebContainer4._4010, threadId, clientInfo, cleanupError);
						}
						break;

					default:
						break;
				}
				afterCleanupRequest(cleanupError);
			}

			// Runs on both the asynchronous and the normal path, after all request cleanup.
			cleanupThread(popExecutionContext);

			webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.IDLE);
			// Runs last, after the state has returned to IDLE.
			finalizeProcessing();
		}
	}

	/**
	 * Check the count of client connections allowed by Virtual Host
	 * @param request  the request
	 * @throws NotAllowedAddressException
	 */
	protected void checkAllowedClientCounts(HttpServletRequestImpl request) throws NotAllowedAddressException {
		webContainerMngr.checkAllowedClientCounts(request, false);
	}


	private void setStartTimeToRequest(HttpServletRequestImpl request, WebThreadStatistic webThreadStatistic) {
		// One timestamp feeds both the thread statistic and the request, so the two agree exactly.
		final long startTime = System.currentTimeMillis();
		webThreadStatistic.setStartTime(startTime);
		// so that getStartTime() returns a valid time
		request.setStartTime(startTime);
	}

	/**
	 * Only the first call binds anything. A thread that is not a WebThread is wrapped in a new
	 * WebThread named after it with a "-for-NodeJavaService" suffix, so threadId and statistics
	 * exist in both cases.
	 */
	protected void setThreadInformation() {
		final Thread thisThread = Thread.currentThread();
		if (this.thread == null) {
			if (thisThread instanceof WebThread) {
				final WebThread thread = (WebThread) thisThread;
				threadId = thread.getWebThreadName();
				webThreadStatistic = thread.getStatistic();
				this.thread = thread;
			} else {
				final WebThread thread = new WebThread(this, thisThread.getName() + "-for-NodeJavaService", false);
				threadId = thread.getWebThreadName();
				webThreadStatistic = thread.getStatistic();
				this.thread = thread;
			}
		}
	}


	/**
	 * 
	 * @return if request should be resumed
	 * @throws IOException
	 */
	protected abstract boolean prepareProcessing() throws IOException;

	/**
	 * By default any negative request type stops processing; subclasses can widen this.
	 */
	protected boolean checkIfRequestTypeNeedsToStop(int requestType) {
		return requestType < 0;
	}

	/**
	 * Called when a request is started
	 */
	protected void requestStarted() {
	}

	/**
	 * Lookup order: a registered web-service endpoint wrapper wins, and otherwise the context's
	 * servlet mapping is used. With auto-reload, the first lookup for a request increments the
	 * context access count and marks the read lock, which cleanupRequest releases later. A lookup
	 * that already holds the lock checks the application state on demand after a reload.
	 */
	protected ExecutionWrapper findExecutionWrapper(HttpServletRequestImpl request) throws FileNotFoundException, UnavailableException {
		final EWSProvider provider = EWSProvider.getProvider();
		if (provider != null) {
			final ExecutionWrapper wrapper = (ExecutionWrapper) provider.getRegisteredEndpointWrapper(request);
			if (wrapper != null) {
				return wrapper;
			}
		}

		final Context context = request.getContext();
		// With no context the request becomes a 404 through sendError, because the state is still
		// before SERVICE.
		if (context == null) {
			throw new FileNotFoundException(request.getRequestURI());
		}

		final ContextDescriptor contextDescriptor = context.getContextDescriptor();
		boolean isReloadConfigured = contextDescriptor != null && contextDescriptor.isAutoReload();
		if (isReloadConfigured) {
			if (!request.hasServletContextReadLock()) {
				context.incrementAccessCount();
				request.setHasServletContextReadLock();
			} else if (contextDescriptor.isCheckOnDemand()
					&& ClassLoaderManager.reloadContextLoader(context.getContextLoader(), true)) {
				checkServletContextState(context);
			}
		}

		// map the lookup path to a servlet
		String lookupPath = request.getLookupPath();
		// Paths matched by isUriWithWebInf get the same not-found message as unmapped paths.
		if (SecurityCheckUtil.isUriWithWebInf(lookupPath, true)) {
			throw new FileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3129, new Object[] { request.getRequestURI() }));
		}

		final MapperResult<ExecutionWrapper> result = context.getServletByPath(lookupPath);
		if (result == null) {
			throw new FileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3129, new Object[] { request.getRequestURI() }));
		}

		// The wrapper, servlet path and path info are stored on the request before the wrapper is
		// returned to run().
		request.setExecutionWrapper(result.wrapper());
		request.setServletPath(result.servletPath());
		request.setPathInfo(result.pathInfo());

		return result.wrapper();
	}

	/**
	 * For a non-admin connection, an unavailable application throws UnavailableException with 0
	 * seconds. sendError then sends 503 without a Retry-After header, since that header needs a
	 * positive value. Other states that cannot provide service throw FileNotFoundException, which
	 * becomes 404.
	 */
	private void checkServletContextState(Context servletContext) throws UnavailableException, FileNotFoundException {
		final ApplicationState currentState = servletContext.getState();
		if (ApplicationState.isServiceUnavailable(currentState)) {
			// check if not admin access
			if (!poolManager.getConnectionDescriptor().isAdminHttp()) {
				throw new UnavailableException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3150, new Object[] { servletContext.getContextPath(), servletContext.getMappedApplicationIndex() }), 0);
			}
		} else if (!ApplicationState.isServiceProvidable(currentState)) {
			throw new FileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3151));
		}
	}

	protected boolean prepareExecutionWrapper(ExecutionWrapper wrapper) throws IOException, AuthException, ServletException {
		assert wrapper != null;
		// A redirect wrapper ends processing here with a slash-appended redirect, and false tells
		// run() to stop.
		if (wrapper instanceof RedirectExecutionWrapper) {
			sendRedirectWithSlash();
			return false;
		}

		// login process
		return WebModuleSecurityUtil.processLogin(request, response, wrapper, false);
	}

	/**
	 * Appends the slash before any path parameters and keeps the query. For example,
	 * "/app;jsessionid=x" with query "a=1" splits into "/app" and ";jsessionid=x", giving
	 * "/app/;jsessionid=x?a=1".
	 */
	private void sendRedirectWithSlash() throws IOException {
		String requestPath = request.getDecodedRequestURI();
		String remainPath = "";

		int index = requestPath.indexOf(';');
		if (index > -1) {
			remainPath = requestPath.substring(index);
			requestPath = requestPath.substring(0, index);
		}

		String redirectPath = requestPath + "/";
		redirectPath += remainPath;

		String query = request.getQueryString();
		if (query != null) {
			redirectPath += "?" + query;
		}

		response.sendRedirectInternal(redirectPath, !JeusProperties.CTS_ENABLED);
	}

	/**
	 * Prepares DataSource related services.
	 */
	protected final void prepareDataSourceConnections() {
		ResourceLeakManager.preInvoke(true);
	}
	
	/**
	 * A protocol-specific handler runs first and can take over completely. After a successful
	 * read, every throwable gets an error response carrying the generic 3323 message. Before that,
	 * only AbnormalRequestException, EOFException and NotAllowedURLException get a response; all
	 * other throwables are only logged.
	 */
	protected final void handleThrowable(Throwable throwable, String clientInfo) {
		if (handleThrowableByProtocol(throwable)) {
			return;
		}

		if (requestSuccessfullyRead) {
			if (throwable instanceof SocketException) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3336_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3336_LEVEL, JeusMessage_WebContainer2._3336, threadId, clientInfo, throwable);
				} else {
					// When the 3336 level is off, the 3337 message is logged without a level
					// check, using only throwable.toString().
					logger.log(JeusMessage_WebContainer2._3337_LEVEL, JeusMessage_WebContainer2._3337, threadId, clientInfo, throwable.toString());
				}
			} else if (logger.isLoggable(JeusMessage_WebContainer2._3323_LEVEL) && !isExceptionLoggingIgnorable(throwable)) {
				if (throwable.getCause() instanceof FileNotFoundException) {
					logger.log(JeusMessage_WebContainer2._3335_LEVEL, JeusMessage_WebContainer2._3335, request.getRequestURI());
				} else {
					logger.log(JeusMessage_WebContainer2._3323_LEVEL, JeusMessage_WebContainer2._3323, threadId, throwable);
				}
			}
			sendError(throwable, JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3323, new Object[] { threadId }));
		} else {
			// Stays empty when throwable is null, so the log calls always get a string.
			String cause = "";
			if (throwable != null) {
				cause = throwable.toString();
			}
			if (throwable instanceof EOFException) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, JeusMessage_WebContainer2._3322, threadId, clientInfo, cause, throwable);
				}
			} else if (throwable instanceof NotAllowedURLException) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3057_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3057_LEVEL, JeusMessage_WebContainer2._3057);
				}
			} else if (throwable instanceof RuntimeException || logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, JeusMessage_WebContainer2._3322, threadId, clientInfo, cause, throwable);
			} else if (logger.isLoggable(JeusMessage_WebContainer2._3322_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3322_LEVEL, JeusMessage_WebContainer2._3322, threadId, clientInfo, cause);
			}

			if (throwable instanceof AbnormalRequestException) {
				sendError(throwable, cause);
			} else if (throwable instanceof EOFException) {
				sendError(throwable, cause);
			} else if (throwable instanceof NotAllowedURLException) {
				sendError(throwable, cause);
			}
		}
	}

	/**
	 * 
	 * @param throwable
	 *            the exception to check if it is ignorable.
	 * @return true if the exception shouldn't be logged.
	 */
	private boolean isExceptionLoggingIgnorable(Throwable throwable) {
		// Logging is skipped for a NoStackTraceException, whether thrown directly or as the direct
		// cause. It is also skipped for a FileNotFoundException raised while the state is a
		// prepare state, such as an unmapped path.
		if (throwable instanceof NoStackTraceException || 
				throwable.getCause() != null && throwable.getCause() instanceof NoStackTraceException) {
			return true;
		}

		return GeneralRequestProcessor.RequestProcessorState.isPrepareState(webThreadStatistic.getRequestProcessorState()) && throwable instanceof FileNotFoundException;
	}

	/**
	 * Return true to claim full handling; handleThrowable then neither logs nor sends an error.
	 */
	protected boolean handleThrowableByProtocol(Throwable throwable) {
		// derived class should override this method.
		return false;
	}

	/**
	 * By default this only deactivates the CDI contexts that are still active.
	 */
	protected void cleanupForAsynchronousProcessing() {
		cleanupContextForAsynchronousProcessing();
	}

	protected void beforeCleanupRequest() {
	}

	protected void afterCleanupRequest(Throwable throwable) {
	}

	protected void finalizeProcessing() {
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Null or already-closed sockets are skipped, and any failure while closing is swallowed.
	 */
	protected void closeSocket(Socket socket) {
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Maps the throwable type to a status code, using the throwable's message when msg is null.
	 * Any failure while sending, such as a lost connection, is logged by severity and never
	 * propagated.
	 */
	protected void sendError(Throwable throwable, String msg) {
		try {
			if (msg == null)
				msg = throwable.getMessage();
			
			if (throwable instanceof WebEngineFileNotFoundException) {
				WebEngineFileNotFoundException fe = (WebEngineFileNotFoundException) throwable;
				if (fe.is500Error()) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg, throwable);
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, msg, throwable);
				}
			} else if (throwable instanceof FileNotFoundException) {
				// The same exception means different things by phase: thrown inside servlet
				// execution (state SERVICE) it is a server error (500); thrown during mapping it
				// is a 404.
				if (GeneralRequestProcessor.RequestProcessorState.SERVICE == webThreadStatistic.getRequestProcessorState()) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg, throwable);
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, msg, throwable);
				}
			} else if (throwable instanceof AbnormalRequestException) {
				AbnormalRequestException abnormalRequestException = (AbnormalRequestException) throwable;
				response.sendError(abnormalRequestException.getErrorCode(), abnormalRequestException.getMessage(), throwable);
			} else if (throwable instanceof EOFException) {
				// A 400 is attempted only while the socket still reports connected.
				if (request.getSocket().isConnected()) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, throwable.getMessage(), throwable);
				}
			} else if (throwable instanceof UnavailableException) {
				UnavailableException unavailableException = (UnavailableException) throwable;
				if (unavailableException.isPermanent()) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, msg, throwable);
				} else {
					int unavailableSeconds = unavailableException.getUnavailableSeconds();
					if (unavailableSeconds > 0) {
						response.setHeader("Retry-After", String.valueOf(unavailableSeconds));
					}
					response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, msg, throwable);
				}
			} else if (throwable instanceof ServletException) {
				ServletException e = (ServletException) throwable;
				Throwable rc = e.getRootCause();
				if (rc != null) {
					// The root cause decides the status: FileNotFoundException gives 404, an
					// oversized POST gives 413, and anything else gives 500.
					if (rc instanceof FileNotFoundException) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND, msg, e);
					} else if (rc instanceof NotAllowedPostRequestException) {
						response.sendError(413, rc.getMessage(), e);
					} else {
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg, e);
					}
				} else {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg, e);
				}
			} else if (throwable instanceof NotAllowedURLException) {
				// 403 is sent without a message or throwable.
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			} else {
				// ArrayIndexOutOfBoundsException, NullPointerException, ...
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg, throwable);
			}
		} catch (Throwable sendErrorFailed) {
			// ignoring a socket-connection loss which is triggered by an
			// exception handling procedure.
			if (logger.isLoggable(JeusMessage_WebContainer2._3830_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3830_LEVEL, JeusMessage_WebContainer2._3830, Thread.currentThread().getName(), sendErrorFailed);
			} else if (logger.isLoggable(Level.WARNING) && (sendErrorFailed instanceof RuntimeException || sendErrorFailed instanceof Error)) {
				logger.log(Level.WARNING, JeusMessage_WebContainer2._3830, Thread.currentThread().getName(), sendErrorFailed);
			} else if (logger.isLoggable(JeusMessage_WebContainer2._3829_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3829_LEVEL, JeusMessage_WebContainer2._3829, Thread.currentThread().getName(), sendErrorFailed.toString());
			}
		}

	}

	/**
	 * Sets the standard servlet SSL request attributes, each only when its value is non-null. The
	 * peer certificate chain is read only when client authentication is configured. The first
	 * failure is logged, and the remaining attributes are skipped.
	 */
	protected void setSSLAttribute() {
		if (sslSupport == null) {
			return;
		}

		Object sslO;
		try {
			sslO = sslSupport.getCipherSuite();
			if (sslO != null) {
				request.setAttribute("javax.servlet.request.cipher_suite", sslO);
			}

			if (connectionDescriptor.isClientAuth()) {
				sslO = sslSupport.getPeerCertificateChain(false);
				if (sslO != null) {
					request.setAttribute("javax.servlet.request.X509Certificate", sslO);
				}
			}

			sslO = sslSupport.getKeySize();
			if (sslO != null) {
				request.setAttribute("javax.servlet.request.key_size", sslO);
			}

			sslO = sslSupport.getSessionId();
			if (sslO != null) {
				request.setAttribute("javax.servlet.request.ssl_session", sslO);
			}
		} catch (Throwable th) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3827_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3827_LEVEL, JeusMessage_WebContainer2._3827, clientInfo, th);
			}
		}
	}

	protected void setSSLSupport(Socket socket, HttpServletRequestImpl request) {
		SSLSupport sslSupport;
		// A unified connector socket that reports itself secure is unwrapped to its inner
		// SSLSocket. The result is stored both here and on the request, and it is null for plain
		// sockets.
		if (socket instanceof UnifiedConnectorSocket && ((UnifiedConnectorSocket) socket).isSecure()) {
			SSLSocket sslSocket = (SSLSocket) ((UnifiedConnectorSocket) socket).getSocket();
			sslSupport = new SSLSupport(sslSocket);
		} else if (socket instanceof SSLSocket) {
			sslSupport = new SSLSupport((SSLSocket) socket);
		} else {
			sslSupport = null;
		}
		this.sslSupport = sslSupport;
		request.setSslSupport(sslSupport);
	}

	protected void filterSocket(Socket soc) throws NotAllowedAddressException {
		final InetAddress inetAddr = soc.getInetAddress();
		final String addr = inetAddr.getHostAddress();
		// first check address for 'addr', 'addr.*', 'addr.*.*', 'addr.*.*.*'
		// form
		if (!(allowedServers.isEmpty() || allowedServers.contains(addr))) {
			final byte[] elements = inetAddr.getAddress();
			// Java bytes are signed, so 256 is added to negative values; for example, the byte -64
			// becomes octet 192.
			final int el1 = elements[0] < 0 ? (256 + elements[0]) : elements[0];
			final int el2 = elements[1] < 0 ? (256 + elements[1]) : elements[1];
			final int el3 = elements[2] < 0 ? (256 + elements[2]) : elements[2];

			// xxx.xxx.xxx.*
			final String part1 = String.valueOf(el1);
			final String part2 = String.valueOf(el2);
			final String part3 = String.valueOf(el3);
			StringBuilder netAddr = new StringBuilder(part1);
			netAddr.append(".").append(part2).append(".").append(part3).append(".*");
			if (allowedServers.contains(netAddr.toString())) {
				return;
			}

			// xxx.xxx.*.*
			netAddr.setLength(0);
			netAddr.append(part1).append(".").append(part2).append(".*.*");
			if (allowedServers.contains(netAddr.toString())) {
				return;
			}

			// xxx.*.*.*
			netAddr.setLength(0);
			netAddr.append(part1).append(".*.*.*");
			if (allowedServers.contains(netAddr.toString())) {
				return;
			}

			// finally, no allowed address, invalid access
			if (logger.isLoggable(JeusMessage_WebContainer2._3327_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3327_LEVEL, JeusMessage_WebContainer2._3327, threadId, addr);
			}
			throw new NotAllowedAddressException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3983, new Object[] { addr }));
		}
	}

	protected void prepareRequest() throws AbnormalRequestException {
		// check a condition that following operations are valid
		checkPostFormBodyLength();
		
		final HttpServletRequestImpl request = this.request;
		final String protocol = request.getProtocol();

		// A null protocol is treated as HTTP/0.9, an empty one as EMPTY, and any unmatched value
		// as UNKNOWN; only exact string matches select a known version.
		if (protocol == null) {
			request.setProtocolVersion(ProtocolVersion.HTTP09);
		} else if (protocol.equals(ProtocolVersion.HTTP20.getString())) {
			request.setProtocolVersion(ProtocolVersion.HTTP20);
		} else if (protocol.equals(ProtocolVersion.HTTP11.getString())) {
			request.setProtocolVersion(ProtocolVersion.HTTP11);
		} else if (protocol.equals(ProtocolVersion.HTTP10.getString())) {
			request.setProtocolVersion(ProtocolVersion.HTTP10);
		} else if (protocol.equals(ProtocolVersion.HTTP09.getString())) {
			request.setProtocolVersion(ProtocolVersion.HTTP09);
		} else if (protocol.isEmpty()) {
			request.setProtocolVersion(ProtocolVersion.EMPTY);
		} else {
			// The protocol version is not a recognized one.
			request.setProtocolVersion(ProtocolVersion.UNKNOWN);
		}

		// if this property is specified, than it will be inserted 'Connection'
		// header on request header table
		final Boolean keepAlive = poolManager.getConnectionDescriptor().getKeepAlive();
		if (keepAlive != null) {
			final Set<String> connectionHeaders = request.getConnectionHeaders();
			if (keepAlive) {
				connectionHeaders.remove("close");
				connectionHeaders.add("keep-alive");
			} else {
				connectionHeaders.remove("keep-alive");
				connectionHeaders.add("close");
			}
		}
	}

	/**
	 * Checks if the POST form body length (content length) is acceptable.
	 */
	final void checkPostFormBodyLength() throws RequestBodyTooLargeException {
		// Only POST, compared case-insensitively, with a form-urlencoded content type, matched as
		// a case-sensitive prefix, is checked.
		final String method = request.getMethod();
		if (method == null || !"POST".equalsIgnoreCase(method)) {
			return;
		}

		final String contentType = request.getContentType();
		if (contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
			return;
		}

		final long contentLength = request.getContentLengthLong();
		// Form bodies longer than an int can index are rejected; for example, a Content-Length of
		// 3000000000 exceeds 2147483647 and throws.
		if (contentLength > Integer.MAX_VALUE) {
			throw new RequestBodyTooLargeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3328));
		}
	}

	/**
	 * The output stream is built first because both the request and the response wrap it. The
	 * previous socket is copied only on keep-alive. Request, response and stream are then linked
	 * to each other, and the fields are replaced last, so this.request still points to the
	 * previous request during the copy.
	 */
	protected void initializeRequestAndResponse(final boolean keepAlive, final Socket socket) throws IOException {
		final WebServerOutputStream servletOutputStream = createOutputStream(socket.getOutputStream(), poolManager.getOutputBufferSize());
		servletOutputStream.setRequestProcessor(this);

		// ServletInputStream will be created in request by itself.
		final HttpServletRequestImpl newRequest = createRequest(poolManager, getRequestHeader(socket), servletOutputStream);

		// reuse the socket of the previous request on a keep-alive connection
		HttpServletRequestImpl prevRequest = this.request;
		if (prevRequest != null && keepAlive) {
			newRequest.copySocket(prevRequest);
		}

		HttpServletResponseImpl newResponse = createResponse(webContainerMngr, servletOutputStream);
		newRequest.setResponse(newResponse);
		newResponse.setRequest(newRequest);
		servletOutputStream.setRequestAndResponse(newRequest, newResponse);
		
		// for making thread dumps contain current request information
		thread.setCurrentRequest(newRequest);
		webThreadStatistic.initializeProcessingTime();

		this.request = newRequest;
		this.response = newResponse;
	}
	
	private RequestHeader getRequestHeader(Socket socket) throws IOException {
		// A header that the socket already carries is reused; otherwise an empty RequestHeader is
		// created.
		if (socket instanceof RequestHeaderSocket) {
			RequestHeaderSocket requestHeaderSocket = (RequestHeaderSocket) socket;
			RequestHeader requestHeader = requestHeaderSocket.getRequestHeader();
			if (requestHeader != null)
				return requestHeader;
		}
		return new RequestHeader();
	}

	protected abstract HttpServletRequestImpl createRequest(ThreadPoolManager pool, RequestHeader requestHeader, WebServerOutputStream output);

	protected abstract HttpServletResponseImpl createResponse(WebContainerManager webContainerMan, WebServerOutputStream output);

	protected abstract WebServerOutputStream createOutputStream(OutputStream outstream, int bufferSize);

	/**
	 * Rolls back any transaction left bound to the thread and logs any failure. The next timeout
	 * is reset in every case.
	 */
	private static void doTransactionRollback() {
		try {
			Transaction tx = TxHelper.getTransactionManager().getTransaction();
			if (tx != null) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3961_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3961_LEVEL, JeusMessage_WebContainer2._3961, Thread.currentThread().getName());
				}
				tx.rollback();
			}
		} catch (Throwable th) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3960_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3960_LEVEL, JeusMessage_WebContainer2._3960, Thread.currentThread().getName(), th);
			}
		} finally {
			ThreadContexts.initNextTimeout();
		}
	}

	/**
	 * Static so it can be called outside run(). The context switch is popped only when requested.
	 * The two security clears each catch and log their own failures, so one failing does not skip
	 * the other.
	 */
	public static void cleanupThread(final boolean popExecutionContext) {
		if (popExecutionContext) {
			WebAppContextSwitch.postContextSwitch();
		}		
		doTransactionRollback();
		ResourceLeakManager.postInvoke();

		// clear Subject on a thread to avoid the privileges associated with the
		// subject
		WorkAreaServiceHelper.clearUserWorkArea();

		try {
			SecurityCommonService.clearSubjectStack();
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_WebContainer4._4016_LEVEL)) {
				logger.log(JeusMessage_WebContainer4._4016_LEVEL, JeusMessage_WebContainer4._4016, Thread.currentThread().getName(), t);
			}
		}
		
		try {
			ServletSecurity.clearServletSecurityContext();
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_WebContainer4._4017_LEVEL)) {
				logger.log(JeusMessage_WebContainer4._4017_LEVEL, JeusMessage_WebContainer4._4017, Thread.currentThread().getName(), t);
			}
		}
	}

	protected final RequestCleanupResult cleanupRequest() {
		return cleanupRequest(webThreadStatistic, request, response,
				/* requestPrepared: */requestSuccessfullyRead,
				/* socketReused: */keepAlive,
				executionCompleted, collectStatistics);
	}

	/**
	 * postProcess failures are logged and ignored. The response is finished only when the request
	 * was read or an error was already sent. If finish returns false, the result is
	 * OKAY_BUT_DO_NOT_HANDLE_CONNECTION. Then the context read lock is released, statistics are
	 * updated and both objects are cleared.
	 */
	public static RequestCleanupResult cleanupRequest(WebThreadStatistic threadStatistic, HttpServletRequestImpl request,
								HttpServletResponseImpl response, boolean requestPrepared, boolean socketReused,
								boolean executionCompleted, boolean collectStatistics) {
		RequestCleanupResult status = RequestCleanupResult.OKAY;

		try {
			// Do something after upper application finish
			request.postProcess();
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_WebContainer4._4008_LEVEL)) {
				logger.log(JeusMessage_WebContainer4._4008_LEVEL, JeusMessage_WebContainer4._4008, threadStatistic.getThreadName(), t);
			}
		}

		boolean isProcessingTimeCalculated = false;
		final Context context = request.getContext();
		final ExecutionWrapper executionWrapper = request.getExecutionWrapper();
		// For example, a read that failed without an error response skips finishing, access
		// logging and upgrade entirely.
		if (requestPrepared || response.errorSent()) {
			boolean requestFinished = false;
			final AccessLogger accessLogger = request.getAccessLogger();

			try {
				// before finish, inform the request to do something
				// such as close() method in ServletInputStream.
				request.finish();
				requestFinished = true;

				// on the other hand, before finish again, inform the response to
				// do something...
				response.beforeFinish();

				// finish writing response
				final boolean finished = response.finish();
				if (!finished) {
					status = RequestCleanupResult.OKAY_BUT_DO_NOT_HANDLE_CONNECTION;
				}

				long lastCompletionTime, processingTime;

				if (collectStatistics) {
					lastCompletionTime = threadStatistic.updateProcessingTime();
					processingTime = threadStatistic.getProcessingTime();
					isProcessingTimeCalculated = true;
				} else {
					processingTime = 0L;
					lastCompletionTime = 0L;
				}

				// request access log
				if (accessLogger != null && accessLogger.isLoggable(Level.INFO)) {
					accessLogger.log(request, response, processingTime, lastCompletionTime);
				}

				// once if this is protocol change, it will do a protocol change
				// operation.
				if (request.isUpgradeRequested()) {
					// Invalidate thread local object for subsequent connection-upgrade requests over keep-alive connection.
					WebServerOutputStream.REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL.set(null);
					request.performUpgrade();
				}

				// finally after finish writing response, inform the response
				// to do finish() tasks.
				response.afterFinish();
				
				if (logger.isLoggable(JeusMessage_WebContainer4._4005_LEVEL)) {
					logger.log(JeusMessage_WebContainer4._4005_LEVEL, JeusMessage_WebContainer4._4005, threadStatistic.getThreadName(), response.getResponseInfo());
				}
			} catch (IOException ioe) {
				// The output stream is cleaned up only if the failure came before request.finish()
				// completed; after that point it is left alone.
				if (!requestFinished) {
					response.cleanUpOutputStream(true);
				}
				status = new RequestCleanupResult(RequestCleanupResultValues.IO_EXCEPTION, ioe);
			} catch (Throwable th) {
				if (!requestFinished) {
					response.cleanUpOutputStream(true);
				}
				// Drops the thread-local reusable response objects after a non-I/O failure.
				WebServerOutputStream.REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL.set(null);

				status = new RequestCleanupResult(RequestCleanupResultValues.SYSTEM_ERROR, th);
			}
		}

		// If ServletContext has registered to the request, then unregister this
		// request from the ServletContext. This means that write lock can be
		// acquired from on check-on-demand operation.
		if (context != null && request.hasServletContextReadLock()) {
			if (request.hasRetiringStateCheckerAccess()) {
				context.getWebModuleDeployer().decrementRetiringStateCheckerAccessCount();
			}
			context.decrementAccessCount();
		}

		// run the delayed NIO event processors of an upgraded request
		if (request.isUpgraded()) {
			request.executeDelayedNIOEventProcessors();
		}

		//// statistic ////
		if (collectStatistics) {

			// check again, because it could be not calculated before entering
			// cleanupRequest() method (such as the case the status of
			// requestPrepared is false)
			if (!request.isClientJustClosed()) {
				if (!isProcessingTimeCalculated) {
					threadStatistic.updateProcessingTime();
				}
				boolean isSetSuccessfulThreadStat = false;
				final long processingTime = threadStatistic.getProcessingTime();

				if (context != null) {
					if (executionCompleted) {
						if (executionWrapper != null) {
							executionWrapper.updateSuccessfulRequestStatistic(processingTime);
						}
						context.updateSuccessfulRequestStatistic(processingTime);
						threadStatistic.updateCountersForSuccessfulRequest(processingTime);
						isSetSuccessfulThreadStat = true;
					} else {
						if (executionWrapper != null)
							executionWrapper.updateUnsuccessfulRequestStatistic();

						context.updateUnsuccessfulRequestStatistic();
					}
				}

				if (!isSetSuccessfulThreadStat) {
					threadStatistic.updateCountersForUnsuccessfulRequest(processingTime);
				}
			}
		}

		// Always runs last; socketReused tells the response whether the connection stays open.
		request.clearing();
		response.clearing(socketReused);
		return status;
	}
	
	@Override
	public void threadExitCallback() {
		// do nothing by default.
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * Returns if read request phase is successfully completed or not.
	 * 
	 * @return true if the request was read successfully
	 */
	@Override
	public boolean isRequestSuccessfullyRead() {
		return requestSuccessfullyRead;
	}

	@Override
	public boolean isReconnecting() {
		return reconnecting;
	}
	
	@Override
	public boolean isAsyncProcessingStarted() {
		return asyncProcessingStarted;
	}

	@Override
	public String getAddress() {
		return null;
	}
	
	/**
	 * Runs only for CDI applications. The conversation, session and request contexts are handled
	 * in that order, and each active one is deactivated and dissociated. A RuntimeException is
	 * logged at INFO without stopping the others, and each activator's cleanup runs in its finally
	 * block.
	 */
	private void cleanupContextForAsynchronousProcessing() {
		if (request.getContext()==null)
			return;
		if (!request.getContext().getWebModuleDeployer().isCDIApplication())
			return;
		
		final BeanManager beanManager = request.getContext().getWebModuleDeployer().getCDIBeanManager();
		if(ContextUtil.isConversationScopeActive(beanManager)) {
			HttpConversationContextActivator httpConversationContextActivator = null;
			try {
				httpConversationContextActivator = new HttpConversationContextActivator(beanManager, request);
								
				httpConversationContextActivator.deactivateContext();
				httpConversationContextActivator.dissociateContext();
			} catch (RuntimeException e) {
				if(logger.isLoggable(Level.INFO)) {
					logger.log("An exception has occured while deactivating a http conversation context.", e);
				}
			} finally {
				if(httpConversationContextActivator != null) {
					httpConversationContextActivator.cleanup();
				}
			}
		}
		
		if(ContextUtil.isSessionScopeActive(beanManager)) {
			HttpSessionContextActivator httpSessionContextActivator = null;
			try {
				httpSessionContextActivator = new HttpSessionContextActivator(beanManager, request);
				
				httpSessionContextActivator.deactivateContext();
				httpSessionContextActivator.dissociateContext();
			} catch (RuntimeException e) {
				if(logger.isLoggable(Level.INFO)) {
					logger.log("An exception has occured while deactivating a http session context.", e);
				}
			} finally {
				if(httpSessionContextActivator != null) {
					httpSessionContextActivator.cleanup();
				}
			}
		}
		
		if(ContextUtil.isRequestScopeActive(beanManager)) {
			HttpRequestContextActivator httpRequestContextActivator = null;
			try {
				httpRequestContextActivator = new HttpRequestContextActivator(beanManager, request);
				
				httpRequestContextActivator.deactivateContext();
				httpRequestContextActivator.dissociateContext();
			} catch (RuntimeException e) {
				if(logger.isLoggable(Level.INFO)) {
					logger.log("An exception has occured while deactivating a http request context.", e);
				}
			} finally {
				if(httpRequestContextActivator != null) {
					httpRequestContextActivator.cleanup();
				}
			}
		}		
	}
}
