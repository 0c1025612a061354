/* Stand-in for the JEUS server's NIO framework (jeus.io): what to do when a stream handler has been idle past its timeout. */
package jeus.io.handler;

import jeus.io.impl.nio.IdleTimeoutHolder;

/**
 * Run by the selector thread when a handler has been idle for its timeout.
 */
public interface TimeoutAction {
    /**
     * @return true when the handler is done with (the framework closes it if the action did not, and stops watching
     *         it); false to keep it, its idle time counting again from now
     */
    boolean runTimeout(IdleTimeoutHolder timeoutHolder);
}
