/* Stand-in for the JEUS server's NIO framework (jeus.io): one-shot notice that a channel can take more bytes. */
package jeus.io.handler;

import java.io.IOException;

import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * Set on an {@link NIOStreamHandler} with {@code setWriteEventListener}; called once, on the selector thread, when
 * everything queued for the channel has been written and the channel can take more. Set it again to hear again.
 */
public interface WriteEventListener {
    void onWriteAvailable(NIOStreamHandler handler) throws IOException;
}
