/*
 * Collects written bytes in one direct ByteBuffer whose capacity is fixed at construction, and
 * hands them to the target's NIO stream handler in a single write on flush. setTargetOutputStream
 * must be called before flush, because it supplies the handler and empties the buffer.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.handler.WriteResult;
import jeus.util.TargetableOutputStream;

/**
 * Collects written bytes in a reusable direct buffer and writes them
 * through the NIO stream handler of the target stream on flush.
 */
public class DirectByteBufferOutputStream extends TargetableOutputStream {
	
	private final ByteBuffer direct;

	private NIOStreamHandler nioStreamHandler;

	public DirectByteBufferOutputStream(int headerBodySerializationThreshold) {
		direct = ByteBuffer.allocateDirect(headerBodySerializationThreshold);
	}
	
	@Override
	public void setTargetOutputStream(OutputStream target) {
		assert target instanceof EmulatedBlockingOutputStream;
		final EmulatedBlockingOutputStream emulatedBlockingOutputStream = (EmulatedBlockingOutputStream)target;
		nioStreamHandler = emulatedBlockingOutputStream.getStreamHandler();
		direct.clear();
	}
	
	@Override
	public void write(int b) throws IOException {
		direct.put((byte)b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// ByteBuffer.put throws BufferOverflowException past capacity; nothing flushes early.
		direct.put(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		direct.flip();
		try {
			final NIOStreamHandler nioStreamHandler = this.nioStreamHandler;
			// Waits for the write to finish, using the socket's SO_TIMEOUT; the finally empties
			// the buffer even when the write fails.
			final WriteResult result = nioStreamHandler.write(
					direct, 
					nioStreamHandler.getSocket().getSoTimeout());
			result.waitDone();
		} finally {
			direct.clear();
		}
	}

}
