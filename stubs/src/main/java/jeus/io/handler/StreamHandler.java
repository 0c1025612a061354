/* Stand-in for the JEUS server's NIO framework (jeus.io): the base of the handlers that own one connection's
 * reading (through a StreamContentReader) and writing. */
package jeus.io.handler;

import java.io.IOException;
import java.net.Socket;

import jeus.io.Selector;

/**
 * One connection's reading and writing. A handler reads with the {@link StreamContentReader} its creator made and
 * delivers messages to its {@link StreamContentReceiver}; it writes through its {@link StreamContentWriter}.
 */
public abstract class StreamHandler {
    protected final Socket socket;
    protected final StreamContentReceiver contentReceiver;
    protected final StreamContentHandlerCreator handlerCreator;
    protected StreamContentReader contentReader;
    protected StreamContentWriter contentWriter;

    protected StreamHandler(Socket socket, StreamContentReceiver contentReceiver,
                            StreamContentHandlerCreator handlerCreator) {
        this.socket = socket;
        this.contentReceiver = contentReceiver;
        this.handlerCreator = handlerCreator;
    }

    public Socket getSocket() {
        return socket;
    }

    /** Whether the handler is reading (registered to its selector for reading). */
    public abstract boolean isRegistered();

    /** Starts reading again on the selector the handler was last registered to. */
    public abstract void register() throws IOException;

    /** Registers the handler to the given selector and starts reading. */
    public abstract void registerTo(Selector selector) throws IOException;

    /** Stops reading; what was read and not consumed stays readable from the connection. */
    public abstract void unregister();

    /** Closes the handler and its connection. */
    public abstract void close(IOException cause);

    /** Writes all the bytes through the content writer, blocking until they are written (socket SO_TIMEOUT). */
    public abstract void write(byte[] bytes) throws IOException;
}
