/*
 * Base reader that holds a stream handler and its content buffer and gives subclasses close logic
 * that runs once. close does a compare-and-set on an AtomicBoolean, so only the first caller
 * closes the buffer and the handler and drops both references, and later calls return at once.
 */
package jeus.servlet.connector;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLEngine;

import jeus.io.handler.StreamContentBuffer;
import jeus.io.handler.StreamContentReader;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.util.logging.JeusLogger;

public abstract class WebStreamContentReader implements StreamContentReader {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connector");
    protected StreamHandlerImpl streamHandler;
    protected StreamContentBuffer buffer;
    private AtomicBoolean closed;

    public WebStreamContentReader(StreamHandlerImpl streamHandler, StreamContentBuffer buffer) {
        this.streamHandler = streamHandler;
        this.buffer = buffer;
        closed = new AtomicBoolean(false);
    }

    public void setSSLEngine(SSLEngine sslEngine) {
        this.sslEngine = sslEngine;
    }

    public void close() {
        if (!closed.compareAndSet(false, true))
            return;

        if (buffer != null) {
            buffer.close();
            buffer = null;
        }

        // Both references are null after close, so subclass code has to check isClosed before it
        // uses them.
        this.streamHandler.close(null);
        this.streamHandler = null;
    }

    public boolean isClosed() {
        return this.closed.get();
    }

    public Object getPiggybackData(byte[] data) throws IOException {
        return null;
    }

    public void eventOccurred(NIOStreamHandler.SELECTION_KEY_EVENT event) {
    }

    protected SSLEngine sslEngine;

}
