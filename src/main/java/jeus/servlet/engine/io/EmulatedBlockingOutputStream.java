package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.handler.WriteResult;

/**
 * Emulates blocking writes on top of a non-blocking NIO stream handler: every write
 * hands the bytes to the stream handler and waits until they are written to the
 * channel, within the socket's timeout. The stream handler can be exchanged while the
 * connection moves between the connector-level handler and the transport socket's
 * handler.
 */
public class EmulatedBlockingOutputStream extends OutputStream {

	/**
	 * Volatile so that a writing thread sees a handler set by changeStreamHandler on another
	 * thread.
	 */
	private volatile NIOStreamHandler streamHandler;

	private volatile boolean isIllegal;

	private volatile boolean closed;

	public EmulatedBlockingOutputStream(StreamHandler streamHandler) {
		assert streamHandler instanceof NIOStreamHandler;
		this.streamHandler = (NIOStreamHandler) streamHandler;
	}

	public NIOStreamHandler getStreamHandler() {
		return streamHandler;
	}

	/**
	 * Continues writing through another stream handler of the same connection.
	 */
	public void changeStreamHandler(NIOStreamHandler streamHandler) {
		this.streamHandler = streamHandler;
	}

	/**
	 * write -> IllegalStateException. Used when the writes of the response are done by
	 * the non-blocking write path and this stream must not be used anymore.
	 */
	public void setToIllegalState() {
		this.isIllegal = true;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Checked before closed, so a stream in the non-blocking mode always reports
		// IllegalStateException.
		if (isIllegal) {
			throw new IllegalStateException("the blocking write is not allowed in the non-blocking write mode");
		}
		if (closed) {
			throw new IOException("the output stream is closed");
		}
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}

		// Read once so that a whole write goes to one handler, even if the handler is changed
		// meanwhile.
		final NIOStreamHandler streamHandler = this.streamHandler;
		final ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
		final WriteResult result = streamHandler.write(buffer, streamHandler.getSocket().getSoTimeout());
		// Blocking until the write is done is what makes this stream blocking. The socket's
		// SO_TIMEOUT is handed to the handler as the write timeout.
		result.waitDone();
	}

	/**
	 * Every write is completed before it returns; nothing is left to flush.
	 */
	@Override
	public void flush() throws IOException {
		if (isIllegal) {
			throw new IllegalStateException("the blocking write is not allowed in the non-blocking write mode");
		}
	}

	/**
	 * No more bytes may be written through this stream. The connection itself is
	 * closed by its socket.
	 */
	@Override
	public void close() throws IOException {
		// Only this stream is marked closed; the handler and the channel are left open.
		closed = true;
	}

	@Override
	public String toString() {
		return "EmulatedBlockingOutputStream[" + streamHandler + "]";
	}
}
