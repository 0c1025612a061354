/* Stand-in for the JEUS server's NIO framework (jeus.io): the factory a listener gets from its transport server to
 * make its selector and the stream handlers of the connections it is handed. */
package jeus.io.helper;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executor;

import jeus.io.Selector;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.NIOSelector;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.transport.unification.UnifiedTransportSocket;

/**
 * Makes NIO selectors and stream handlers. A creator belongs to a name (the listener it was made for) and carries the
 * idle timeout of the transport server it came from: stream handlers that have a timeout action start with it.
 */
public class IOComponentCreator {
    private final String name;
    private final long defaultTimeout;

    public IOComponentCreator(String name, long defaultTimeout) {
        this.name = name;
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Makes and starts an NIO selector.
     *
     * @param selectorName  the name of its threads; null: the creator's name
     * @param selectorCount how many selector threads share the connections
     * @param blocking      a blocking selector; this framework makes NIO selectors only
     */
    public Selector createSelector(String selectorName, int selectorCount, boolean blocking) throws IOException {
        if (blocking) {
            throw new IOException("only NIO selectors are made by " + this);
        }
        return new NIOSelector(selectorName != null ? selectorName : name + "-selector", selectorCount);
    }

    /**
     * Makes the stream handler of a connection; it starts reading once it is registered to a selector.
     *
     * @param socket   the connection: a {@link UnifiedTransportSocket}
     * @param executor where messages go when the receiver does not require sequential processing; null: the
     *                 selector thread delivers them
     */
    public NIOStreamHandler createStreamHandler(Socket socket, StreamContentReceiver receiver,
                                                StreamContentHandlerCreator handlerCreator, Executor executor)
            throws IOException {
        JeusSocketChannel channel = ((UnifiedTransportSocket) socket).getJeusSocketChannel();
        NIOStreamHandler handler = new NIOStreamHandler(socket, channel, receiver, handlerCreator, executor);
        if (handler.getTimeoutAction() != null && defaultTimeout > 0) {
            handler.setTimeout(defaultTimeout);
        }
        return handler;
    }

    @Override
    public String toString() {
        return "IOComponentCreator[" + name + "]";
    }
}
