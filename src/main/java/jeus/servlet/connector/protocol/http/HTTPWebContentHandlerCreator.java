/*
 * Builds per-connection objects for the HTTP connector. Each createContentReader call makes a new
 * HTTPWebStreamContentReader bound to the connector, the handler and the inherited sslEngine, and
 * ignores selectorType. No timeout action is created, the sequence is always 0, and destroy clears
 * the dispatcher config after the base cleanup.
 */
package jeus.servlet.connector.protocol.http;

import java.io.IOException;

import jeus.io.handler.StreamContentReader;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.StreamHandlerImpl;
import jeus.servlet.connector.HTTPWebConnector;
import jeus.servlet.connector.WebContentHandlerCreator;
import jeus.servlet.tcp.TCPDispatcherConfig;

public class HTTPWebContentHandlerCreator extends WebContentHandlerCreator {
    private TCPDispatcherConfig dispatcherConfig;

    private HTTPWebConnector connector;

    public HTTPWebContentHandlerCreator(HTTPWebConnector connector, ClassLoader classloader,
            TCPDispatcherConfig config) {
        super(classloader);
        this.connector = connector;
        this.dispatcherConfig = config;
    }

    public StreamContentReader createContentReader(StreamHandlerImpl handler, int selectorType) throws IOException {
        HTTPWebStreamContentReader reader = null;
        reader = new HTTPWebStreamContentReader(connector, handler, null, sslEngine);
        return reader;
    }

    public TimeoutAction createTimeoutAction() {
        return null;
    }

    public int getUniqueSequence() {
        return 0;
    }

    public void destroy() {
        super.destroy();
        dispatcherConfig = null;
    }
}
