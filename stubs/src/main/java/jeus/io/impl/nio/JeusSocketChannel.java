/* Stand-in for the JEUS server's NIO framework (jeus.io): one accepted connection's channel. It keeps the bytes
 * that were read but not consumed (while the transport server sniffed the protocol, or when a handler gave its
 * buffer back), does TLS through an SSLEngine, and orders the writes of the threads that share the connection. */
package jeus.io.impl.nio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.net.util.CompletionHandler;

/**
 * A connection's {@link SocketChannel} (non-blocking) with what the framework adds to it:
 * <ul>
 * <li>bytes read but not consumed: {@link #unread(ByteBuffer)} puts bytes back in front of what comes next, and
 * {@link #read(ByteBuffer)} hands them out first;</li>
 * <li>TLS: with an {@link SSLEngine}, {@link #read(ByteBuffer)} and {@link #write(ByteBuffer[])} carry plain text,
 * and the handshake goes on as the connection is read;</li>
 * <li>ordered writes: writes that could not be made at once wait in a queue that the selector thread of the handler
 * that queued them flushes; other writes wait until the queue is flushed.</li>
 * </ul>
 */
public class JeusSocketChannel {
    private static final Logger logger = Logger.getLogger("jeus.io");

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
    private static final ThreadLocal<java.nio.channels.Selector> waitSelector =
            new ThreadLocal<java.nio.channels.Selector>();

    /** {@link #flushPendingWrites()}: everything queued has been written */
    public static final int FLUSH_DRAINED = 0;
    /** {@link #flushPendingWrites()}: the channel could not take everything; wait for it to be writable */
    public static final int FLUSH_PENDING = 1;
    /** {@link #flushPendingWrites()}: another thread is writing; it hands the queue back when done */
    public static final int FLUSH_BUSY = 2;

    private final SocketChannel channel;
    private final SSLEngine sslEngine;

    private final ReentrantLock readLock = new ReentrantLock();
    private ByteBuffer pushback;            // read mode
    private ByteBuffer netIn;               // write mode: TLS records read, not yet decrypted
    private ByteBuffer appIn;               // write mode: decrypted, not yet handed out
    private boolean netInIncomplete;
    private boolean inboundClosed;

    private final ReentrantLock writeLock = new ReentrantLock();
    private final Condition queueDrained = writeLock.newCondition();
    private final ArrayDeque<PendingWrite> pendingWrites = new ArrayDeque<PendingWrite>();
    private volatile int pendingWriteCount;     // pendingWrites.size(), readable without the lock
    private ByteBuffer netOut;              // read mode: TLS records not yet written

    private volatile boolean handshakeDone;
    private volatile boolean closed;
    private final Set<java.nio.channels.Selector> waiters =
            ConcurrentHashMap.<java.nio.channels.Selector>newKeySet();

    public JeusSocketChannel(SocketChannel channel) {
        this(channel, null);
    }

    public JeusSocketChannel(SocketChannel channel, SSLEngine sslEngine) {
        this.channel = channel;
        this.sslEngine = sslEngine;
        if (sslEngine != null) {
            SSLSession session = sslEngine.getSession();
            netIn = ByteBuffer.allocate(session.getPacketBufferSize());
            appIn = ByteBuffer.allocate(session.getApplicationBufferSize());
            netOut = ByteBuffer.allocate(session.getPacketBufferSize());
            netOut.flip();
        } else {
            handshakeDone = true;
        }
    }

    public SocketChannel getSocketChannel() {
        return channel;
    }

    public boolean isSecure() {
        return sslEngine != null;
    }

    public SSLEngine getSSLEngine() {
        return sslEngine;
    }

    public boolean isHandshakeDone() {
        return handshakeDone;
    }

    /**
     * The application protocol that ALPN agreed on during the TLS handshake, or null.
     */
    public String getApplicationProtocol() {
        if (sslEngine == null || !handshakeDone) {
            return null;
        }
        String protocol = sslEngine.getApplicationProtocol();
        return protocol == null || protocol.isEmpty() ? null : protocol;
    }

    public boolean isClosed() {
        return closed || !channel.isOpen();
    }

    /* ------------------------------------------------------------------ reading */

    /**
     * Reads without blocking: first the bytes put back, then what the connection has.
     *
     * @return the bytes read, 0 if none are there now, -1 at the end of the stream
     */
    public int read(ByteBuffer dst) throws IOException {
        if (!dst.hasRemaining()) {
            return 0;
        }
        readLock.lock();
        try {
            int n = 0;
            if (pushback != null) {
                n = transfer(pushback, dst);
                if (!pushback.hasRemaining()) {
                    pushback = null;
                }
                if (!dst.hasRemaining()) {
                    return n;
                }
            }
            int r = sslEngine == null ? channel.read(dst) : readTLS(dst);
            if (r < 0) {
                return n > 0 ? n : -1;
            }
            return n + r;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Puts bytes back in front of everything not yet read ({@code [position, limit)} of src, which is consumed).
     */
    public void unread(ByteBuffer src) {
        if (!src.hasRemaining()) {
            return;
        }
        readLock.lock();
        try {
            int size = src.remaining() + (pushback == null ? 0 : pushback.remaining());
            ByteBuffer merged = ByteBuffer.allocate(size);
            merged.put(src);
            if (pushback != null) {
                merged.put(pushback);
            }
            merged.flip();
            pushback = merged;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Whether bytes are already held here (put back, or decrypted) that a selector would not report as readable.
     */
    public boolean hasBufferedInput() {
        readLock.lock();
        try {
            if (pushback != null && pushback.hasRemaining()) {
                return true;
            }
            return sslEngine != null && (appIn.position() > 0 || (netIn.position() > 0 && !netInIncomplete));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The bytes that can be read without touching the connection.
     */
    public int available() {
        readLock.lock();
        try {
            int n = pushback == null ? 0 : pushback.remaining();
            if (sslEngine != null) {
                n += appIn.position();
            }
            return n;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Reads at least one byte, waiting for the connection up to timeout milliseconds (0: no limit).
     *
     * @return the bytes read, or -1 at the end of the stream
     * @throws SocketTimeoutException when nothing came in time
     */
    public int readBlocking(ByteBuffer dst, long timeout) throws IOException {
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        for (;;) {
            int n = read(dst);
            if (n != 0 || !dst.hasRemaining()) {
                return n;
            }
            if (isClosed()) {
                throw new ClosedChannelException();
            }
            int ops = SelectionKey.OP_READ;
            if (hasPendingNetOutput()) {
                flushNetOutput();
                if (hasPendingNetOutput()) {
                    ops |= SelectionKey.OP_WRITE;
                }
            }
            if (!waitFor(ops, deadline)) {
                throw new SocketTimeoutException("Read timed out");
            }
        }
    }

    private int readTLS(ByteBuffer dst) throws IOException {
        if (!handshakeDone) {
            int hs = handshake();
            if (hs < 0) {
                return -1;
            }
            if (hs == 0) {
                return 0;
            }
        }
        int total = 0;
        for (;;) {
            if (appIn.position() > 0) {
                appIn.flip();
                total += transfer(appIn, dst);
                appIn.compact();
                if (!dst.hasRemaining()) {
                    return total;
                }
            }
            if (inboundClosed) {
                return total > 0 ? total : -1;
            }
            if (netIn.position() > 0 && !netInIncomplete) {
                switch (unwrap()) {
                    case OK:
                        if (needsHandshake(sslEngine.getHandshakeStatus())) {
                            int hs = handshake();
                            if (hs < 0) {
                                inboundClosed = true;
                            } else if (hs == 0) {
                                return total;
                            }
                        }
                        continue;
                    case BUFFER_UNDERFLOW:
                        break;
                    case BUFFER_OVERFLOW:
                        if (appIn.position() == 0) {
                            appIn = grow(appIn, sslEngine.getSession().getApplicationBufferSize());
                        }
                        continue;
                    case CLOSED:
                    default:
                        inboundClosed = true;
                        continue;
                }
            }
            int r = readRecords();
            if (r < 0) {
                try {
                    sslEngine.closeInbound();
                } catch (SSLException truncated) {
                    // the peer closed without close_notify
                }
                return total > 0 ? total : -1;
            }
            if (r == 0) {
                return total;
            }
        }
    }

    /** unwraps the records in netIn into appIn; an incomplete one marks netIn incomplete until more is read */
    private SSLEngineResult.Status unwrap() throws SSLException {
        netIn.flip();
        SSLEngineResult result = sslEngine.unwrap(netIn, appIn);
        netIn.compact();
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
            netInIncomplete = true;
        }
        return result.getStatus();
    }

    /** reads records into netIn (grown when full): the bytes read, 0 if none now, -1 at the end of the stream */
    private int readRecords() throws IOException {
        if (!netIn.hasRemaining()) {
            netIn = grow(netIn, sslEngine.getSession().getPacketBufferSize());
        }
        int r = channel.read(netIn);
        if (r < 0) {
            inboundClosed = true;
        } else if (r > 0) {
            netInIncomplete = false;
        }
        return r;
    }

    private static boolean needsHandshake(SSLEngineResult.HandshakeStatus status) {
        return status != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                && status != SSLEngineResult.HandshakeStatus.FINISHED;
    }

    /**
     * Moves the TLS handshake on as far as the connection allows, without blocking. Called with the read lock held.
     *
     * @return 1 when the handshake is done, 0 when it waits for the connection, -1 when the connection ended
     */
    private int handshake() throws IOException {
        writeLock.lock();
        try {
            for (;;) {
                if (netOut.hasRemaining()) {
                    channel.write(netOut);
                    if (netOut.hasRemaining()) {
                        return 0;
                    }
                }
                switch (sslEngine.getHandshakeStatus()) {
                    case NOT_HANDSHAKING:
                    case FINISHED:
                        handshakeDone = true;
                        return 1;
                    case NEED_TASK:
                        Runnable task;
                        while ((task = sslEngine.getDelegatedTask()) != null) {
                            task.run();
                        }
                        continue;
                    case NEED_WRAP: {
                        netOut.clear();
                        SSLEngineResult result = sslEngine.wrap(EMPTY, netOut);
                        netOut.flip();
                        if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                            netOut = grow(netOut, sslEngine.getSession().getPacketBufferSize());
                            netOut.flip();
                        } else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                            if (netOut.hasRemaining()) {
                                channel.write(netOut);
                            }
                            return -1;
                        }
                        continue;
                    }
                    default: {
                        if (netIn.position() > 0 && !netInIncomplete) {
                            switch (unwrap()) {
                                case OK:
                                    continue;
                                case BUFFER_OVERFLOW:
                                    appIn = grow(appIn, sslEngine.getSession().getApplicationBufferSize());
                                    continue;
                                case CLOSED:
                                    inboundClosed = true;
                                    return -1;
                                default:
                                    break;      // BUFFER_UNDERFLOW: more is read below
                            }
                        }
                        int r = readRecords();
                        if (r <= 0) {
                            return r;
                        }
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /* ------------------------------------------------------------------ writing */

    /**
     * Writes without blocking as much as the connection takes now. With TLS, the plain bytes taken may still sit
     * encrypted here ({@link #hasPendingNetOutput()}); later writes and flushes send them first.
     *
     * @return the plain bytes taken from srcs
     */
    public long write(ByteBuffer[] srcs) throws IOException {
        writeLock.lock();
        try {
            return write0(srcs);
        } finally {
            writeLock.unlock();
        }
    }

    private long write0(ByteBuffer[] srcs) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        if (sslEngine == null) {
            return channel.write(srcs);
        }
        long consumed = 0;
        for (;;) {
            if (netOut.hasRemaining()) {
                channel.write(netOut);
                if (netOut.hasRemaining()) {
                    return consumed;
                }
            }
            if (!handshakeDone || !hasRemaining(srcs)) {
                return consumed;
            }
            netOut.clear();
            SSLEngineResult result = sslEngine.wrap(srcs, netOut);
            netOut.flip();
            switch (result.getStatus()) {
                case OK:
                    consumed += result.bytesConsumed();
                    break;
                case BUFFER_OVERFLOW:
                    netOut = grow(netOut, sslEngine.getSession().getPacketBufferSize());
                    netOut.flip();
                    break;
                default:
                    throw new SSLException("TLS connection closed: " + result);
            }
        }
    }

    /**
     * Whether encrypted bytes wait to be written.
     */
    public boolean hasPendingNetOutput() {
        ByteBuffer out = netOut;
        return out != null && out.hasRemaining();
    }

    /**
     * Writes encrypted bytes left over by earlier writes, without blocking.
     */
    public void flushNetOutput() throws IOException {
        if (sslEngine == null) {
            return;
        }
        writeLock.lock();
        try {
            if (netOut.hasRemaining()) {
                channel.write(netOut);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Whether the given buffers, the write queue or left-over encrypted bytes still hold something to write.
     */
    public boolean hasRemainingToWrite(Buffer[] buffers) {
        if (buffers != null) {
            for (Buffer buffer : buffers) {
                if (buffer != null && buffer.hasRemaining()) {
                    return true;
                }
            }
        }
        return hasPendingNetOutput() || hasPendingWrites();
    }

    /**
     * Writes all of srcs, blocking until done; waits first for queued writes to go out.
     *
     * @param timeout milliseconds to wait for the connection at most (0: no limit)
     * @throws SocketTimeoutException when the connection did not take the bytes in time
     */
    public void writeFully(ByteBuffer[] srcs, long timeout) throws IOException {
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        if (!handshakeDone) {
            awaitHandshake(deadline);
        }
        writeLock.lock();
        try {
            while (!pendingWrites.isEmpty()) {
                if (isClosed()) {
                    throw new ClosedChannelException();
                }
                if (deadline == 0) {
                    queueDrained.await();
                } else {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0 || !queueDrained.await(left, TimeUnit.MILLISECONDS)) {
                        throw new SocketTimeoutException("Write timed out");
                    }
                }
            }
            for (;;) {
                write0(srcs);
                if (!hasRemaining(srcs) && !hasPendingNetOutput()) {
                    return;
                }
                if (!waitFor(SelectionKey.OP_WRITE, deadline)) {
                    throw new SocketTimeoutException("Write timed out");
                }
                if (isClosed()) {
                    throw new ClosedChannelException();
                }
            }
        } catch (InterruptedException e) {
            throw (IOException) new java.io.InterruptedIOException().initCause(e);
        } finally {
            List<NIOStreamHandler> requesters = pendingWrites.isEmpty() ? null : requesters();
            writeLock.unlock();
            rearm(requesters);
        }
    }

    private void awaitHandshake(long deadline) throws IOException {
        for (;;) {
            readLock.lock();
            int hs;
            try {
                hs = handshakeDone ? 1 : handshake();
            } finally {
                readLock.unlock();
            }
            if (hs > 0) {
                return;
            }
            if (hs < 0) {
                throw new EOFException("connection closed during the TLS handshake");
            }
            int ops = SelectionKey.OP_READ | (hasPendingNetOutput() ? SelectionKey.OP_WRITE : 0);
            if (!waitFor(ops, deadline)) {
                throw new SocketTimeoutException("TLS handshake timed out");
            }
        }
    }

    /**
     * Writes now if nothing is queued, without blocking.
     *
     * @return true when all of srcs (and any left-over encrypted bytes) went out; false when something is left,
     *         srcs having moved as far as they were written (nothing is written while writes are queued)
     */
    public boolean tryWrite(ByteBuffer[] srcs) throws IOException {
        if (!writeLock.tryLock()) {
            return false;
        }
        try {
            if (!pendingWrites.isEmpty()) {
                return false;
            }
            write0(srcs);
            return !hasRemaining(srcs) && !hasPendingNetOutput();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Queues buffers to be written by the selector thread of the requester, which must then be armed for writing.
     */
    public void enqueueWrite(ByteBuffer[] srcs, CompletionHandler<Void> completionHandler, long timeout,
                             NIOStreamHandler requester) throws IOException {
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        writeLock.lock();
        try {
            if (isClosed()) {
                throw new ClosedChannelException();
            }
            pendingWrites.add(new PendingWrite(srcs, completionHandler, deadline, requester));
            pendingWriteCount = pendingWrites.size();
        } finally {
            writeLock.unlock();
        }
    }

    public boolean hasPendingWrites() {
        return pendingWriteCount > 0;
    }

    /**
     * Writes queued buffers as far as the connection takes them, without blocking, and completes the requests that
     * went out (after the lock is released).
     *
     * @return {@link #FLUSH_DRAINED}, {@link #FLUSH_PENDING} or {@link #FLUSH_BUSY} (also while the TLS handshake
     *         is not done: the reading side finishes it, then the queue is flushed)
     */
    public int flushPendingWrites() throws IOException {
        if (!handshakeDone || !writeLock.tryLock()) {
            return FLUSH_BUSY;
        }
        List<PendingWrite> done = null;
        int state;
        IOException failure = null;
        List<PendingWrite> failed = null;
        try {
            PendingWrite w;
            while ((w = pendingWrites.peek()) != null) {
                write0(w.buffers);
                if (hasRemaining(w.buffers) || hasPendingNetOutput()) {
                    break;
                }
                pendingWrites.poll();
                pendingWriteCount = pendingWrites.size();
                if (done == null) {
                    done = new ArrayList<PendingWrite>();
                }
                done.add(w);
            }
            if (pendingWrites.isEmpty() && hasPendingNetOutput()) {
                channel.write(netOut);
            }
            state = pendingWrites.isEmpty() && !hasPendingNetOutput() ? FLUSH_DRAINED : FLUSH_PENDING;
            if (pendingWrites.isEmpty()) {
                queueDrained.signalAll();
            }
        } catch (IOException e) {
            failure = e;
            failed = new ArrayList<PendingWrite>(pendingWrites);
            pendingWrites.clear();
            pendingWriteCount = 0;
            queueDrained.signalAll();
            state = FLUSH_DRAINED;
        } finally {
            writeLock.unlock();
        }
        if (done != null) {
            for (PendingWrite w : done) {
                w.complete(null);
            }
        }
        if (failure != null) {
            for (PendingWrite w : failed) {
                w.complete(failure);
            }
            throw failure;
        }
        return state;
    }

    /**
     * Writes the queue out on the calling thread, waiting for the connection as needed (for handlers that no
     * selector serves). Returns when the queue is empty, when another thread writes (it hands the queue back), or
     * when the first queued write's time is up (the queue fails).
     */
    public void drainPendingWrites() throws IOException {
        for (;;) {
            if (flushPendingWrites() != FLUSH_PENDING) {
                return;
            }
            long deadline;
            writeLock.lock();
            try {
                PendingWrite head = pendingWrites.peek();
                deadline = head == null ? 0 : head.deadline;
            } finally {
                writeLock.unlock();
            }
            if (!waitFor(SelectionKey.OP_WRITE, deadline)) {
                expirePendingWrites(System.currentTimeMillis());
                return;
            }
        }
    }

    /**
     * Fails the queued writes whose time is up, and everything queued behind them.
     *
     * @return true if writes were failed
     */
    public boolean expirePendingWrites(long now) {
        if (pendingWriteCount == 0) {
            return false;
        }
        List<PendingWrite> expired = null;
        if (!writeLock.tryLock()) {
            return false;       // a writer is at it; looked at again next time
        }
        try {
            for (PendingWrite w : pendingWrites) {
                if (w.deadline > 0 && w.deadline <= now) {
                    expired = new ArrayList<PendingWrite>(pendingWrites);
                    pendingWrites.clear();
                    pendingWriteCount = 0;
                    queueDrained.signalAll();
                    break;
                }
            }
        } finally {
            writeLock.unlock();
        }
        if (expired == null) {
            return false;
        }
        SocketTimeoutException timeout = new SocketTimeoutException("Write timed out");
        for (PendingWrite w : expired) {
            w.complete(timeout);
        }
        return true;
    }

    private List<NIOStreamHandler> requesters() {
        List<NIOStreamHandler> list = new ArrayList<NIOStreamHandler>();
        for (PendingWrite w : pendingWrites) {
            if (w.requester != null && !list.contains(w.requester)) {
                list.add(w.requester);
            }
        }
        return list;
    }

    private static void rearm(List<NIOStreamHandler> requesters) {
        if (requesters != null) {
            for (NIOStreamHandler requester : requesters) {
                requester.armWrite();
            }
        }
    }

    /* ------------------------------------------------------------------ streams */

    /**
     * The socket's SO_TIMEOUT in milliseconds (0: no limit): how long blocking reads and writes wait at most.
     */
    public int soTimeout() {
        try {
            return channel.socket().getSoTimeout();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * A blocking input stream over this channel: reads wait for the connection up to the socket's SO_TIMEOUT.
     */
    public InputStream newInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n <= 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                return readBlocking(ByteBuffer.wrap(b, off, len), soTimeout());
            }

            @Override
            public int available() {
                return JeusSocketChannel.this.available();
            }

            @Override
            public void close() {
                JeusSocketChannel.this.close();
            }
        };
    }

    /**
     * A blocking output stream over this channel: writes wait for the connection up to the socket's SO_TIMEOUT.
     */
    public OutputStream newOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                writeFully(new ByteBuffer[]{ByteBuffer.wrap(b, off, len)}, soTimeout());
            }

            @Override
            public void close() {
                JeusSocketChannel.this.close();
            }
        };
    }

    /* ------------------------------------------------------------------ closing */

    /**
     * Closes the connection (sending a TLS close_notify when it can without waiting); queued writes fail.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (sslEngine != null && writeLock.tryLock()) {
            try {
                sslEngine.closeOutbound();
                if (!netOut.hasRemaining()) {
                    netOut.clear();
                    sslEngine.wrap(EMPTY, netOut);
                    netOut.flip();
                }
                channel.write(netOut);
            } catch (IOException ignored) {
                // closing anyway
            } finally {
                writeLock.unlock();
            }
        }
        try {
            channel.close();
        } catch (IOException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "closing " + channel, e);
            }
        }
        for (java.nio.channels.Selector waiter : waiters) {
            waiter.wakeup();
        }
        List<PendingWrite> failed;
        writeLock.lock();
        try {
            failed = new ArrayList<PendingWrite>(pendingWrites);
            pendingWrites.clear();
            pendingWriteCount = 0;
            queueDrained.signalAll();
        } finally {
            writeLock.unlock();
        }
        if (!failed.isEmpty()) {
            ClosedChannelException cause = new ClosedChannelException();
            for (PendingWrite w : failed) {
                w.complete(cause);
            }
        }
    }

    /* ------------------------------------------------------------------ helpers */

    /**
     * Waits until the connection is ready for ops, on a selector of the calling thread.
     *
     * @return false when the deadline passed
     */
    private boolean waitFor(int ops, long deadline) throws IOException {
        long timeout = 0;
        if (deadline > 0) {
            timeout = deadline - System.currentTimeMillis();
            if (timeout <= 0) {
                return false;
            }
        }
        java.nio.channels.Selector selector = waitSelector.get();
        if (selector == null || !selector.isOpen()) {
            selector = java.nio.channels.Selector.open();
            waitSelector.set(selector);
        }
        SelectionKey key = channel.register(selector, ops);
        waiters.add(selector);
        try {
            if (closed) {
                throw new ClosedChannelException();
            }
            int n = selector.select(timeout);
            if (closed) {
                throw new ClosedChannelException();
            }
            return n > 0 || deadline == 0 || System.currentTimeMillis() < deadline;
        } finally {
            waiters.remove(selector);
            key.cancel();
            selector.selectNow();
        }
    }

    /**
     * Moves as many bytes as dst has room for from src to dst.
     *
     * @return the bytes moved
     */
    public static int transfer(ByteBuffer src, ByteBuffer dst) {
        int n = Math.min(src.remaining(), dst.remaining());
        if (n == src.remaining()) {
            dst.put(src);
        } else {
            ByteBuffer part = src.duplicate();
            part.limit(part.position() + n);
            dst.put(part);
            src.position(src.position() + n);
        }
        return n;
    }

    /** grows a write-mode buffer by at least extra bytes, keeping [0, position) */
    private static ByteBuffer grow(ByteBuffer buffer, int extra) {
        ByteBuffer grown = ByteBuffer.allocate(buffer.capacity() + Math.max(extra, 1024));
        buffer.flip();
        grown.put(buffer);
        return grown;
    }

    private static boolean hasRemaining(ByteBuffer[] buffers) {
        for (ByteBuffer buffer : buffers) {
            if (buffer != null && buffer.hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "JeusSocketChannel[" + channel + (sslEngine != null ? ", TLS" : "") + "]";
    }

    /**
     * A write waiting in the queue.
     */
    private static final class PendingWrite {
        final ByteBuffer[] buffers;
        final CompletionHandler<Void> completionHandler;
        final long deadline;
        final NIOStreamHandler requester;

        PendingWrite(ByteBuffer[] buffers, CompletionHandler<Void> completionHandler, long deadline,
                     NIOStreamHandler requester) {
            this.buffers = buffers;
            this.completionHandler = completionHandler;
            this.deadline = deadline;
            this.requester = requester;
        }

        void complete(Throwable failure) {
            if (completionHandler == null) {
                return;
            }
            try {
                if (failure == null) {
                    completionHandler.completed(null);
                } else {
                    completionHandler.failed(failure);
                }
            } catch (Throwable t) {
                logger.log(Level.WARNING, "write completion handler failed", t);
            }
        }
    }
}
