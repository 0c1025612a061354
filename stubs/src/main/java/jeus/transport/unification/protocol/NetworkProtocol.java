/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): a protocol that the unified
 * transport server can recognise from the first bytes of a connection. */
package jeus.transport.unification.protocol;

import jeus.io.buffer.Buffer;
import jeus.transport.TransportException;

/**
 * A protocol spoken on a unified transport server's port. The server reads the first bytes of each connection and
 * asks the protocols of its listeners which one they are.
 */
public interface NetworkProtocol {
    enum Result {
        /** the bytes are this protocol */
        OK,
        /** the bytes so far could be this protocol; more are needed to say */
        NEED_MORE_DATA,
        /** the bytes are not this protocol */
        NOT_RECOGNIZED
    }

    /**
     * An exclusive protocol takes every connection of the port it is registered on, without looking at the bytes.
     */
    boolean isExclusive();

    /**
     * Looks at the bytes received so far ({@code [position, limit)} of buf; they stay in buf).
     */
    Result recognize(Buffer buf) throws TransportException;
}
