/*
 * Factory the I/O layer uses to get the content reader, writer and buffers for a servlet
 * connection. The reader is created on first request and reused after that, bound to the byte
 * array and read mode given at construction. changeToNonblockingReadMode switches an existing
 * reader to non-blocking reading with a new array and records the mode for a reader made later.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;

public class NonBlockingIOHandlerCreator implements StreamContentHandlerCreator {
	private final byte[] buffer;

	private boolean nonBlockingReadMode;

	private NonBlockingContentReader nonBlockingContentReader;

	public NonBlockingIOHandlerCreator(byte[] buffer, boolean nonBlockingReadMode) {
		this.buffer = buffer;
		this.nonBlockingReadMode = nonBlockingReadMode;
	}

	public StreamContentReader createContentReader(StreamHandler handler, int selectorType) throws IOException {
		if (nonBlockingContentReader == null) {
			nonBlockingContentReader = new NonBlockingContentReader(handler, buffer, nonBlockingReadMode);
		}

		return nonBlockingContentReader;
	}

	public StreamContentWriter createContentWriter(StreamHandler handler, int selectorType) {
		// Unlike the reader, a new writer is returned on every call.
		return new NonBlockingContentWriter();
	}

	public TimeoutAction createTimeoutAction() {
		return null;
	}

	public ByteBuffer createByteBuffer(int size) {
        return ByteBuffer.allocate(size);
    }

	public Buffer createBuffer(int size) {
        return Buffer.allocateDirect(size);
	}

	public void changeToNonblockingReadMode(byte[] buffer) {
		if (nonBlockingContentReader != null) {
			nonBlockingContentReader.changeToNonblockingReadMode(buffer);
		}
		nonBlockingReadMode = true;
	}
}
