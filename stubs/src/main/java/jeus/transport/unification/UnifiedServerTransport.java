/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): one connection of a unified
 * transport server, as it is handed to a listener. */
package jeus.transport.unification;

import java.io.IOException;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.transport.Transport;
import jeus.transport.TransportException;

/**
 * A connection accepted by a {@link UnifiedTransportServer}.
 */
public class UnifiedServerTransport extends Transport {
    private final UnifiedTransportServer server;
    private final UnifiedTransportSocket socket;

    UnifiedServerTransport(UnifiedTransportServer server, UnifiedTransportSocket socket) {
        this.server = server;
        this.socket = socket;
    }

    public UnifiedTransportSocket getSocket() {
        return socket;
    }

    /**
     * Takes the connection away from the transport server: its stream handler stops reading (the bytes it read go
     * back to the connection, so the listener reads them first), drops its protocol recogniser and its timeout, and
     * stays for writing.
     */
    public void separate() {
        NIOStreamHandler handler = socket.getStreamHandler();
        if (handler != null) {
            handler.setTimeout(0);
            handler.unregister();
            handler.releaseContentReader();
        }
    }

    /**
     * Ends the connection.
     */
    @Override
    public void stop() throws TransportException {
        super.stop();
        try {
            socket.close();
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }

    @Override
    public String toString() {
        return "UnifiedServerTransport[" + server.getName() + ", " + socket + "]";
    }
}
