/* Stand-in for the JEUS server's NIO framework (jeus.io): what a selector needs to watch a handler's idle time. */
package jeus.io.impl.nio;

import jeus.io.handler.TimeoutAction;

/**
 * Something whose idle time a selector watches; when it has been idle for its timeout, the selector thread runs its
 * {@link TimeoutAction}. {@link jeus.io.impl.nio.handler.NIOStreamHandler} is one.
 */
public interface IdleTimeoutHolder {
    /** Counts the idle time again from now. */
    void updateLastNotifiedTime();

    TimeoutAction getTimeoutAction();
}
