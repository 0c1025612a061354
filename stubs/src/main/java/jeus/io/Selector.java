/* Stand-in for the JEUS server's NIO framework (jeus.io): a selector that stream handlers register to; it runs
 * their reads, queued writes and idle timeouts on its own thread(s). */
package jeus.io;

import jeus.io.handler.StreamHandler;

/**
 * A selector of the JEUS I/O framework. {@link jeus.io.impl.nio.NIOSelector} is the NIO implementation.
 */
public abstract class Selector {
    /**
     * Sets the idle timeout of a handler registered to this selector (milliseconds; 0 or less: not watched).
     */
    public abstract void updateTimeoutOfStreamHandler(StreamHandler streamHandler, long timeout);

    /**
     * Stops watching the handler's idle time.
     */
    public abstract void removeStreamHandlerFromTimeoutCheckList(StreamHandler streamHandler);

    /**
     * Stops the selector thread(s) and closes the handlers still registered.
     */
    public abstract void destroySelector();
}
