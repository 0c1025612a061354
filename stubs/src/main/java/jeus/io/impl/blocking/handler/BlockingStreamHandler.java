/* Stand-in for the JEUS server's NIO framework (jeus.io): the stream handler of a connection read with blocking
 * calls on a thread of its own instead of a selector. Nothing in the engine creates one (its unified connectors read
 * through NIO); the engine's subclass UnifiedConnectorBlockingStreamHandler is built on it. */
package jeus.io.impl.blocking.handler;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jeus.io.Selector;
import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamHandler;
import jeus.util.pool.ManagedThreadPool;

/**
 * Reads a connection with blocking calls: {@link #dispatchMessage(Socket)} reads the socket's input stream, has the
 * reader parse, and delivers each message, until the connection ends. Subclasses say in {@link #run()} how the
 * thread that reads starts (the managed thread pool they are given is not used).
 */
public abstract class BlockingStreamHandler extends StreamHandler implements Runnable {
    private static final int BUFFER_SIZE = 8192;

    private volatile boolean reading;
    private volatile boolean closed;

    protected BlockingStreamHandler(Socket socket, StreamContentReceiver contentReceiver,
                                    StreamContentHandlerCreator handlerCreator, ManagedThreadPool managedThreadPool)
            throws IOException {
        super(socket, contentReceiver, handlerCreator);
        contentReader = handlerCreator.createContentReader(this, 0);
        contentWriter = handlerCreator.createContentWriter(this, 0);
    }

    /**
     * Reads and delivers messages from the socket until it ends or this handler is closed.
     */
    protected void dispatchMessage(Socket socket) {
        reading = true;
        Buffer buffer = handlerCreator.createBuffer(BUFFER_SIZE);
        try {
            InputStream in = socket.getInputStream();
            byte[] chunk = new byte[BUFFER_SIZE];
            while (reading && !closed) {
                Object result;
                if (contentReader.hasOwnBuffer()) {
                    result = contentReader.parseMessage(buffer);
                } else {
                    int n = in.read(chunk);
                    if (n < 0) {
                        throw new EOFException("end of stream: " + socket);
                    }
                    buffer.ensureCapacity(buffer.position() + n);
                    buffer.put(chunk, 0, n);
                    result = contentReader.parseMessage(buffer);
                }
                while (result != null) {
                    if (result instanceof ParseResult) {
                        ParseResult parseResult = (ParseResult) result;
                        if (parseResult.getKind() == ParseResult.Kind.UNDERFLOW) {
                            buffer.ensureCapacity(buffer.position() + Math.max(0, parseResult.getRequiredLength()));
                            break;
                        }
                        result = parseResult.getMessage();
                    }
                    contentReceiver.receiveContent(result, this, null);
                    result = buffer.position() > 0 && !contentReader.hasOwnBuffer()
                            ? contentReader.parseMessage(buffer) : null;
                }
            }
        } catch (Throwable t) {
            if (!closed) {
                close(null);
                contentReceiver.receiveException(t instanceof Exception ? (Exception) t : new IOException(t), this);
            }
        } finally {
            reading = false;
        }
    }

    @Override
    public boolean isRegistered() {
        return reading;
    }

    /** A blocking handler reads on its own thread; there is no selector to register to. */
    @Override
    public void register() {
    }

    /** A blocking handler reads on its own thread; there is no selector to register to. */
    @Override
    public void registerTo(Selector selector) {
    }

    @Override
    public void unregister() {
        reading = false;
    }

    @Override
    public void close(IOException cause) {
        closed = true;
        reading = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        if (contentReader != null) {
            contentReader.close();
        }
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + socket + "]";
    }
}
