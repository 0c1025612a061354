/*
 * Factory that the connector-level NIO stream handler uses to build its parts. Every reader it
 * creates gets the one UnifiedConnectorTimeoutAction passed to the constructor, and
 * createTimeoutAction returns that same action. Writers are new UnifiedConnectorDummyWriter
 * instances, and each buffer is a fresh allocation of the requested size.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;

/**
 * {@link StreamContentHandlerCreator} implementation for unified connector.
 */
public class UnifiedConnectorHandlerCreator implements StreamContentHandlerCreator {
	final UnifiedConnectorTimeoutAction unifiedConnectorTimeoutAction;

	/**
	 * Creates a {@link UnifiedConnectorHandlerCreator} instance.
	 *
	 * @param timeoutAction   The unified connector timeout action.
	 */
	public UnifiedConnectorHandlerCreator(UnifiedConnectorTimeoutAction timeoutAction) {
		this.unifiedConnectorTimeoutAction = timeoutAction;
	}

	public StreamContentReader createContentReader(StreamHandler streamHandler, int selectorType) throws IOException {
		return new UnifiedConnectorContentReader(streamHandler, unifiedConnectorTimeoutAction);
	}

	public StreamContentWriter createContentWriter(StreamHandler streamHandler, int selectorType) {
		return new UnifiedConnectorDummyWriter();
	}

	public TimeoutAction createTimeoutAction() {
		return unifiedConnectorTimeoutAction;
	}

	/**
	 * This allocates a heap ByteBuffer, while createBuffer uses Buffer.allocateDirect. Both
	 * allocate exactly maxBufferSize on every call.
	 */
	public ByteBuffer createByteBuffer(int maxBufferSize) {
		return ByteBuffer.allocate(maxBufferSize);
	}

	public Buffer createBuffer(int maxBufferSize) {
		return Buffer.allocateDirect(maxBufferSize);
	}
}
