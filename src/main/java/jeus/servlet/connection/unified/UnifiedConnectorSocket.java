/*
 * Socket view that a unified connector hands to request processing, built from an accepted
 * UnifiedTransportSocket. Reads go through the buffered stream given at construction. Once
 * setUnifiedConnectorStreamHandler runs, writes go through an EmulatedBlockingOutputStream over
 * the connector-level handler. An atomic response state coordinates the worker finishing a
 * response with receiveContent when new data arrives. From BEFORE_RESPONSE_FINISHED, either
 * compareAndSetScheduleSocketState or compareAndSetCloseSocketState claims the state, or
 * checkIfCloseSocketOrScheduleSocketByWorker moves it to CALLING_AFTER_RESPONSE_FINISH, and the
 * first compareAndSet wins.
 */
package jeus.servlet.connection.unified;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import jeus.io.handler.StreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.StreamHandlerSocket;
import jeus.servlet.engine.io.EmulatedBlockingOutputStream;
import jeus.transport.unification.UnifiedTransportSocket;
import jeus.util.logging.JeusLogger;

public class UnifiedConnectorSocket extends UnifiedTransportSocket implements StreamHandlerSocket {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

	// connection reuse response state for NIO
	private static final int INITIALIZED = 0;	// initial state
	private static final int BEFORE_RESPONSE_FINISHED = 1;	// before finishing response sending
	private static final int CALLING_AFTER_RESPONSE_FINISH = 2;	// the worker is finishing the response
	private static final int AFTER_RESPONSE_FINISHED = 3;	// after finishing response sending
	/** the socket is to be closed */
	public static final int CLOSE_SOCKET = 4;
	/** the socket is to be scheduled again */
	public static final int SCHEDULE_SOCKET = 5;

	/**
	 * This is null until setUnifiedConnectorStreamHandler runs. close() calls close on it, so
	 * closing earlier throws NullPointerException.
	 */
	private StreamHandler unifiedConnectorStreamHandler;	// for blocking mode emulation
	private final UnifiedTransportSocket transportSocket;
	private final UnifiedConnector unifiedConnector;
	private InputStream unifiedInputStream;
	private OutputStream unifiedOutputStream;
	/**
	 * UnifiedConnectorContentReader sets this flag and UnifiedConnector.receiveContent reads it.
	 * It is a plain field, unlike the two atomics below.
	 */
	private boolean needStreamHandlerExchange;
	private final AtomicBoolean usingByWorkerThread = new AtomicBoolean();
	/**
	 * A new AtomicInteger starts at 0, which is INITIALIZED.
	 */
	private final AtomicInteger responseFinishedState = new AtomicInteger();
	private File bodySavingDirectory;

	public UnifiedConnectorSocket(UnifiedTransportSocket transportSocket, UnifiedConnector unifiedConnector, InputStream inputStream) throws IOException {
		// The superclass gets the transport socket's own socket, channel and stream handler.
		super(transportSocket.getSocket(), transportSocket.getJeusSocketChannel(), transportSocket.getStreamHandler());

		this.transportSocket = transportSocket;
		this.unifiedConnector = unifiedConnector;
		unifiedInputStream = inputStream;

		// If getOutputStream throws, unifiedOutputStream stays null until
		// setUnifiedConnectorStreamHandler replaces it.
		try {
			unifiedOutputStream = transportSocket.getOutputStream();
		} catch (IOException ignored) {
		}
	}

	@Override
	public StreamHandler getMainStreamHandler() {
		return unifiedConnectorStreamHandler;
	}

	/**
	 * Sets the connector-level stream handler and wraps it in an emulated blocking output stream.
	 */
	public void setUnifiedConnectorStreamHandler(StreamHandler unifiedConnectorStreamHandler) {
		this.unifiedConnectorStreamHandler = unifiedConnectorStreamHandler;
		// This replaces the transport socket's output stream, so every later write goes through
		// the connector-level handler.
		unifiedOutputStream = new EmulatedBlockingOutputStream(unifiedConnectorStreamHandler);
	}

	public void setBodySavingDirectory(File bodySavingDirectory) {
		this.bodySavingDirectory = bodySavingDirectory;
	}

	public File getBodySavingDirectory() {
		return bodySavingDirectory;
	}

	public UnifiedTransportSocket getTransportSocket() {
		return transportSocket;
	}

	@Override
	public SocketChannel getChannel() {
		return transportSocket.getChannel();
	}

	@Override
	public InputStream getInputStream() {
		return unifiedInputStream;
	}

	public void setInputStream(InputStream inputStream) {
		unifiedInputStream = inputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return unifiedOutputStream;
	}

	/**
	 * The system property is read once, when the class is loaded.
	 */
	private static final boolean leaveCloseTrace = Boolean.getBoolean("jeus.servlet.connection.leaveCloseTrace");
	/**
	 * Closes the transport socket, the input stream and the connector-level stream handler.
	 */
	@Override
	public void close() throws IOException {
		// When the property is set, every close logs at SEVERE with a call trace of the caller.
		if (leaveCloseTrace) {
			logger.log(Level.SEVERE, toString(), new ApplicationCallTrace());
		}

		// The finally block closes the input stream and the handler even if super.close throws. An
		// IOException from the input stream is swallowed so the handler still gets closed.
		try {
			super.close();
		} finally {
			try {
				getInputStream().close();
			} catch (IOException ignored) { }
			unifiedConnectorStreamHandler.close(null);
		}
	}

	@Override
	public void deregisterBlockingModeEmulationStreamHandler() {
		// This unregisters the transport socket's handler, not the connector-level one kept in
		// this class.
		transportSocket.getStreamHandler().unregister();
	}

	@Override
	public boolean isAvailable() throws IOException {
		// The result is true only when available() reports at least one byte; a count of 0 gives
		// false.
		return unifiedInputStream.available() > 0;
	}

	public UnifiedConnector getUnifiedConnector() {
		return unifiedConnector;
	}

	@Override
	public void setNeedStreamHandlerExchange(boolean b) {
		needStreamHandlerExchange = b;
	}

	@Override
	public boolean isNeedStreamHandlerExchange() {
		return needStreamHandlerExchange;
	}

	public boolean isUsingByWorkerThread() {
		return usingByWorkerThread.get();
	}

	public void setUsingByWorkerThread(boolean b) {
		usingByWorkerThread.set(b);
	}

	public boolean compareAndSetUsingByWorkerThread(boolean expect, boolean update) {
		return usingByWorkerThread.compareAndSet(expect, update);
	}

	public void setBeforeResponseFinished() {
		// A plain set overwrites any state, including CLOSE_SOCKET or SCHEDULE_SOCKET.
		responseFinishedState.set(BEFORE_RESPONSE_FINISHED);
	}

	public void setAfterResponseFinished() {
		// The state moves only from CALLING_AFTER_RESPONSE_FINISH. In any other state, such as
		// CLOSE_SOCKET or SCHEDULE_SOCKET, this call changes nothing.
		responseFinishedState.compareAndSet(CALLING_AFTER_RESPONSE_FINISH, AFTER_RESPONSE_FINISHED);
	}

	@Override
	public void setInitialized() {
		responseFinishedState.set(INITIALIZED);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("UnifiedConnectorSocket[");
		buf.append(transportSocket);
		buf.append(']');
		return buf.toString();
	}

	/**
	 * Marks the socket to be closed.
	 * @return true if the state changed from BEFORE_RESPONSE_FINISHED to CLOSE_SOCKET
	 */
	public boolean compareAndSetCloseSocketState() {
		// This succeeds for exactly one caller per response. It fails if the worker already
		// claimed state 2 or receiveContent already set state 5.
		return responseFinishedState.compareAndSet(BEFORE_RESPONSE_FINISHED, CLOSE_SOCKET);
	}

	/**
	 * Marks the socket to be scheduled again.
	 * @return true if the state changed from BEFORE_RESPONSE_FINISHED to SCHEDULE_SOCKET
	 */
	public boolean compareAndSetScheduleSocketState() {
		return responseFinishedState.compareAndSet(BEFORE_RESPONSE_FINISHED, SCHEDULE_SOCKET);
	}

	/**
	 * according to socket state, perform different actions
	 * @return CLOSE_SOCKET or SCHEDULE_SOCKET or CALLING_AFTER_RESPONSE_FINISH
	 */
	public int checkIfCloseSocketOrScheduleSocketByWorker() {
		// The loop rereads the state after each failed compareAndSet. For example, from state 1
		// the swap to 2 succeeds and 2 is returned. If receiveContent set 5 first, the next pass
		// returns SCHEDULE_SOCKET. States 0 and 3 also move to 2.
		int state;
		do {
			state = responseFinishedState.get();
			if (state == CLOSE_SOCKET) {
				return CLOSE_SOCKET;
			}
			if (state == SCHEDULE_SOCKET) {
				return SCHEDULE_SOCKET;
			}
		} while (!responseFinishedState.compareAndSet(state, CALLING_AFTER_RESPONSE_FINISH));
		return CALLING_AFTER_RESPONSE_FINISH;
	}
}
