/*
 * Runs one request read from a client connection through the web container and decides whether
 * that connection stays open afterwards. execute either queues the task on its pipeline or runs it
 * on the current thread. In that case run calls doTask, which builds a fresh request, response and
 * output stream and takes the starting keep-alive value from the connector. doTask then drives
 * startProcess (read, client-count check, preparation, access filter, wrapper lookup, service),
 * cleans up in stopProcess and closes the connection unless keep-alive survived. The TaskContext
 * given through setTaskContext supplies the stream handler and raw message, while subclasses
 * supply the concrete request, response, output stream and parsing.
 */
package jeus.servlet.connector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.security.auth.message.AuthException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import jeus.io.impl.StreamHandlerImpl;
import jeus.servlet.async.AbstractAsyncServlet;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connector.pipeline.Pipeline;
import jeus.servlet.connector.protocol.tmax.TMAXServletRequestImpl;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.GeneralRequestProcessor;
import jeus.servlet.engine.HttpRequestHeader;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.RequestCleanupResult;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebThreadStatistic;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.jsp.JspServletWrapper;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.NotAllowedAddressException;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;

/**
 * The ProcessorTask class represents a task that processes a request read
 * from a connection.
 *
 *
 */
@Deprecated
public abstract class ProcessorTask extends RequestProcessor implements Task {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connector");
	protected WebConnector connector;
	/**
	 * When set, execute enqueues this task on the pipeline instead of running it.
	 */
	private Pipeline pipeline;
	/**
	 * Time the task was queued; execute turns it into a queue-wait statistic only when it is
	 * non-zero and execute is later called with no pipeline set.
	 */
	private long pipelineStartTime;
	/**
	 * Set by startProcess to true only when the resolved servlet is an AbstractAsyncServlet;
	 * doTask then skips cleanup and closing while the request still holds an async context.
	 */
	@Deprecated protected boolean async;

	protected ExecutionWrapper wrapper;
	/**
	 * Recreated by every initialize; startProcess gives up with false if it is null.
	 */
	private NIOWebServerOutputStream outputStream;
	private TaskContext taskContext;
	/**
	 * Changed only together with the response's keep-alive flag, but isKeepAlive reads this field
	 * alone.
	 */
	private boolean inKeepAliveProcess;
	/**
	 * Read once from the pool manager and passed to createOutputStream on every initialize.
	 */
	private final int outputBufferSize;

	/**
	 * The Constructor of ProcessorTask class
	 *
	 * @param manager
	 *            the object of WebThreadPoolManager
	 */
	public ProcessorTask(WebThreadPoolManager manager) {
		super(manager);
		this.outputBufferSize = poolManager.getOutputBufferSize();
	}

	/**
	 * Processes the request of the current task context and closes the
	 * connection unless it is kept alive.
	 */
	public void doTask() throws IOException {
		// Must run before the keep-alive calls below, because they write to the response that
		// initialize creates.
		initialize();

		if (connector.isPersistentConnection() == false) {
			unsetKeepAlive();
		} else {
			setKeepAlive();
		}

		try {
			// A false result means the connection is unusable; true is also returned for many
			// errors already answered through sendError.
			if (startProcess() == false) {
				unsetKeepAlive();
			}
		} catch (Throwable t) {
			// Anything escaping startProcess closes the connection; the log carries the thread
			// name and the processor state reached.
			unsetKeepAlive();
			if (logger.isLoggable(JeusMessage_WebContainer10._10118_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10118_LEVEL, JeusMessage_WebContainer10._10118,
					new Object[] { webThreadStatistic.getThreadName(), String.valueOf(webThreadStatistic.getRequestProcessorState()) }, t);
			}
		} finally {
			// Runs before the keep-alive decision on every path, whether or not processing failed.
			cleanupThread(true);
			
			// For a synchronous request, or an async one with no async context on the request,
			// cleanup and closing happen here; otherwise the connection is left as it is.
			if (!async || !request.checkAsyncContext()) {
				
				// stopProcess returns false when request cleanup hit an IO or system error.
				if (stopProcess() == false) {
					unsetKeepAlive();
				}
				
				if (!this.isKeepAlive()) {
					finishConnection(null);
				}
			}
			// Inside finally, so the task goes back to the connector on every path, async
			// included.
			connector.returnTask(this);
		}
	}

	/**
	 * Process the http request to the web container.
	 *
	 * @return false if the connection should not be kept alive
	 */
	private boolean startProcess() {
		// Stays IDLE until the read below begins, so a failure before it shows as idle in
		// statistics.
		webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.IDLE);
		
		StreamHandlerImpl streamHandler = getStreamHandlerImpl();
		// Without both a stream handler and an output stream nothing can be read or written, so
		// the connection is dropped.
		if (streamHandler == null || outputStream == null) {
			if (logger.isLoggable(JeusMessage_WebContainer10._10105_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10105_LEVEL,
						JeusMessage_WebContainer10._10105,
						new Object[] { webThreadStatistic.getThreadName(), streamHandler, outputStream });
			}
			return false;
		}
		
		// initialize cleared the handler, so the stream is bound to the current connection only
		// here.
		outputStream.setStreamHandler(streamHandler);
		
		Socket socket = streamHandler.getSocket();
		if (socket == null) {
			if (logger.isLoggable(JeusMessage_WebContainer10._10403_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10403_LEVEL,
						JeusMessage_WebContainer10._10403);
			}
			return false;
		}
			try {
				// A socket failure while copying socket details to request and response closes the
				// connection.
				request.setSocketInfo(streamHandler.getSocket());	
				request.setSocket(streamHandler.getSocket());
				response.setSocket(streamHandler.getSocket());
			} catch (IOException e) {
				if (logger.isLoggable(JeusMessage_WebContainer10._10404_LEVEL)) {
					logger.log(JeusMessage_WebContainer10._10404_LEVEL, JeusMessage_WebContainer10._10404, e);
				}
				return false;
			}

		setSSLAttribute();

		// The same start timestamp is copied to the request so both record identical times.
		webThreadStatistic.initializeProcessingTime();
		webThreadStatistic.setStartTime(System.currentTimeMillis());
		request.setStartTime(webThreadStatistic.getStartTime());

		try {
			webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.READ);
			// The raw task message is parsed by the subclass; a FileNotFoundException gets an
			// error response and keeps the connection, while other IO errors and interruption
			// close it without a response.
			readRequest(getTaskMessage());
		} catch(FileNotFoundException fne) {
			sendError(fne, null);
			return true;
		} catch (IOException e) {
			if(logger.isLoggable(JeusMessage_WebContainer10._10404_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10404_LEVEL, JeusMessage_WebContainer10._10404, e);
			}
			return false;
		} catch(InterruptedException e) {
			if (logger.isLoggable(JeusMessage_WebContainer10._10405_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10405_LEVEL, JeusMessage_WebContainer10._10405, e);
			}
			return false;
		}

		webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.PREPARE);

		try {
			// Rejection by the client-count limit is answered and the connection is closed.
			webContainerMngr.checkAllowedClientCounts(request);
		} catch (NotAllowedAddressException e) {
			sendError(e, null);
			unsetKeepAlive();
			return false;
		}

		try {
			// Any failure while preparing the request is answered and closes the connection.
			prepareRequest();
		} catch (Throwable t) {
			sendError(t, null);
			unsetKeepAlive();
			return false;
		}

		// Marked only after read and preparation succeed, so an access-control rejection below
		// still counts as a read request.
		requestSuccessfullyRead = true;
		// filterSocket checks the remote address; a rejection logs the host address, sends an
		// error and closes.
		if (enableAccessControl) {
			try {
				filterSocket(socket);
			} catch (NotAllowedAddressException naae) {
				if (logger.isLoggable(JeusMessage_WebContainer10._10106_LEVEL)) {
					logger.log(JeusMessage_WebContainer10._10106_LEVEL,
							JeusMessage_WebContainer10._10106,
							new String[] {
							webThreadStatistic.getThreadName(),
							socket.getInetAddress().getHostAddress()});
				}
				sendError(naae, null);
				return false;
			}
		}//end-if

		ExecutionWrapper wrapper = null;
		try {
			// A failed lookup is answered but the connection stays open.
			wrapper = findExecutionWrapper(request);
		} catch (Throwable t) {
			sendError(t, null);
			return true;
		}

		try {
			// A false result ends processing here with the connection kept; IO, Auth and Servlet
			// exceptions are answered and close it.
			if (!prepareExecutionWrapper(wrapper)) {
				return true;
			}
		} catch (IOException e) {
			sendError(e, "IOException occurred");
			return false;

		} catch (AuthException e) {
			sendError(e, "AuthException occurred");
			return false;

		} catch (ServletException e) {
			sendError(e, "ServletException occurred");
			return false;
		}

		// Example: a JspServletWrapper, or any wrapper that is not a ServletWrapper, gives async
		// false without looking at the servlet.
		if(!(wrapper instanceof ServletWrapper) || (wrapper instanceof JspServletWrapper)) {
			async = false;
		} else {
			Servlet servlet = null;
			try {
				// If the servlet cannot be obtained it stays null, the instanceof test fails and
				// async becomes false.
				servlet = ((ServletWrapper)wrapper).getReloader().getServlet();
			} catch (ServletException se) {
				se.printStackTrace();
			}

			if(!(servlet instanceof AbstractAsyncServlet)) {
				async = false;
			} else {
				async = true;
				try {
					// Only TMAX requests get async handling with the stream handler; a failure
					// there is logged and returns true without servicing.
					if(request instanceof TMAXServletRequestImpl) {
						((TMAXServletRequestImpl) request).processAsyncRequest(streamHandler);
					}
				} catch (Throwable t) {
					if (logger.isLoggable(JeusMessage_WebContainer10._10417_LEVEL)) {
						logger.log(JeusMessage_WebContainer10._10417_LEVEL,
								JeusMessage_WebContainer10._10417, t);
					}
					return true;
				}
			}
		}


		if(logger.isLoggable(JeusMessage_WebContainer10._10401_LEVEL)) {
			logger.log(JeusMessage_WebContainer10._10401_LEVEL, JeusMessage_WebContainer10._10401, request.getRequestInfo());
		}

		try {
			// Data source connections are prepared before service; a failure is answered with a
			// localized message and keeps the connection.
			prepareDataSourceConnections();
		} catch (Throwable t) {
			String msg = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer10._10117, webThreadStatistic.getThreadName());
			if(logger.isLoggable(JeusMessage_WebContainer10._10400_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10400_LEVEL, msg, t);
			}
			sendError(t, msg);
			return true;
		}

		try {
			webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.SERVICE);
			// ServletException and IOException from service are answered and keep the connection;
			// other throwables reach doTask's catch, which closes it.
			wrapper.execute(request, response);
		}
		catch (ServletException se) {
			String msg = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer10._10107, webThreadStatistic.getThreadName());
			if(logger.isLoggable(JeusMessage_WebContainer10._10400_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10400_LEVEL, msg, se);
			}
			sendError(se, msg);
			return true;
		} catch (IOException ie) {
			String msg = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer10._10107, webThreadStatistic.getThreadName());
			if(logger.isLoggable(JeusMessage_WebContainer10._10400_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10400_LEVEL, msg, ie);
			}
			sendError(ie, msg);
			return true;
		}

		// Set only when execute returned normally.
		executionCompleted = true;

		return true;
	}

	/**
	 * Clean up after processing a request. Log information about the request
	 */
	protected boolean stopProcess() {
		// Stays true unless cleanup reports IO_EXCEPTION or SYSTEM_ERROR, which also logs the
		// cleanup error.
		boolean keepAlive = true;
		
		webThreadStatistic.setRequestProcessorState(GeneralRequestProcessor.RequestProcessorState.CLEANUP);
		RequestCleanupResult cleanupStatus = cleanupRequest();
		switch(cleanupStatus.getValue()) {
		case IO_EXCEPTION: case SYSTEM_ERROR :
			keepAlive = false;
			if (logger.isLoggable(JeusMessage_WebContainer2._3323_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3323_LEVEL,
						JeusMessage_WebContainer2._3323,
						webThreadStatistic.getThreadName(), cleanupStatus.getError());
			}
			break;
		default:
			break;
		}
		return keepAlive;
	}

	/**
	 * Close long connection
	 */
	public void finishConnection(Throwable tt) {
		// The close cause wraps tt, which may be null; the close is logged even when no handler
		// exists.
		StreamHandlerImpl streamHandler = getStreamHandlerImpl();
		if (streamHandler != null) {
			streamHandler.close(new ActiveConnectionClosedException(
					"connection closed by container", tt));
		}

		if(logger.isLoggable(JeusMessage_WebContainer10._10102_LEVEL)) {
			logger.log(JeusMessage_WebContainer10._10102_LEVEL, JeusMessage_WebContainer10._10102, streamHandler != null ? streamHandler.toString() : "null");
		}
	}
	
	/**
	 * Must be set before doTask; without it the stream handler is null and startProcess returns
	 * false.
	 */
	public void setTaskContext(TaskContext taskContext) {
		this.taskContext = taskContext;
	}
	
	protected StreamHandlerImpl getStreamHandlerImpl() {
		return taskContext != null ? taskContext.getStreamHandlerImpl() : null;
	}
	
	/**
	 * Passed unchanged to readRequest as the data to parse.
	 */
	public Object getTaskMessage() {
		return taskContext != null ? taskContext.getMessage() : null;
	}

    public HttpServletRequestImpl getRequest() {
        return request;
    }

    public HttpServletResponseImpl getResponse() {
        return response;
    }

	/**
	 * Make flags to be false in inKeepAliveProcess-keepAliveAllowed
	 * relationship
	 */
	protected void unsetKeepAlive() {
		// Both flags are cleared together; requires a response, so only valid after initialize.
		inKeepAliveProcess = false;
		response.unsetKeepAlive();
	}

	/**
	 * Set flags keepAliveAllowed, inKeepAliveProcess to be true for processing
	 * long connection
	 */
	protected void setKeepAlive() {
		inKeepAliveProcess = true;
		response.setKeepAlive();
	}

	/**
	 * Determines whether the web container should maintain its connection
	 * to the client or not.
	 *
	 * @return true if the connection should be maintained; false otherwise
	 */
	private boolean isKeepAlive() {
		return inKeepAliveProcess;
	}

	/**
	 * Returns the statistic of the thread processing this task.
	 *
	 * @return the WebThreadStatistic object
	 */
	public WebThreadStatistic getRequestStatistic()  {
		return webThreadStatistic;
	}

	/**
	 * Each call replaces request, response and output stream, links them to each other in both
	 * directions, and clears the stream handler so a previous connection's handler is not reused
	 * before startProcess binds the current one.
	 */
	protected void initialize() {
		request = createRequest(webContainerMngr);
		outputStream = createOutputStream(outputBufferSize);
		response = createResponse(webContainerMngr, outputStream);
		request.setResponse(response);
		response.setRequest(request);
		outputStream.setRequestAndResponse(request, response);
		
		outputStream.setStreamHandler(null);
	}

	/**
	 * Throwing IOException or InterruptedException closes the connection; FileNotFoundException
	 * yields an error response with keep-alive.
	 */
	protected abstract void readRequest(Object requestData) throws IOException, InterruptedException;
	protected abstract HttpServletRequestImpl createRequest(
			WebContainerManager wMngr);
	protected abstract HttpServletResponseImpl createResponse(
			WebContainerManager wMngr, NIOWebServerOutputStream outStream);
	protected abstract NIOWebServerOutputStream createOutputStream(int bufferSize);

	//implements Task
	public void setConnector(WebConnector connector) {
		this.connector = connector;
	}

	public WebConnector getConnector() {
		return connector;
	}

	public void setPipeline(Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	public Pipeline getPipeline() {
		return pipeline;
	}

	/**
	 * With a pipeline the task is timed and queued; without one, queue wait is recorded if a start
	 * time and pipeline statistic exist, then the task runs on the calling thread.
	 */
	public void execute() {
		if (pipeline != null) {
			pipelineStartTime =	System.currentTimeMillis();
			pipeline.addTask(this);
		} else {
			if (connector != null
					&& connector.getProcessorPipeline() != null
					&& connector.getProcessorPipeline().getPipelineStatistic() != null
					&& pipelineStartTime != 0) {
				connector.getProcessorPipeline().getPipelineStatistic()
					.gatherQueueWaitTime(System.currentTimeMillis() - pipelineStartTime);
			}
			run();
		}
	}

	/**
	 * Runnable.run cannot throw checked exceptions, so an IOException from doTask is rethrown
	 * wrapped in a RuntimeException.
	 */
	public void run() {
		setThreadInformation();
		try {
			doTask();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	//implements Task
	public void cancelTask(Throwable t, String message) {
		// The error is answered before the connection is closed with t as the cause.
		sendError(t, message);
		finishConnection(t);
	}

	/**
	 * These inherited hooks return true or null; initialize uses this class's own abstract
	 * factories instead.
	 */
	@Override
	protected boolean prepareProcessing() throws IOException { return true; }
	@Override
	protected HttpServletRequestImpl createRequest(ThreadPoolManager manager, HttpRequestHeader header, WebServerOutputStream outputStream) { return null; }
	@Override
	protected HttpServletResponseImpl createResponse(WebContainerManager manager, WebServerOutputStream outputStream) { return null; }
	@Override
	protected WebServerOutputStream createOutputStream(OutputStream out, int bufferSize) { return null; }

	/**
	 * Performs no processing and always returns null.
	 */
	public Object call() throws Exception { return null; }

	@Override
	public void terminate() {}

}
