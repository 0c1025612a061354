/* Stand-in for the JEUS server's NIO framework (jeus.io): the protocol side of a stream handler that turns read bytes into
 * messages. */
package jeus.io.handler;

import jeus.io.buffer.Buffer;

/**
 * Parses the bytes a {@link StreamHandler} read.
 *
 * <p>A reader that {@link #hasOwnBuffer() has its own buffer} is called on read readiness without the handler
 * reading anything; it reads by itself (for example through {@code NIOStreamHandler.readFromChannel}). Otherwise
 * the handler first reads into its {@link Buffer} (kept in write mode: the unconsumed bytes are {@code [0, position)})
 * and then calls {@link #parseMessage(Buffer)}.
 *
 * <p>{@link #parseMessage(Buffer)} returns {@code null} to have more bytes read, {@link ParseResult#underflow(int)}
 * to have the buffer grown to hold that many more bytes and be called again when they came,
 * {@link ParseResult#doneAndBusy(Object)} to hand a message over and pause reading until
 * {@code notifyMessageProcessDone()}, or any other object as a message for {@link StreamContentReceiver#receiveContent}
 * (reading goes on unless the handler was set to one message at a time).
 */
public interface StreamContentReader {
    boolean hasOwnBuffer();

    Object parseMessage(Buffer readBuffer) throws Throwable;

    void close();
}
