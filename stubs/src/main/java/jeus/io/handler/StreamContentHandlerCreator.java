/* Stand-in for the JEUS server's NIO framework (jeus.io): makes the reader, writer, timeout action and buffers of a stream
 * handler. */
package jeus.io.handler;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;

/**
 * Makes the protocol parts of a {@link StreamHandler} when the handler is created. The int argument is the
 * handler's initial interest set ({@link java.nio.channels.SelectionKey#OP_READ}).
 */
public interface StreamContentHandlerCreator {
    StreamContentReader createContentReader(StreamHandler streamHandler, int initialRegisterOp) throws IOException;

    StreamContentWriter createContentWriter(StreamHandler streamHandler, int initialRegisterOp);

    TimeoutAction createTimeoutAction();

    ByteBuffer createByteBuffer(int size);

    Buffer createBuffer(int size);
}
