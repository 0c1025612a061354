/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): a listener that takes the
 * connections of one protocol from a unified transport server. */
package jeus.transport.unification;

import jeus.transport.Transport;
import jeus.transport.TransportServer;
import jeus.transport.unification.protocol.NetworkProtocol;

/**
 * Registered to a {@link UnifiedTransportServer}; gets the connections whose first bytes its
 * {@link #getProtocol() protocol} recognises.
 */
public interface UnifiedTransportAcceptListener {
    /**
     * A connection of this listener's protocol: {@code transport} is a {@link UnifiedServerTransport}. The listener
     * takes it over ({@link UnifiedServerTransport#separate()}, {@link Transport#start()}) or stops it.
     */
    void onAccept(TransportServer transportServer, Transport transport);

    NetworkProtocol getProtocol();

    /**
     * The application protocol this listener offers through TLS ALPN (for example "h2"), or null.
     */
    String getNameForALPN();

    /**
     * Whether the listener reads its connections through NIO selectors (this transport server does not ask: it
     * hands every connection over the same way).
     */
    boolean isSelectable();

    /**
     * true: {@link #onAccept} is called on the selector thread that recognised the protocol; false: on a thread of
     * the transport server's dispatcher.
     */
    boolean needDirectDispatch();
}
