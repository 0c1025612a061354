/*
 * Tracks one HTTP/2 stream: its state, its send and receive flow-control windows, and the buffers
 * that collect its header block and request body. changeState checks each incoming frame against
 * the current state and then moves the state forward. changeStateByEndStream records the server's
 * own end of stream, so that the two directions together close the stream. closeStream removes the
 * stream from the Http2Context and drops its buffers, and it does this only once.
 */
package jeus.servlet.connection.unified.http2;

import java.io.File;
import java.io.IOException;

import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.ProtocolVersion;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.io.ParsedServletInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.message.JeusMessageBundles;

public class Http2Stream {
	private final int streamId;

	private HeadersFrameBufferer headersFrameBufferer;

	private DataFrameBufferer dataFrameBufferer;

	private State state;
	private Http2Priority priority;
	private boolean endHeaders;
	private boolean endStream;

	private File bodySavingDirectory;
	private RequestHeader requestHeader;
	/**
	 * This is the send window. It starts at 0, grows only through updateWindow, and is changed
	 * only under windowLock.
	 */
	private volatile int streamWindow;
	private Object windowLock;

	/**
	 * Holds the bytes received since updateReceiveWindow last returned an increment.
	 */
	private int receiveWindow;
	private int maxReceiveWindow;

	private boolean sendEndStream;
	private boolean closed;

	public Http2Stream(int streamId, File bodySavingDirectory) {
		this.streamId = streamId;

		state = State.IDLE;
		priority = new Http2Priority();
		requestHeader = new RequestHeader();
		requestHeader.getProtocolBytes().setString(ProtocolVersion.HTTP20.getString());
		headersFrameBufferer = new HeadersFrameBufferer();
		this.bodySavingDirectory = bodySavingDirectory;
		maxReceiveWindow = Http2Settings.DEFAULT_INITIAL_WINDOW_SIZE;
		windowLock = new Object();
	}

	public HeadersFrameBufferer getHeadersFrameBufferer() {
		return headersFrameBufferer;
	}

	/**
	 * The bufferer is created on first use and cached for later calls.
	 */
	public DataFrameBufferer getDataFrameBufferer() throws IOException {
		if (dataFrameBufferer != null) {
			return dataFrameBufferer;
		}

		dataFrameBufferer = new DataFrameBufferer(ParsedServletInputStream.MAX_MEMORY_BUFFER_THRESHOLD, this, bodySavingDirectory, true);
		return dataFrameBufferer;
	}

	public int getStreamId() {
		return streamId;
	}

	public void setMaxReceiveWindow(int maxReceiveWindow) {
		this.maxReceiveWindow = maxReceiveWindow;
	}

	public RequestHeader getRequestHeader() {
		return requestHeader;
	}

	public void setRequestHeader(RequestHeader requestHeader) {
		this.requestHeader = requestHeader;
	}

	public long getContentLength() {
		// The request header is null after closeStream clears it, so -1 is returned then.
		if (requestHeader == null) {
			// invalid state
			return -1;
		}

		return requestHeader.getContentLengthLong();
	}

	/**
	 * Accumulates received bytes and returns the window increment to announce
	 * once half of the maximum receive window is consumed, otherwise 0.
	 */
	public int updateReceiveWindow(int window) {
		// For example, with maxReceiveWindow 65535 the threshold is 32767. Receiving 20000 returns
		// 0; 15000 more makes 35000, which is returned, and the counter is reset to 0.
		int windowToSend = 0;
		receiveWindow += window;

		if (receiveWindow >= maxReceiveWindow / 2) {
			windowToSend = receiveWindow;
			receiveWindow = 0;
		}

		return windowToSend;
	}

	/**
	 * Adds a delta, which may be negative, under windowLock. A negative result, including a sum
	 * that wraps past Integer.MAX_VALUE, returns FLOW_CONTROL_ERROR, but the new value is kept.
	 */
	public ErrorCodeAndMessage updateWindow(int window) {
		int currentWindow;
		synchronized (windowLock) {
			streamWindow += window;
			currentWindow = streamWindow;
		}

		if (currentWindow < 0) {
			return new ErrorCodeAndMessage(0, FrameUtil.FLOW_CONTROL_ERROR,
					JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1917, new Object[]{currentWindow, window}));
		}

		return ErrorCodeAndMessage.OK;
	}

	/**
	 * Reads the window without the lock and reserves nothing. It returns the smaller of the
	 * request and the current window.
	 */
	public int tryTakeWindow(int window) {
		int currentWindow = streamWindow;

		if (currentWindow >= window) {
			return window;
		}

		return currentWindow;
	}

	/**
	 * Grants min(window, streamWindow) and subtracts it in the same locked step. For example, a
	 * window of 1000 and a request of 4000 returns 1000 and leaves the window at 0.
	 */
	public int takeWindow(int window) {
		int takenWindow = 0;
		synchronized (windowLock) {
			if (streamWindow >= window) {
				takenWindow = window;
			} else {
				takenWindow = streamWindow;
			}
			streamWindow -= takenWindow;
		}
		return takenWindow;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Http2Priority getPriority() {
		return priority;
	}

	public void endStream(boolean endStream) {
		this.endStream = endStream;
	}

	public boolean isEndStream() {
		return endStream;
	}

	public void endHeaders(boolean endHeaders) {
		this.endHeaders = endHeaders;
	}

	public boolean isEndHeaders() {
		return endHeaders;
	}

	/**
	 * If the client has already half-closed the stream, the server's end closes it now. Otherwise
	 * the flag lets a later client END_STREAM in OPEN go straight to CLOSED_BY_END_STREAM.
	 */
	public void changeStateByEndStream(Http2Context context) {
		if (state == State.HALF_CLOSED_REMOTE) {
			closeStream(context);
		} else {
			sendEndStream = true;
		}
	}

	public Error changeState(Http2Frame frame, Http2Context context) {
		// The first switch rejects frames not allowed in the current state and marks each error as
		// connection-wide or stream-only. OPEN and the other unlisted states accept any frame. The
		// second switch then applies the transitions.
		boolean hasEndStream = FrameUtil.hasEndStream(frame);
		// error codes: 1 = PROTOCOL_ERROR, 5 = STREAM_CLOSED
		switch (state) {
			case IDLE:
				if (!(FrameUtil.isHeaders(frame) || FrameUtil.isPriority(frame))) {
					return new Error(true, 1);
				}
				break;
			case HALF_CLOSED_REMOTE:
				if (!(FrameUtil.isContinuation(frame) || FrameUtil.isPriority(frame) || FrameUtil.isWindow(frame) || FrameUtil.isReset(frame))) {
					return new Error(false, 5);
				}
				break;
			case CLOSED_BY_END_STREAM:
				if (!(FrameUtil.isPriority(frame) || FrameUtil.isWindow(frame) || FrameUtil.isReset(frame))) {
					return new Error(true, 5);
				}
				break;
			case CLOSED_BY_RST_STREAM:
				if (!(FrameUtil.isPriority(frame) || FrameUtil.isWindow(frame) || FrameUtil.isReset(frame))) {
					return new Error(false, 5);
				}
				break;
			default:
				break;
		}

		switch (state) {
			case IDLE:
				// Only HEADERS leaves IDLE; a PRIORITY frame leaves the stream in IDLE.
				if (FrameUtil.isHeaders(frame)) {
					state = State.OPEN;
					context.setOpenedLastStreamId(streamId);
					context.incConcurrentStreamCount();
					if (hasEndStream) {
						state = State.HALF_CLOSED_REMOTE;
					}
				}
				break;
			case OPEN:
				if (hasEndStream) {
					state = State.HALF_CLOSED_REMOTE;
					if (sendEndStream) {
						state = State.CLOSED_BY_END_STREAM;
					}
				}

				// This check comes after the END_STREAM handling, so a reset overrides it.
				if (FrameUtil.isReset(frame)) {
					state = State.CLOSED_BY_RST_STREAM;
				}
				break;
			case HALF_CLOSED_REMOTE:
				if (FrameUtil.isReset(frame)) {
					state = State.CLOSED_BY_RST_STREAM;
				}
				break;
			default:
				break;
		}

		return Error.NO_ERROR;
	}

	/**
	 * The method is synchronized, and the closed flag makes repeated calls do nothing. An
	 * IOException from done() is ignored, so the bufferer reference is still cleared.
	 */
	public synchronized void closeStream(Http2Context context) {
		if (closed) {
			return;
		}

		closed = true;
		context.removeStream(streamId);
		requestHeader = null;
		headersFrameBufferer = null;
		if (dataFrameBufferer != null) {
			try {
				dataFrameBufferer.done();
			} catch (IOException ignore) {
			}
			dataFrameBufferer = null;
		}
	}

	/**
	 * The half-closed states do not count as closed here.
	 */
	public boolean isStateClosed() {
		return state == State.CLOSED_BY_END_STREAM || state == State.CLOSED_BY_RST_STREAM;
	}

	public enum State {
		IDLE, // idle
		OPEN, // open
		RESERVED_LOCAL, // reserved (local)
		HALF_CLOSED_LOCAL, // half-closed (local)
		HALF_CLOSED_REMOTE, // half-closed (remote)
		CLOSED_BY_RST_STREAM, // closed
		CLOSED_BY_END_STREAM // closed
	}

	public static class Error {
		/**
		 * Carries error code 0 with the connection flag set.
		 */
		public static Error NO_ERROR = new Error(true, 0);
		private boolean connectionError;
		private int errorCode;

		public Error(boolean connection, int errorCode) {
			this.connectionError = connection;
			this.errorCode = errorCode;
		}

		public boolean isConnectionError() {
			return connectionError;
		}

		public int errorCode() {
			return errorCode;
		}
	}
}
