/* Stand-in for the JEUS server's NIO framework (jeus.io): what a selector needs to watch a handler's idle time. */
package jeus.io.impl.nio;

import jeus.io.handler.TimeoutAction;

/**
 * Something whose idle time a selector watches; when it has been idle for its timeout, the selector thread runs its
 * {@link TimeoutAction}. {@link jeus.io.impl.nio.handler.NIOStreamHandler} is one.
 */
public interface IdleTimeoutHolder {
    /** The idle timeout in milliseconds; 0 or less: not watched. */
    long getTimeout();

    /** When something last happened (bytes read, or {@link #updateLastNotifiedTime()}), in milliseconds. */
    long getLastNotifiedTime();

    void updateLastNotifiedTime();

    TimeoutAction getTimeoutAction();
}
