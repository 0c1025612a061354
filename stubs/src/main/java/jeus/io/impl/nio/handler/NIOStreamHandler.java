/* Stand-in for the JEUS server's NIO framework (jeus.io): the NIO stream handler, which reads one connection on a
 * selector thread, has its StreamContentReader parse what was read, hands the messages to its receiver, and writes
 * (blocking, queued for the selector, or directly for the HTTP/2 writer thread). */
package jeus.io.impl.nio.handler;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.io.Selector;
import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.io.handler.WriteEventListener;
import jeus.io.impl.nio.IdleTimeoutHolder;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.NIOSelector;
import jeus.net.util.CompletionHandler;

/**
 * Reads one connection on the thread of the {@link NIOSelector} it is registered to.
 *
 * <p>Reading: when the connection is readable, a reader without its own buffer gets the bytes read into the
 * handler's {@link Buffer} (write mode: unconsumed bytes are {@code [0, position)}) and is asked to parse them;
 * a reader with its own buffer is asked at once. {@code null} reads more; {@link ParseResult#underflow(int)} grows the
 * buffer; {@link ParseResult#doneAndBusy(Object)} delivers the message and pauses reading until
 * {@link #notifyMessageProcessDone()}; another object is delivered, and reading pauses too when the handler reads one
 * message at a time ({@link #setContinuousMessageRead(boolean) continuous} false). After a pause, what is already
 * buffered is parsed before anything more is read. A reader that returns null with the buffer flipped (read mode) is
 * taken to have consumed nothing; one that returns null after taking some of the bytes and leaving others is asked
 * again at once. {@link #unregister()} stops reading and gives the unconsumed bytes
 * back to the connection, where {@link #readFromChannel(ByteBuffer)} and the socket's input stream find them.
 *
 * <p>Writing: {@link #write(byte[])} and {@link #write(ByteBuffer, int)} block until written;
 * {@link #writeAsynchronously} queues buffers that the selector thread writes when the connection can take them,
 * completing the handler then; {@link #writeToChannel} writes what the connection takes now (HTTP/2 writer thread),
 * and {@link #setWriteEventListener(WriteEventListener)} asks to be told once when it can take more.
 */
public class NIOStreamHandler extends StreamHandler implements IdleTimeoutHolder {
    private static final Logger logger = Logger.getLogger("jeus.io");

    static final int DEFAULT_BUFFER_SIZE = 8192;
    private static final int MAX_ROUNDS = 64;

    /** writes queued by handlers that no selector serves are written out on these threads */
    private static final ExecutorService fallbackWriters = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "jeus.io-writer");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final JeusSocketChannel channel;
    private final Executor executor;
    private final TimeoutAction timeoutAction;
    private final ReentrantLock readGuard = new ReentrantLock();
    private Buffer readBuffer;

    private volatile NIOSelector selector;
    private volatile NIOSelector.SelectorLoop loop;
    private SelectionKey key;                       // selector thread only

    private volatile boolean registered;
    private volatile boolean paused;
    private volatile boolean closed;
    private volatile int interestEvents = SelectionKey.OP_READ;
    private volatile boolean continuousMessageRead = true;
    private volatile boolean parseBuffered;
    private volatile boolean pendingReadCleared;
    private volatile boolean writeArmed;
    private final AtomicReference<WriteEventListener> writeEventListener = new AtomicReference<WriteEventListener>();

    private volatile long timeout;
    private volatile long lastNotifiedTime = System.currentTimeMillis();

    public NIOStreamHandler(Socket socket, JeusSocketChannel channel, StreamContentReceiver contentReceiver,
                            StreamContentHandlerCreator handlerCreator, Executor executor) throws IOException {
        super(socket, contentReceiver, handlerCreator);
        this.channel = channel;
        this.executor = executor;
        if (handlerCreator != null) {
            contentReader = handlerCreator.createContentReader(this, SelectionKey.OP_READ);
            contentWriter = handlerCreator.createContentWriter(this, SelectionKey.OP_READ);
            timeoutAction = handlerCreator.createTimeoutAction();
        } else {
            timeoutAction = null;
        }
    }

    public JeusSocketChannel getChannel() {
        return channel;
    }

    public Selector getSelector() {
        return selector;
    }

    public boolean isClosed() {
        return closed || channel.isClosed();
    }

    /**
     * Whether TLS ALPN agreed on a protocol other than HTTP/1.1 (that is, "h2") for this connection.
     */
    public boolean isAlpnApplied() {
        String protocol = channel.getApplicationProtocol();
        return protocol != null && !"http/1.1".equals(protocol);
    }

    /* ------------------------------------------------------------------ registration */

    @Override
    public boolean isRegistered() {
        return registered && !closed;
    }

    @Override
    public void registerTo(Selector newSelector) throws IOException {
        NIOSelector nioSelector = (NIOSelector) newSelector;
        if (nioSelector != selector) {
            detachFromLoop();
            selector = nioSelector;
            loop = nioSelector == null ? null : nioSelector.getLoop(channel);
        }
        register();
    }

    @Override
    public void register() throws IOException {
        if (isClosed()) {
            throw new ClosedChannelException();
        }
        final NIOSelector.SelectorLoop l = loop;
        if (l == null) {
            throw new IOException(this + " has no selector to register to");
        }
        registered = true;
        lastNotifiedTime = System.currentTimeMillis();
        l.execute(new Runnable() {
            public void run() {
                attachToKey(l);
            }
        });
    }

    /**
     * Stops reading. The bytes read and not yet consumed go back to the connection.
     */
    @Override
    public void unregister() {
        registered = false;
        giveBackBuffer();
        updateOpsOnLoop();
    }

    /**
     * Sets the selector the handler belongs to without registering; null leaves the selector it had.
     */
    public void setSelector(Selector newSelector) {
        if (newSelector != selector) {
            registered = false;
            giveBackBuffer();
            detachFromLoop();
            selector = (NIOSelector) newSelector;
            loop = selector == null ? null : selector.getLoop(channel);
        }
    }

    /**
     * Drops the reader: the handler then only writes (the transport server does this when it hands a connection
     * over).
     */
    public void releaseContentReader() {
        StreamContentReader reader = contentReader;
        contentReader = null;
        giveBackBuffer();
        if (reader != null) {
            reader.close();
        }
        updateOpsOnLoop();
    }

    private void detachFromLoop() {
        final NIOSelector.SelectorLoop l = loop;
        if (l != null) {
            l.execute(new Runnable() {
                public void run() {
                    SelectionKey k = key;
                    key = null;
                    if (k != null && k.isValid() && k.attachment() == NIOStreamHandler.this) {
                        k.interestOps(0);
                    }
                }
            });
        }
    }

    private void attachToKey(NIOSelector.SelectorLoop l) {
        if (isClosed() || l != loop) {
            return;
        }
        SocketChannel socketChannel = channel.getSocketChannel();
        java.nio.channels.Selector javaSelector = l.getJavaSelector();
        try {
            SelectionKey k = socketChannel.keyFor(javaSelector);
            if (k != null && !k.isValid()) {
                javaSelector.selectNow();       // lets the cancelled key go
                k = socketChannel.keyFor(javaSelector);
            }
            if (k == null) {
                k = socketChannel.register(javaSelector, 0, this);
            } else {
                Object previous = k.attachment();
                if (previous != this && previous instanceof NIOStreamHandler) {
                    ((NIOStreamHandler) previous).lostKey();
                }
                k.attach(this);
            }
            key = k;
            Buffer buffer = readBuffer;
            if (buffer != null && buffer.position() > 0) {
                parseBuffered = true;
            }
            if (channel.hasPendingWrites() || channel.hasPendingNetOutput()) {
                writeArmed = true;
            }
            updateOps();
            if (parseBuffered || channel.hasBufferedInput()) {
                l.processAgain(this);
            }
        } catch (IOException e) {
            close(e);
        }
    }

    /** another handler took this connection's key on the selector */
    private void lostKey() {
        key = null;
        registered = false;
    }

    /** selector thread: sets the key's interest from the handler's state */
    private void updateOps() {
        SelectionKey k = key;
        if (k == null || !k.isValid() || k.attachment() != this) {
            return;
        }
        int ops = 0;
        if (registered && !paused && !closed && contentReader != null && (interestEvents & SelectionKey.OP_READ) != 0) {
            ops |= SelectionKey.OP_READ;
        }
        if (writeArmed) {
            ops |= SelectionKey.OP_WRITE;
        }
        try {
            if (k.interestOps() != ops) {
                k.interestOps(ops);
            }
        } catch (java.nio.channels.CancelledKeyException ignored) {
            // closed meanwhile
        }
    }

    /** has the selector thread set the key's interest from the handler's state */
    private void updateOpsOnLoop() {
        NIOSelector.SelectorLoop l = loop;
        if (l != null) {
            l.execute(new Runnable() {
                public void run() {
                    updateOps();
                }
            });
        }
    }

    private void giveBackBuffer() {
        readGuard.lock();
        try {
            Buffer buffer = readBuffer;
            if (buffer != null && buffer.position() > 0) {
                buffer.flip();
                channel.unread(buffer.getByteBuffer());
                buffer.clear();
            }
            parseBuffered = false;
        } finally {
            readGuard.unlock();
        }
    }

    /* ------------------------------------------------------------------ interest */

    public int getInterestEvents() {
        return interestEvents;
    }

    /**
     * Adds to the interest set; only {@link SelectionKey#OP_READ} means something to the handler (writes are armed
     * by the write methods).
     */
    public void addEventOp(int op) throws IOException {
        if (isClosed()) {
            throw new ClosedChannelException();
        }
        interestEvents |= op;
        final NIOSelector.SelectorLoop l = loop;
        if (l != null) {
            l.execute(new Runnable() {
                public void run() {
                    updateOps();
                    Buffer buffer = readBuffer;
                    if ((buffer != null && buffer.position() > 0) || channel.hasBufferedInput()) {
                        parseBuffered = buffer != null && buffer.position() > 0;
                        l.processAgain(NIOStreamHandler.this);
                    }
                }
            });
        }
    }

    public void removeEventOp(int op) throws IOException {
        interestEvents &= ~op;
        updateOpsOnLoop();
    }

    /**
     * Deliver several messages without waiting for {@link #notifyMessageProcessDone()} (true, the default), or pause
     * reading after each one (false).
     */
    public void setContinuousMessageRead(boolean continuous) {
        this.continuousMessageRead = continuous;
    }

    /**
     * The message delivered last has been processed: reading goes on, starting with what is already buffered.
     */
    public void notifyMessageProcessDone() {
        paused = false;
        lastNotifiedTime = System.currentTimeMillis();
        final NIOSelector.SelectorLoop l = loop;
        if (l != null) {
            l.execute(new Runnable() {
                public void run() {
                    Buffer buffer = readBuffer;
                    if (buffer != null && buffer.position() > 0) {
                        parseBuffered = true;
                    }
                    updateOps();
                    if (parseBuffered || channel.hasBufferedInput()) {
                        l.processAgain(NIOStreamHandler.this);
                    }
                }
            });
        }
    }

    /**
     * true: run the reading again without waiting for the connection to be readable (bytes are held where the
     * selector does not see them); false: do not, even though bytes are held.
     */
    public void setHasPendingRead(boolean pendingRead) {
        if (pendingRead) {
            final NIOSelector.SelectorLoop l = loop;
            if (l != null) {
                l.processAgain(this);
            }
        } else {
            pendingReadCleared = true;
        }
    }

    /* ------------------------------------------------------------------ reading (selector thread) */

    /**
     * Selector thread: the key of this handler is ready.
     */
    public void handleReady(int readyOps) {
        if ((readyOps & SelectionKey.OP_WRITE) != 0) {
            onWritable();
        }
        if ((readyOps & SelectionKey.OP_READ) != 0) {
            processRead();
        }
    }

    private boolean canRead() {
        return registered && !paused && !closed && contentReader != null
                && (interestEvents & SelectionKey.OP_READ) != 0;
    }

    private Buffer buffer() {
        Buffer buffer = readBuffer;
        if (buffer == null) {
            buffer = handlerCreator != null ? handlerCreator.createBuffer(DEFAULT_BUFFER_SIZE)
                    : Buffer.allocate(DEFAULT_BUFFER_SIZE);
            readBuffer = buffer;
        }
        return buffer;
    }

    /**
     * Selector thread: reads and parses as long as there is something to, then delivers.
     */
    public void processRead() {
        if (isClosed()) {
            return;
        }
        boolean budgetSpent = true;
        pendingReadCleared = false;
        readGuard.lock();
        try {
            boolean parse = parseBuffered;
            parseBuffered = false;
            for (int round = 0; round < MAX_ROUNDS; round++) {
                if (!canRead()) {
                    budgetSpent = false;
                    return;
                }
                StreamContentReader reader = contentReader;
                boolean ownBuffer = reader.hasOwnBuffer();
                if (ownBuffer) {
                    parse = true;
                } else if (!parse) {
                    Buffer buffer = buffer();
                    if (!buffer.getByteBuffer().hasRemaining()) {
                        buffer.ensureCapacity(buffer.capacity() * 2);
                    }
                    int n = channel.read(buffer.getByteBuffer());
                    if (n < 0) {
                        budgetSpent = false;
                        endOfStream();
                        return;
                    }
                    if (n == 0) {
                        budgetSpent = false;
                        break;
                    }
                    lastNotifiedTime = System.currentTimeMillis();
                }
                parse = false;

                Buffer buffer = readBuffer;
                if (!ownBuffer) {
                    buffer = buffer();
                    if (buffer.position() == buffer.capacity()) {
                        // room for one more byte: a buffer in write mode then always has limit == capacity
                        buffer.ensureCapacity(buffer.capacity() + 1);
                    }
                }
                int unconsumed = ownBuffer ? 0 : buffer.position();
                Object result = reader.parseMessage(buffer);
                if (result == null) {
                    if (ownBuffer) {
                        budgetSpent = false;
                        break;
                    }
                    if (buffer.limit() != buffer.capacity()) {
                        // the reader flipped the buffer and wants more: it took nothing, all of it stays
                        buffer.position(buffer.limit());
                        buffer.limit(buffer.capacity());
                        continue;
                    }
                    // a reader that pulls through readFromChannel (HTTP/2) stops when its own buffer is full: when
                    // it took some and bytes are left, it is asked again before anything more is read
                    parse = buffer.position() > 0 && buffer.position() < unconsumed;
                    continue;
                }
                if (result instanceof ParseResult) {
                    ParseResult parseResult = (ParseResult) result;
                    if (parseResult.getKind() == ParseResult.Kind.UNDERFLOW) {
                        buffer = buffer();
                        buffer.ensureCapacity(buffer.position() + Math.max(0, parseResult.getRequiredLength()));
                        continue;
                    }
                    paused = true;
                    updateOps();
                    budgetSpent = false;
                    deliver(parseResult.getMessage());
                    return;
                }
                if (!continuousMessageRead) {
                    paused = true;
                    updateOps();
                    budgetSpent = false;
                    deliver(result);
                    return;
                }
                deliver(result);
                parse = !ownBuffer && readBuffer != null && readBuffer.position() > 0;
            }
        } catch (Throwable t) {
            budgetSpent = false;
            failed(t);
        } finally {
            readGuard.unlock();
            final NIOSelector.SelectorLoop l = loop;
            if (l != null && canRead() && !pendingReadCleared && (budgetSpent || channel.hasBufferedInput())) {
                l.processAgain(this);
            }
            if (l != null && !closed && !writeArmed && (channel.hasPendingNetOutput()
                    || (channel.isHandshakeDone() && channel.hasPendingWrites()))) {
                armWrite();
            }
        }
    }

    private void deliver(final Object message) {
        if (executor != null && !contentReceiver.requireSequentialProcess()) {
            executor.execute(new Runnable() {
                public void run() {
                    receive(message);
                }
            });
        } else {
            receive(message);
        }
    }

    private void receive(Object message) {
        try {
            contentReceiver.receiveContent(message, this, null);
        } catch (Throwable t) {
            logger.log(Level.WARNING, this + ": the receiver failed to take a message", t);
            close(t instanceof IOException ? (IOException) t : new IOException(t));
        }
    }

    private void endOfStream() {
        close(null);
        try {
            contentReceiver.receiveException(new EOFException("end of stream: " + socket), this);
        } catch (Throwable t) {
            logger.log(Level.FINE, this + ": receiveException failed", t);
        }
    }

    private void failed(Throwable t) {
        Exception exception = t instanceof Exception ? (Exception) t : new IOException(t);
        close(exception instanceof IOException ? (IOException) exception : null);
        try {
            contentReceiver.receiveException(exception, this);
        } catch (Throwable t2) {
            logger.log(Level.FINE, this + ": receiveException failed", t2);
        }
    }

    /**
     * Reads without blocking: first the bytes this handler read and did not consume, then the connection's.
     *
     * @return the bytes read, 0 if none are there now, -1 at the end of the stream
     */
    public int readFromChannel(ByteBuffer dst) throws IOException {
        readGuard.lock();
        try {
            int n = 0;
            Buffer buffer = readBuffer;
            if (buffer != null && buffer.position() > 0) {
                buffer.flip();
                n = JeusSocketChannel.transfer(buffer.getByteBuffer(), dst);
                buffer.compact();
            }
            if (dst.hasRemaining()) {
                int r = channel.read(dst);
                if (r < 0) {
                    return n > 0 ? n : -1;
                }
                n += r;
            }
            if (n > 0) {
                lastNotifiedTime = System.currentTimeMillis();
            }
            return n;
        } finally {
            readGuard.unlock();
        }
    }

    /* ------------------------------------------------------------------ idle time */

    /**
     * The idle timeout in milliseconds (0 or less: not watched).
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void updateLastNotifiedTime() {
        lastNotifiedTime = System.currentTimeMillis();
    }

    public TimeoutAction getTimeoutAction() {
        return timeoutAction;
    }

    /**
     * Selector thread: fails queued writes past their deadline, and runs the timeout action when the handler has been
     * idle (reading, not paused) for its timeout.
     */
    public void checkTimeouts(long now) {
        if (isClosed()) {
            return;
        }
        if (channel.expirePendingWrites(now)) {
            close(new SocketTimeoutException("Write timed out"));
            return;
        }
        long t = timeout;
        if (t <= 0 || !registered || paused || now - lastNotifiedTime < t) {
            return;
        }
        TimeoutAction action = timeoutAction;
        boolean done = true;
        if (action != null) {
            try {
                done = action.runTimeout(this);
            } catch (Throwable th) {
                logger.log(Level.WARNING, this + ": timeout action failed", th);
            }
        }
        if (done) {
            close(null);
        } else {
            lastNotifiedTime = System.currentTimeMillis();
        }
    }

    /* ------------------------------------------------------------------ writing */

    /**
     * Writes all of the bytes (made into buffers by the content writer), blocking until they are written (socket
     * SO_TIMEOUT).
     */
    @Override
    public void write(byte[] bytes) throws IOException {
        Object[] parts = contentWriter != null ? contentWriter.getBufferToBeWrite(bytes, 0, bytes.length, null) : null;
        ByteBuffer[] buffers;
        if (parts == null) {
            buffers = new ByteBuffer[]{ByteBuffer.wrap(bytes)};
        } else {
            buffers = new ByteBuffer[parts.length];
            for (int i = 0; i < parts.length; i++) {
                buffers[i] = parts[i] instanceof Buffer ? ((Buffer) parts[i]).getByteBuffer() : (ByteBuffer) parts[i];
            }
        }
        channel.writeFully(buffers, channel.soTimeout());
    }

    /**
     * Writes all of the buffer, blocking up to timeout milliseconds (0: no limit).
     *
     * @return the outcome, already done; {@link WriteResult#waitDone()} throws if the write failed
     */
    public WriteResult write(ByteBuffer buffer, int timeout) {
        try {
            channel.writeFully(new ByteBuffer[]{buffer}, timeout);
            return new WriteResult(null);
        } catch (IOException e) {
            return new WriteResult(e);
        }
    }

    /**
     * Writes what the connection takes now; the rest is written by the selector thread, which then completes the
     * handler. When everything went at once the handler is completed on the calling thread.
     */
    public void write(ByteBuffer[] buffers, int timeout, CompletionHandler<Void> completionHandler)
            throws IOException {
        if (channel.tryWrite(buffers)) {
            completionHandler.completed(null);
        } else {
            writeAsynchronously(buffers, timeout, completionHandler);
        }
    }

    /**
     * Queues the buffers; the selector thread writes them when the connection can take them and then completes the
     * handler (failed after timeout milliseconds, 0: no limit). A zero-length write completes when everything queued
     * before it has been written.
     */
    public void writeAsynchronously(ByteBuffer[] buffers, int timeout, CompletionHandler<Void> completionHandler)
            throws IOException {
        channel.enqueueWrite(buffers, completionHandler, timeout, this);
        armWrite();
    }

    /**
     * Writes what the connection takes now, without blocking and without queueing.
     *
     * @param whileProgress keep writing as long as the connection takes bytes (true), or write once (false)
     * @return true when everything was written
     */
    public boolean writeResults(ByteBuffer[] buffers, boolean whileProgress) throws IOException {
        if (!whileProgress) {
            return channel.tryWrite(buffers);
        }
        for (;;) {
            long before = remaining(buffers);
            if (channel.tryWrite(buffers)) {
                return true;
            }
            if (remaining(buffers) == before) {
                return false;
            }
        }
    }

    /**
     * Writes what the connection takes now (nothing while queued writes wait, to keep the order).
     *
     * @param result not used: the count is returned (the engine passes null)
     * @return the bytes taken from the buffers
     */
    public long writeToChannel(ByteBuffer[] buffers, WriteResult result) throws IOException {
        if (channel.hasPendingWrites()) {
            return 0;
        }
        return channel.write(buffers);
    }

    public WriteEventListener getWriteEventListener() {
        return writeEventListener.get();
    }

    /**
     * Asks to be told once, on the selector thread, when everything queued has been written and the connection can
     * take more.
     */
    public void setWriteEventListener(WriteEventListener listener) {
        writeEventListener.set(listener);
        if (listener != null) {
            armWrite();
        }
    }

    /**
     * Has the selector thread wait for the connection to be writable (queued writes, write listener, left-over TLS
     * bytes). A handler that no selector serves has its queue written out on a writer thread.
     */
    public void armWrite() {
        if (isClosed()) {
            return;
        }
        writeArmed = true;
        final NIOSelector.SelectorLoop l = loop;
        if (l == null || l.getNIOSelector().isDestroyed()) {
            fallbackWriters.execute(new Runnable() {
                public void run() {
                    try {
                        channel.drainPendingWrites();
                        if (!channel.hasPendingWrites()) {
                            writeArmed = false;
                            fireWriteEvent();
                        }
                    } catch (IOException e) {
                        close(e);
                    }
                }
            });
            return;
        }
        l.execute(new Runnable() {
            public void run() {
                SelectionKey k = channel.getSocketChannel().keyFor(l.getJavaSelector());
                if (k != null && k.isValid() && k.attachment() != NIOStreamHandler.this
                        && k.attachment() instanceof NIOStreamHandler) {
                    // another handler has this connection on the selector now: it writes the queue out
                    ((NIOStreamHandler) k.attachment()).armWrite();
                } else if (key == null) {
                    attachToKey(l);
                } else {
                    updateOps();
                }
            }
        });
    }

    /** selector thread: the connection can take bytes */
    private void onWritable() {
        // disarmed before the flush: the completions it runs may queue more and arm again, which must stand
        writeArmed = false;
        int state;
        try {
            state = channel.flushPendingWrites();
        } catch (IOException e) {
            close(e);
            return;
        }
        if (state == JeusSocketChannel.FLUSH_PENDING) {
            writeArmed = true;
            return;
        }
        updateOps();
        if (!channel.isHandshakeDone()) {
            // the TLS handshake waited to write; it goes on with reading
            final NIOSelector.SelectorLoop l = loop;
            if (l != null) {
                l.processAgain(this);
            }
            return;
        }
        if (state == JeusSocketChannel.FLUSH_DRAINED) {
            fireWriteEvent();
        }
    }

    private void fireWriteEvent() {
        WriteEventListener listener = writeEventListener.getAndSet(null);
        if (listener != null) {
            try {
                listener.onWriteAvailable(this);
            } catch (Throwable t) {
                logger.log(Level.WARNING, this + ": write event listener failed", t);
            }
        }
    }

    private static long remaining(ByteBuffer[] buffers) {
        long n = 0;
        for (ByteBuffer buffer : buffers) {
            if (buffer != null) {
                n += buffer.remaining();
            }
        }
        return n;
    }

    /* ------------------------------------------------------------------ closing */

    /**
     * Closes the handler and the connection.
     */
    @Override
    public void close(IOException cause) {
        if (closed) {
            return;
        }
        closed = true;
        registered = false;
        if (cause != null && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "closing " + this, cause);
        }
        channel.close();
        StreamContentReader reader = contentReader;
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable t) {
                logger.log(Level.FINE, this + ": closing the reader failed", t);
            }
        }
        writeEventListener.set(null);
    }

    @Override
    public String toString() {
        return "NIOStreamHandler[" + socket + "]";
    }
}
