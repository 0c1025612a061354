/*
 * Serves the servlet request body in two modes. In blocking mode, reads go straight to the wrapped
 * stream and are trimmed to a content-length limit, counted in bytesRead. Once a ReadListener is
 * set, reads are served from nonblockingBodyBuffer, which is refilled from the socket channel
 * without blocking. setReadListener checks the request state and captures the executor and context
 * loader. prepareReadEvent then installs a nonblocking stream handler and either dispatches
 * leftover header-buffer bytes as an AVAILABLE event or hands reading to the selector with
 * OP_READ. The selector calls back receiveContent or receiveException, which clear
 * delegatedToSelector under nonblockingReadLock and dispatch AVAILABLE, ALL_READ or ERROR
 * processors through executeEventProcessor.
 */
package jeus.servlet.engine.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import jeus.io.Selector;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamHandler;
import jeus.io.helper.IOComponentCreator;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.UnifiedConnector;
import jeus.servlet.connection.unified.UnifiedConnectorSocket;
import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.NIOEventProcessorHolder;
import jeus.servlet.engine.NIO_EVENT_TYPE;
import jeus.servlet.engine.NonblockingReadEventProcessor;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.StreamHandlerSocket;
import jeus.servlet.engine.UpgradeReadRequestProcessor;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.WebProperties;
import jeus.util.ExecutionContext;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class ServletInputStreamImpl extends ServletInputStream implements StreamContentReceiver {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");

    /**
     * The Executor used for processing async/nio event
     */
    public static final String NONBLOCKING_EVENT_EXECUTOR_ATTR_NAME = "jeus.servlet.nonBlockingEventExecutor";

    /**
     * Wrapped request stream used directly by blocking reads, mark/reset and readFully; the
     * nonblocking setup casts it to ServletNIOInputStream to take leftover bytes, its byte array
     * and to swap its backing stream.
     */
    final InputStream is;

    /**
     * Supplies the socket, async and upgrade state, the response and attributes that decide
     * whether and how nonblocking reading is set up.
     */
    HttpServletRequestImpl requestImpl;

    /**
     * Flag which indicates that all data has been read.
     */
    protected volatile boolean closed;

    /**
     * The number of bytes which have already been returned by read(). If mark
     * was called on the stream, this records the number of bytes read as of the
     * call to mark() to be used in a later call to reset().
     */
    long bytesRead;
    /**
     * Copy of bytesRead taken by mark() and restored by reset(), so limit accounting follows the
     * rewound stream.
     */
    long mark;

    /**
     * The number of bytes that must be read on this request. This is used only
     * if the content-length header is set.
     */
    long limit = -1;

    // blocking-io and nonblocking-io mix is not allowed
    protected ReadListenerWrapper readListenerWrapper;

    // true while reading is delegated to the selector thread
    protected volatile boolean delegatedToSelector;

    // need to wait for new AVAILABLE OpRead event: for the case when first data was arrived before service() method invocation
    protected boolean needToNotifyReadEvent;

    /**
     * The buffer holding the body data to create String, InputStream or Reader.
     */
    protected byte[] buffer;

    /**
     * Data which is ready for nonblocking read is placed in this.
     */
    protected volatile ServletNIOByteBuffer nonblockingBodyBuffer;

    /**
     * ServletNIOByteBuffer which has next body data when formatted request is
     * used.
     */
    protected ServletNIOByteBuffer nextBodyBuffer;

    /**
     * Lock object for the use of syncing
     */
    protected final Object nonblockingReadLock = new Object();

    /**
     * Handler for nonblocking channel reads, set by prepareReadEvent or
     * prepareEmulatedBlockingRead; once non-null it is kept, so prepareEmulatedBlockingRead
     * returns early and prepareReadEvent switches its mode instead of creating another.
     */
    private NIOStreamHandler nonBlockingModeStreamHandler;

    /**
     * True while content received from the stream handler is delivered in
     * nonblocking read mode.
     */
    private boolean nonBlockingReadMode;

    /**
     * This variable is not cleaned after use, but illegal state inputstream is
     * set.
     */
    private EmulatedBlockingInputStream blockingReadEmulatedInputStream;

    /**
     * NonblockingIOHandlerCreator which is initialized at prepareReadEvent
     */
    private NonBlockingIOHandlerCreator nonBlockingIOHandlerCreator;

    /**
     * Selector of the connector, captured in prepareReadEvent;
     * readAheadWithNonblockingSocketChannel registers the handler to it when no data is buffered.
     */
    private Selector selectorRef;

    /**
     * Lazily built toString text; volatile so other threads see the finished string, and a race
     * only builds it twice.
     */
    private volatile String debugInfo;

    /**
     * False until the first event is dispatched; executeEventProcessor schedules that first one
     * through the request and every later one through readListenerWrapper.
     */
    private boolean isFollowingEvent;

    /**
     * Context loader captured on the request thread so event processors on other threads can use
     * it.
     */
    private ContextLoader contextLoaderForNIORef;

    /**
     * Executor chosen once in setReferencesForNonBlockingIO, or copied from a previous stream;
     * event processors are built with it.
     */
    private Executor executorForNIORef;

    /**
     * Created only for upgrade; shared by reference when copied to a following stream.
     */
    private AtomicReference<NIOEventProcessorHolder> nioEventProcessorHolderRef;

    /**
     * Makes setReferencesForNonBlockingIO run its work at most once;
     * copyReferencesForNonBlockingIO also sets it, which turns a later setReferences call into a
     * no-op.
     */
    private boolean isReferencesForNonBlockingIOPrepared;

    /**
     * When true, this class neither removes nor adds OP_READ itself in prepareReadEvent and
     * readAheadWithNonblockingSocketChannel.
     */
    private boolean useSelectorThreadStrategy;

    /**
     * The stream starts in blocking mode with limit -1, so it is unbounded until setLimit is
     * called.
     */
    public ServletInputStreamImpl(InputStream is, HttpServletRequestImpl httpServletRequestImpl) {
        this.is = is;
        requestImpl = httpServletRequestImpl;
    }

    public InputStream getInputStream() {
        return is;
    }

    /**
     * Set the limit for this ServletInputStream.
     *
     * @param limit The limit for this ServletInputStream, -1 means
     *              no limitation
     */
    public void setLimit(long limit) {
        // Counters restart so bytesRead is measured against the new limit; any earlier mark point
        // is dropped with them.
        bytesRead = 0;
        mark = 0;
        this.limit = limit;
    }

    /**
     * Guard for nonblocking read and skip, called while holding nonblockingReadLock: reading is
     * illegal while the selector owns the read, or when no buffered byte remains, which are the
     * cases where isReady() answers false.
     */
    final void checkNonblockingReadState() throws IllegalStateException {
        boolean throwISE = false;
        if (delegatedToSelector) {
            throwISE = true;
        } else {
            // The volatile field is read once so the null check and hasRemaining test look at the
            // same buffer.
            ServletNIOByteBuffer tmpNIOBuffer = nonblockingBodyBuffer;
            if (tmpNIOBuffer == null || !tmpNIOBuffer.hasRemaining()) {
                throwISE = true;
            }
        }

        if (throwISE) {
            throw new IllegalStateException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3448));
        }
    }

    /**
     * Blocking mode skips by reading and discarding through skipInternal. In nonblocking mode,
     * after the state guard, a buffer that supports skipping just has its position advanced; any
     * other buffer falls back to skipInternal, which goes through read().
     */
    public long skip(long n) throws IOException {
        if (readListenerWrapper == null) {
            if(isFinished()) {
                return 0;
            }
            return skipInternal(n);
        } else {
            synchronized (nonblockingReadLock) {
                if(isFinished()) {
                    return 0;
                }
                checkNonblockingReadState();
            }

            // Read outside the lock; the guard above has just seen this field non-null with bytes
            // remaining.
            ServletNIOByteBuffer tmpNIOBuffer = nonblockingBodyBuffer;
            if (tmpNIOBuffer.skipSupported()) {
                int remaining = tmpNIOBuffer.remaining();
                // Skip is capped by buffered bytes and by the limit: with 100 buffered and n 500,
                // numSkip is 100; with limit 1000 and bytesRead 950 it drops to 50.
                int numSkip = (int) Math.min(remaining, n);
                // consideration of content-data
                if (limit != -1 && bytesRead + numSkip > limit) {
                    numSkip = (int) (limit - bytesRead);
                }
                tmpNIOBuffer.position(tmpNIOBuffer.position() + numSkip, true);

                if (numSkip > 0) {
                    bytesRead += numSkip;
                    // Reaching the limit fires ALL_READ; otherwise an emptied buffer triggers a
                    // read-ahead that refills it or hands reading to the selector. With limit -1
                    // the equality never holds, since bytesRead is never negative.
                    if (bytesRead == limit) {
                        // all read
                        notifyAllRead();
                    } else if (!tmpNIOBuffer.hasRemaining()) {
                        readAheadWithNonblockingSocketChannel(false);
                    }
                }

                return numSkip;
            } else {
                return skipInternal(n);
            }
        }
    }

    /**
     * Reads into a scratch array of at most MAX_SKIP_BUFFER_SIZE bytes until n bytes are consumed
     * or read returns -1; for n 5000 the reads are 2048, 2048 and 904, and n 0 returns 0 after one
     * zero-length read.
     */
    private long skipInternal(long n) throws IOException {
        long sk = 0;
        int size = (int) Math.min(MAX_SKIP_BUFFER_SIZE, n);
        byte[] skipBuffer = new byte[size];
        while (true) {
            int nr = read(skipBuffer, 0, (int) Math.min(skipBuffer.length, n - sk));
            if (nr > 0) {
                sk += nr;
            }
            if (nr == -1) {
                break;
            }
            if (sk >= n)
                break;
        }
        return sk;
    }

    /**
     * Goes through the array path; the byte is masked to 0..255 so a 0xFF byte is not mistaken for
     * the -1 end-of-stream value.
     */
    public int read() throws IOException {
        byte dest[] = new byte[1];
        int result = read(dest, 0, 1);
        return result > 0 ? ((int) dest[0]) & 0xff : result;
    }

    /**
     * Blocking mode trims len to the remaining limit and reads from the wrapped stream.
     * Nonblocking mode copies from nonblockingBodyBuffer; if that drains before len is met, it
     * pulls straight from the channel into dest. It then reads ahead, so the next isReady sees
     * fresh data or selector delegation.
     */
    public int read(byte[] dest, int off, int len) throws IOException {
        if (dest == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > dest.length - off) {
            throw new IndexOutOfBoundsException();
        }

        // One limit value is used for the whole call, even if setLimit runs meanwhile.
        long limit = this.limit;

        if (readListenerWrapper == null) { // blocking

            // With limit 100, bytesRead 90 and len 64, len becomes 10; once bytesRead reaches 100,
            // later calls return -1 without touching the stream.
            if (limit != -1) {
                if (bytesRead == limit) { // all read
                    return -1;
                }

                if (bytesRead + len > limit) {
                    len = (int) (limit - bytesRead);
                }

                int numRead = is.read(dest, off, len);
                if (numRead > 0) {
                    bytesRead += numRead;
                }
                return numRead;
            } else {

                // Without a content length the end of body is whatever the wrapped stream reports,
                // and bytesRead is left unchanged.
                return is.read(dest, off, len);
            }
        }

        // non-blocking

        synchronized (nonblockingReadLock) {
            if(isFinished()) {
                return -1;
            }
            checkNonblockingReadState();
        }

        // The lock covers only the state check; the buffer is then consumed without it, by the one
        // thread the listener contract lets read.
        ServletNIOByteBuffer tmpNIOBuffer = nonblockingBodyBuffer;

        int remaining = tmpNIOBuffer.remaining();
        // numRead is the smaller of buffered bytes and len, then capped by the limit: 30 buffered,
        // len 100, limit 1000 and bytesRead 980 give 20.
        int numRead = remaining < len ? remaining : len;

        // consideration of content-data
        if (limit != -1 && bytesRead + numRead > limit) {
            numRead = (int) (limit - bytesRead);
        }

        if (numRead > 0) {
            tmpNIOBuffer.get(dest, off, numRead);

            bytesRead += numRead;

            if (bytesRead == limit) {
                // all read
                notifyAllRead();
            } else {
                remaining = tmpNIOBuffer.remaining();
                // Buffer drained with room left in dest: the rest is filled directly from the
                // channel. The loop stops on 0, meaning nothing is readable now, or on -1, meaning
                // end, which fires ALL_READ and returns the bytes gathered so far.
                if (remaining == 0) {
                    // try read
                    int left = len - numRead;
                    if (left > 0) {
                        // consideration of content-data
                        if (limit != -1 && bytesRead + left > limit) {
                            left = (int) (limit - bytesRead);
                        }

                        // Wrapping at off + numRead lands channel bytes right after those copied
                        // from the buffer: off 0, len 100 and 30 copied give a 70-byte window
                        // starting at index 30.
                        ByteBuffer bb = ByteBuffer.wrap(dest, off + numRead, left);
                        while (true) {
                            int nr = NonBlockingContentReader.readFromSocketChannel(nonBlockingModeStreamHandler, bb);
                            if (nr == -1) {
                                notifyAllRead();
                                return numRead;
                            } else if (nr == 0) {
                                break;
                            }

                            bytesRead += nr;
                            numRead += nr;
                        }
                    }

                    // After the direct reads, either the body is complete or a read-ahead refills
                    // nonblockingBodyBuffer or delegates to the selector, leaving isReady false
                    // until content arrives.
                    if (bytesRead == limit) {
                        // all read case
                        notifyAllRead();
                    } else {
                        readAheadWithNonblockingSocketChannel(false);
                    }
                }
            }
        }

        return numRead;
    }

    public int readFully(byte[] dest) throws IOException {
        // readingBody is false here, so these bytes are never counted in bytesRead.
        return readFully(dest, 0, dest.length, false);
    }

    /**
     * @param readingBody true if reading is for request body
     */
    public int readFully(byte[] dest, int off, int len, boolean readingBody) throws IOException {
        // Loops on the wrapped stream until len bytes arrive, without limit trimming. End of
        // stream before any byte returns -1; end after a partial read throws EOFException, e.g.
        // len 10 with 6 read then -1. A zero-byte read just loops again.
        int n = 0;
        while (n < len) {
            int count = is.read(dest, off + n, len - n);
            if (count < 0) {
                if (n == 0) {
                    return -1;
                } else {
                    throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3441,
                            new Object[] { len, count }));
                }
            }
            n += count;
            // bytesRead is advanced only for body reads under a content length, keeping limit
            // accounting consistent with read().
            if (readingBody && limit != -1) {
                bytesRead += count;
            }
        }
        return n;
    }

    @Override
    public void mark(int readlimit) {
        // Ignored once a ReadListener is set. In blocking mode the bytesRead snapshot lets reset
        // restore the limit accounting together with the stream position.
        if (readListenerWrapper == null) {
            is.mark(readlimit);
            mark = bytesRead;
        }
    }

    @Override
    public boolean markSupported() {
        // not supported once a ReadListener is set
        return readListenerWrapper == null && is.markSupported();
    }

    @Override
    public void reset() throws IOException {
        // A no-op in nonblocking mode, matching markSupported returning false there.
        if (readListenerWrapper == null) {
            is.reset();
            bytesRead = mark;
        }
    }

    /**
     * Drains the body left under the content length. Without a limit getRemainedLength is 0, so
     * nothing is drained. A pending listener is dropped and reading switched to emulated blocking
     * over the nonblocking handler, so the loop can use the blocking read path with the reusable
     * array from RequestProcessor.
     */
    public void clearPostData() throws IOException {
        long toRead = getRemainedLength();
        if (toRead <= 0) {
            return;
        }

        if (readListenerWrapper != null) {
            // Clearing the wrapper makes read(), available() and isReady() take their blocking
            // branches from now on.
            readListenerWrapper = null;
            // switch to blocking read to use byte array returned from RequestProcessor
            nonBlockingReadMode = false;
            makeAndSetBlockingReadEmulatedInputStream(nonBlockingModeStreamHandler);
        }

        byte bytes[] = RequestProcessor.reusedByteArray.get();

        try {
            // read() also stops at the limit, so the loop ends when toRead hits zero or read
            // returns -1; an InterruptedIOException ends draining quietly.
            while (toRead > 0) {
                int n = read(bytes, 0, bytes.length);
                if (n == -1) {
                    break;
                }
                toRead -= n;
            }
        } catch (InterruptedIOException iioe) {
            /* Ignore, it's already been closed. */
        }
    }

    public long getRemainedLength() {
        // Bytes still due under the content length, e.g. limit 500 and bytesRead 120 give 380;
        // always 0 without a limit.
        return limit != -1 ? (limit - bytesRead) : 0;
    }

    public boolean hasDataRead() {
        // False without a limit even if bytes were read, since bytesRead is only maintained under
        // a limit.
        return limit != -1 && bytesRead > 0;
    }

    /**
     * Nonblocking read for formatted bodies: no limit trimming and bytesRead is untouched, so the
     * end is signalled only through closed. When the buffer drains it moves to nextBodyBuffer, if
     * any, and reads ahead only if the stream is not closed and no bytes remain.
     */
    final int nonBlockingReadForFormattedBody(byte dest[], int off, int len) throws IOException {

        synchronized (nonblockingReadLock) {
            if(isFinished()) {
                return -1;
            }
            checkNonblockingReadState();
        }

        ServletNIOByteBuffer tmpNIOBuffer = nonblockingBodyBuffer;

        int remaining = tmpNIOBuffer.remaining();
        int numRead = Math.min(remaining, len);

        if (numRead > 0) {
            tmpNIOBuffer.get(dest, off, numRead);

            if (!tmpNIOBuffer.hasRemaining()) {
                if (nextBodyBuffer != null) {
                    tmpNIOBuffer = getBodyBufferForFormattedBody(nextBodyBuffer);
                    nonblockingBodyBuffer = tmpNIOBuffer;
                }

                if (!closed && (tmpNIOBuffer == null || (!tmpNIOBuffer.hasRemaining()))) {
                    readAheadWithNonblockingSocketChannel(false);
                }
            }
        }

        return numRead;
    }

    @Override
    public int available() throws IOException {
        // Blocking mode asks the wrapped stream and reports 0 once finished. Nonblocking mode
        // reports only bytes already buffered, and 0 when finished, delegated to the selector or
        // without a buffer; the channel is never read here.
        if (readListenerWrapper == null) {
            if(isFinished()) {
                return 0;
            }
            return is.available();
        } else {
            synchronized (nonblockingReadLock) {
                if(isFinished()) {
                    return 0;
                }

                if (delegatedToSelector) {
                    return 0;
                } else {
                    ServletNIOByteBuffer tmpNIOBuffer = nonblockingBodyBuffer;
                    if (tmpNIOBuffer != null) {
                        return tmpNIOBuffer.remaining();
                    }
                }
            }
        }

        return 0;
    }

    /**
     * True when exactly limit bytes were counted or notifyAllRead set closed; without a limit only
     * closed can make it true.
     */
    public boolean isFinished() {
        // don't check tmpNIOBuffer.hasRemaining()
        // because they may remain AVAILABLE remained data when actual data is all read
        long limit = this.limit;
        return (limit != -1 && limit == bytesRead) || closed;
    }

    /**
     * Always false in blocking mode. While the selector owns the read it records
     * needToNotifyReadEvent, so the next content received fires AVAILABLE to the listener; it is
     * true only when buffered bytes remain.
     */
    public boolean isReady() {
        if (readListenerWrapper == null) {
            return false;
        }

        synchronized (nonblockingReadLock) {
            if(isFinished()) {
                return false;
            }
            ServletNIOByteBuffer tmpNIOBuffer = nonblockingBodyBuffer;
            if (delegatedToSelector) {
                needToNotifyReadEvent = true;
                return false;
            } else if (tmpNIOBuffer != null && tmpNIOBuffer.hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in order: a non-null listener, nonblocking support over a StreamHandlerSocket, no
     * listener already set, async or upgrading state, and no reader in use. It then wraps the
     * listener and captures references. A body already fully read yields only ALL_READ; otherwise
     * event preparation starts, and an IOException there clears the wrapper and goes straight to
     * the listener's onError.
     */
    public void setReadListener(ReadListener rl) {
        if (rl == null) {
            throw new NullPointerException(
                    JeusMessageBundles.getMessage(jeus.servlet.logger.message.JeusMessage_WebContainer2._3446));
        }

        if (!requestImpl.supportNonblockingIO() || !(requestImpl.getSocket() instanceof StreamHandlerSocket)) {
            throw new IllegalStateException(
                    JeusMessageBundles.getMessage(jeus.servlet.logger.message.JeusMessage_WebContainer2._3443));
        }

        if (readListenerWrapper != null) { // already set
            throw new IllegalStateException(
                    JeusMessageBundles.getMessage(jeus.servlet.logger.message.JeusMessage_WebContainer2._3444));
        }

        // nonblocking-io can be used only in following states
        if (!(requestImpl.isAsyncStarted() || requestImpl.isUpgrading())) {
            throw new IllegalStateException(
                    JeusMessageBundles.getMessage(jeus.servlet.logger.message.JeusMessage_WebContainer2._3445));
        }

        if (requestImpl.isUsingReader()) {
            throw new IllegalStateException(
                    JeusMessageBundles.getMessage(jeus.servlet.logger.message.JeusMessage_WebContainer2._3438));
        }

        readListenerWrapper = new ReadListenerWrapper(rl);

        // false selects the non-upgrade executor; it does nothing if references were already
        // prepared or copied.
        setReferencesForNonBlockingIO(false);

        // If the content length was already consumed by blocking reads, the listener gets ALL_READ
        // at once and no handler is set up.
        if(this.isFinished()) {
            notifyAllRead();
        } else {
            try {
                prepareReadEvent();
            } catch (IOException e) {
                if (logger.isLoggable(jeus.servlet.logger.message.JeusMessage_WebContainer2._3435_LEVEL)) {
                    logger.log(jeus.servlet.logger.message.JeusMessage_WebContainer2._3435_LEVEL,
                            jeus.servlet.logger.message.JeusMessage_WebContainer2._3435, requestImpl.getRequestURI(),
                            rl.getClass(), e);
                }

                // Clearing the wrapper returns read, available and isReady to blocking behaviour
                // after the failed setup.
                this.readListenerWrapper = null;
                rl.onError(e);
            }
        }
    }

    /**
     * Captures once, on the calling thread, what event processors need later: the context loader,
     * the selector-thread strategy property and an executor. The executor comes from the request
     * attribute, else the web thread pool for upgrade, else the context's async background pool.
     * Upgrade also gets a fresh holder reference.
     */
    public void setReferencesForNonBlockingIO(boolean isUpgrade) {
        if (isReferencesForNonBlockingIOPrepared) {
            return;
        }

        // The flag is set before the work, so a repeated call returns at once.
        isReferencesForNonBlockingIOPrepared = true;

        // ContextLoader
        ExecutionContext executionContext = ExecutionContext.getExecutionContext();
        ContextLoader tempContextLoader = (ContextLoader)executionContext.get("jeus.contextloader");
        // for upgrade and post-upgrade usecase
        if(tempContextLoader == null) {
            // The fallback reaches the servlet context's class loader through the async context.
            tempContextLoader = (ContextLoader) requestImpl.getAsyncContext().getRequest().getServletContext().getClassLoader();
        }

        this.contextLoaderForNIORef = tempContextLoader;

        WebProperties webProperties = tempContextLoader.getContext().getContextProperties();
        useSelectorThreadStrategy = webProperties.USE_SELECTOR_THREAD_STRATEGY.value;

        // Executor
        Executor tmpExecutor = (Executor) requestImpl.getAttribute(NONBLOCKING_EVENT_EXECUTOR_ATTR_NAME);

        if (tmpExecutor == null) { // not specified by programmer
            if(isUpgrade) {
                // for upgrade usecase, use web threadpool executor
                tmpExecutor = requestImpl.getThreadPoolManager().getWebThreadPoolExecutor();
            } else {
                // executor of background processor
                tmpExecutor = tempContextLoader.getContext().getAsyncBackgroundProcessorPool();
            }
        }
        executorForNIORef = tmpExecutor;

        if(isUpgrade) {
            AtomicReference<NIOEventProcessorHolder> tempHolderRef = new AtomicReference<>();
            tempHolderRef.set(new NIOEventProcessorHolder());
            nioEventProcessorHolderRef = tempHolderRef;
        }
    }

    /**
     * Shares the previous stream's context loader, executor and holder reference instead of
     * resolving them again, and marks references prepared so a later setReferencesForNonBlockingIO
     * does nothing.
     */
    public void copyReferencesForNonBlockingIO(ServletInputStreamImpl prevInputStream) {
        isReferencesForNonBlockingIOPrepared = true;
        this.contextLoaderForNIORef = prevInputStream.contextLoaderForNIORef;
        this.executorForNIORef = prevInputStream.executorForNIORef;
        this.nioEventProcessorHolderRef = prevInputStream.nioEventProcessorHolderRef;
    }

    /**
     * Get remained after reading request header. Can be used only on
     * prepareReadEvent.
     */
    final ServletNIOByteBuffer getRemainingData() throws IOException {
        // Body bytes ServletNIOInputStream already holds past the header, or null when there are
        // none; they pass through getBodyBufferForFormattedBody, which returns its argument
        // unchanged here.
        ServletNIOInputStream servletNIOInputStream = (ServletNIOInputStream) is;
        ServletNIOByteBuffer servletNIOByteBuffer = servletNIOInputStream.getRemainingData();
        if (servletNIOByteBuffer != null) {
            return getBodyBufferForFormattedBody(servletNIOByteBuffer);
        }

        return null;
    }

    /**
     * In prepareReadEvent, to allow preceding reads of ServletInputStream
     */
    void setByteArrayReference() {
        // Takes the ServletNIOInputStream's own array once; it later goes to
        // NonBlockingIOHandlerCreator and readInNonblockingMode, so nonblocking reads reuse that
        // memory.
        if (buffer != null) {
            return;
        }

        ServletNIOInputStream servletNIOInputStream = (ServletNIOInputStream) is;
        buffer = servletNIOInputStream.getBufferRef();
    }

    Selector getUnderlyingSelector() {
        // Assumes the request socket is a UnifiedConnectorSocket; the selector belongs to its
        // connector.
        UnifiedConnectorSocket con = (UnifiedConnectorSocket) requestImpl.getSocket();
        UnifiedConnector connector = con.getUnifiedConnector();
        return connector.getSelector();
    }

    /**
     * Check data remaining in socket buffer, and if remaining data exists
     * notify addeventAVAILABLE, otherwise set OP_READ to SelectionKey;
     */
    protected void prepareReadEvent() throws IOException {
        // The selector and byte array are captured before the handler, since
        // createNonblockingModeStreamHandler passes buffer to the creator. On first use a new
        // handler is built and its OP_READ removed unless the selector-thread strategy is used.
        // The response is prepared for emulated blocking writes on the same handler, and the
        // channel is made nonblocking. An existing handler is only switched to nonblocking mode.
        UnifiedConnectorSocket con = (UnifiedConnectorSocket) requestImpl.getSocket();

        selectorRef = getUnderlyingSelector();

        setByteArrayReference();

        if (nonBlockingModeStreamHandler == null) {
            NIOStreamHandler nonblockingModeStreamHandler = (NIOStreamHandler) createNonblockingModeStreamHandler(con, true);
            nonBlockingModeStreamHandler = nonblockingModeStreamHandler;

            if (!useSelectorThreadStrategy) {
                // remove OP_READ; it is added again when reading is delegated to the selector
                nonblockingModeStreamHandler.removeEventOp(SelectionKey.OP_READ);
            }

            requestImpl.getResponse().prepareEmulatedBlockingWrite(nonblockingModeStreamHandler);

            con.getChannel().configureBlocking(false);
        } else {
            changeToNonblockingReadMode();
        }

        // Leftover body bytes fire AVAILABLE at once. Otherwise read-ahead runs with
        // onPrepareReadEvent true, which fires AVAILABLE if the channel already has bytes, or sets
        // needToNotifyReadEvent so the first arrival fires it.
        ServletNIOByteBuffer initialBodyBuffer = getRemainingData();

        if (initialBodyBuffer != null) {
            nonblockingBodyBuffer = initialBodyBuffer;
            if (logger.isLoggable(jeus.servlet.logger.message.JeusMessage_WebContainer2._3521_LEVEL)) {
                logger.log(jeus.servlet.logger.message.JeusMessage_WebContainer2._3521_LEVEL,
                        jeus.servlet.logger.message.JeusMessage_WebContainer2._3521, initialBodyBuffer);
            }
            executeEventProcessor(NIO_EVENT_TYPE.AVAILABLE, null);
        } else {
            readAheadWithNonblockingSocketChannel(true);
        }
    }

    /**
     * Switches the creator to nonblocking reads over buffer and puts the emulated blocking stream
     * into an illegal state. Blocking reads through the wrapped stream then cannot compete with
     * listener reads; the assertions expect both to exist already.
     */
    private void changeToNonblockingReadMode() {
        assert buffer != null;

        nonBlockingIOHandlerCreator.changeToNonblockingReadMode(buffer);

        nonBlockingReadMode = true;

        // change to illegal state in order to prohibiting all inputstream operations
        assert blockingReadEmulatedInputStream != null;
        blockingReadEmulatedInputStream.setToIllegalState();
    }

    /**
     * Try reading in memory only. If there is no data, register OP_READ on
     * the selector.
     *
     * @throws IOException
     */
    final void readAheadWithNonblockingSocketChannel(boolean onPrepareReadEvent) throws IOException {
        // Three outcomes: null is treated as end of body and fires ALL_READ; a buffer with bytes
        // is installed, and AVAILABLE fires only during preparation, since otherwise the caller's
        // next isReady sees it. An empty result hands reading to the selector, so receiveContent
        // delivers the next bytes.
        ServletNIOByteBuffer byteBuffer = readFromSocketBuffer();

        if (byteBuffer == null) {
            notifyAllRead();
            return;
        }

        // The empty marker is installed too, so isReady and available report no bytes while the
        // selector owns the read.
        nonblockingBodyBuffer = byteBuffer;

        if (byteBuffer.hasRemaining()) {
            if (logger.isLoggable(jeus.servlet.logger.message.JeusMessage_WebContainer2._3503_LEVEL)) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, jeus.servlet.logger.message.JeusMessage_WebContainer2._3503,
                            byteBuffer.remaining(), onPrepareReadEvent, new ApplicationCallTrace(null));
                } else {
                    logger.log(jeus.servlet.logger.message.JeusMessage_WebContainer2._3503_LEVEL,
                            jeus.servlet.logger.message.JeusMessage_WebContainer2._3503, byteBuffer.remaining(),
                            onPrepareReadEvent);
                }
            }

            if (onPrepareReadEvent) {
                executeEventProcessor(NIO_EVENT_TYPE.AVAILABLE, null);
            }
        } else {
            if (logger.isLoggable(jeus.servlet.logger.message.JeusMessage_WebContainer2._3502_LEVEL)) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, jeus.servlet.logger.message.JeusMessage_WebContainer2._3502, onPrepareReadEvent,
                            new ApplicationCallTrace(null));
                } else {
                    logger.log(jeus.servlet.logger.message.JeusMessage_WebContainer2._3502_LEVEL,
                            jeus.servlet.logger.message.JeusMessage_WebContainer2._3502, onPrepareReadEvent);
                }
            }

            sendBodyRequest();

            // Set before the handler is registered and OP_READ added, so a receiveContent arriving
            // right after clears it instead of being overwritten.
            delegatedToSelector = true;

            // During preparation the listener has not yet been told anything, so the first arrival
            // must fire AVAILABLE; otherwise only a later isReady returning false sets this.
            needToNotifyReadEvent = onPrepareReadEvent;

            NIOStreamHandler tempNonblockingModeStreamHandler = nonBlockingModeStreamHandler;

            if (!tempNonblockingModeStreamHandler.isRegistered()) {
                tempNonblockingModeStreamHandler.registerTo(selectorRef);
            }

            if (!useSelectorThreadStrategy) {
                tempNonblockingModeStreamHandler.addEventOp(SelectionKey.OP_READ);
            }
        }
    }

    /**
     * Runs just before reading is delegated to the selector.
     */
    void sendBodyRequest() throws IOException {
        // hook for subclasses; does nothing here
    }

    /**
     * Called from prepareReadEvent() to create the stream handler.
     */
    StreamHandler createNonblockingModeStreamHandler(UnifiedConnectorSocket con, boolean nonBlockingRead)
            throws IOException {
        // Detaches the connection's current handler from the selector so the new one owns the
        // channel. On the first exchange the main handler is unregistered and the exchange flag
        // set; later exchanges unregister the current handler and clear its selector. The new
        // handler gets this stream as content receiver, so its reads arrive in receiveContent and
        // receiveException.
        UnifiedConnector con2 = con.getUnifiedConnector();

        // for creating ChannelNIOReader
        IOComponentCreator ioComponentCreator = con2.getIOComponentCreator();

        if (con.isNeedStreamHandlerExchange()) {
            con.getStreamHandler().unregister(); // remove OP_READ
            // doesn't affect in updating old value cache of this reader
            con.getStreamHandler().setSelector(null);
        } else {
            con.getMainStreamHandler().unregister(); // remove OP_ALL
            con.setNeedStreamHandlerExchange(true);
        }

        // setting nonblocking-read-mode
        this.nonBlockingReadMode = nonBlockingRead;

        nonBlockingIOHandlerCreator = new NonBlockingIOHandlerCreator(buffer, nonBlockingRead);

        return ioComponentCreator.createStreamHandler(con, this, nonBlockingIOHandlerCreator, null);
    }

    /**
     * Try reading in memory buffer of channel.
     *
     * @throws IOException
     */
    final ServletNIOByteBuffer readFromSocketBuffer() throws IOException {
        // Reads into buffer without blocking: a null result stays null, bytes are wrapped by
        // getBodyBuffer, and an empty read maps to the shared EMPTY_SOCKET_CHANNEL_BYTE_BUFFER.
        ServletNIOByteBuffer byteBuffer = null;

        ByteBuffer bb = NonBlockingContentReader.readInNonblockingMode(nonBlockingModeStreamHandler, buffer);
        if (bb != null) {
            if (bb.hasRemaining()) {
                byteBuffer = getBodyBuffer(bb);
            } else {
                // reading is not possible right now
                byteBuffer = EMPTY_SOCKET_CHANNEL_BYTE_BUFFER;
            }
        }

        return byteBuffer;
    }

    /**
     * Builds the processor for the event, the upgrade variant with the HttpUpgradeHandler while
     * upgrading or upgraded, otherwise the plain one. The first event is scheduled through the
     * request and later ones through readListenerWrapper.executeEvent.
     */
    void executeEventProcessor(NIO_EVENT_TYPE eventType, Throwable t) {
        NonblockingReadEventProcessor eventProcessor;

        // ensure visibility
        Executor tempExecutor = this.executorForNIORef;

        if (!requestImpl.isUpgraded() && !requestImpl.isUpgrading()) {
            eventProcessor = new NonblockingReadEventProcessor(tempExecutor, this, eventType, this.useSelectorThreadStrategy, t);
        } else {
            eventProcessor = new UpgradeReadRequestProcessor(tempExecutor, requestImpl.getHttpUpgradeHandler(), this, eventType, this.useSelectorThreadStrategy, t);
        }

        if (isFollowingEvent) {
            readListenerWrapper.executeEvent(eventProcessor);
        } else {
            // The first event is scheduled through the request
            isFollowingEvent = true;
            requestImpl.scheduleNIOEventProcessor(eventProcessor);
        }
    }

    public boolean requireSequentialProcess() {
        return true;
    }

    /**
     * Selector-side callback. In nonblocking mode the EOF marker clears delegation, runs the
     * checkEOFExceptionCondition hook and fires ALL_READ. Data is installed as the new buffer and
     * fires AVAILABLE only if isReady was refused meanwhile or during preparation. Any IOException
     * becomes an ERROR event. In blocking mode one byte, masked to 0..255, or -1 at EOF feeds the
     * emulated stream.
     */
    public final void receiveContent(Object contentObj, StreamHandler requiredReader, byte[] requiredArgs) {
        if (nonBlockingReadMode) {
            assert readListenerWrapper != null;

            try {
                ByteBuffer bb = (ByteBuffer) contentObj;
                if (bb == NonBlockingContentReader.EOF) {
                    checkAndSetNonBlockingReadStatus((NIOStreamHandler) requiredReader);
                    checkEOFExceptionCondition();
                    notifyAllRead();
                } else {
                    ServletNIOByteBuffer tmpNIOBuffer = getBodyBuffer(bb);
                    if (tmpNIOBuffer != null) {
                        // The buffer is published before delegation is cleared, so a thread that
                        // sees delegatedToSelector false finds the new bytes.
                        nonblockingBodyBuffer = tmpNIOBuffer;

                        boolean needReadEvent = checkAndSetNonBlockingReadStatus((NIOStreamHandler) requiredReader);

                        if (needReadEvent) {
                            if (logger.isLoggable(jeus.servlet.logger.message.JeusMessage_WebContainer2._3501_LEVEL)) {
                                logger.log(jeus.servlet.logger.message.JeusMessage_WebContainer2._3501_LEVEL, jeus.servlet.logger.message.JeusMessage_WebContainer2._3501);
                            }
                            executeEventProcessor(NIO_EVENT_TYPE.AVAILABLE, null);
                        }
                    }
                }
            } catch (IOException ioe) {
                executeEventProcessor(NIO_EVENT_TYPE.ERROR, ioe);
            }
        } else {
            assert blockingReadEmulatedInputStream != null;
            // only one byte is received
            ByteBuffer bb = (ByteBuffer)contentObj;
            blockingReadEmulatedInputStream.onRead(bb == NonBlockingContentReader.EOF ? -1 : bb.get() & 0xFF);
        }
    }

    /**
     * Removes OP_READ so the selector stays quiet until the next delegation. It then, under the
     * lock, clears delegatedToSelector and consumes needToNotifyReadEvent, so each pending
     * notification yields at most one AVAILABLE event.
     */
    private boolean checkAndSetNonBlockingReadStatus(NIOStreamHandler requiredReader) throws IOException {
        boolean needReadEvent = false;

        requiredReader.removeEventOp(SelectionKey.OP_READ);

        synchronized (nonblockingReadLock) {
            delegatedToSelector = false;
            // isReady() was called while reading was delegated to the selector
            if (needToNotifyReadEvent) {
                needToNotifyReadEvent = false;
                needReadEvent = true;
            }
        }

        return needReadEvent;
    }

    /**
     * Runs before ALL_READ on EOF; an EOFException thrown here is turned into an ERROR event by
     * receiveContent.
     */
    void checkEOFExceptionCondition() throws EOFException {
        // not this checking case
    }

    /**
     * Overridable wrapping of channel bytes; here a SocketChannelByteBuffer.
     */
    ServletNIOByteBuffer getBodyBuffer(ByteBuffer bb) throws IOException {
        return new SocketChannelByteBuffer(bb);
    }

    /**
     * Returns its argument unchanged here; getRemainingData and the formatted-body read pass
     * buffers through it.
     */
    ServletNIOByteBuffer getBodyBufferForFormattedBody(ServletNIOByteBuffer servletNIOByteBuffer)
            throws IOException {
        return servletNIOByteBuffer;
    }

    /**
     * closed guards the dispatch, so ALL_READ is sent at most once per stream, and it also makes
     * isFinished true from then on.
     */
    protected void notifyAllRead() {
        if (!closed) {
            closed = true;
            executeEventProcessor(NIO_EVENT_TYPE.ALL_READ, null);
        }
    }

    /**
     * In nonblocking mode a non-null exception becomes an ERROR event and null is ignored. In
     * blocking emulation the exception is wrapped as an IOException when needed and handed to the
     * emulated stream.
     */
    public void receiveException(Exception taskException, StreamHandler requiredReader) {
        if (nonBlockingReadMode) {
            if(taskException != null) {
                executeEventProcessor(NIO_EVENT_TYPE.ERROR, taskException);
            }
        } else {
            // Exception is set to the stream that was registered as 'blocking-read' mode
            IOException ioe = null;
            if(taskException instanceof IOException) {
                ioe = (IOException)taskException;
            } else {
                ioe = new IOException(taskException);
            }
            assert blockingReadEmulatedInputStream != null;
            blockingReadEmulatedInputStream.onException(ioe);
        }
    }

    public ReadListenerWrapper getReadListenerWrapper() {
        return readListenerWrapper;
    }

    void closeNonBlockingStreamHandler() {
        // A local copy is checked and closed; nothing happens when no handler was created.
        NIOStreamHandler nonBlockingModeStreamHandler = this.nonBlockingModeStreamHandler;
        if(nonBlockingModeStreamHandler != null) {
            nonBlockingModeStreamHandler.close(null);
        }
    }

    /**
     * Read Emulator over nonblocking read.
     */
    public void prepareEmulatedBlockingRead(NIOStreamHandler nonBlockingHandler) {

        // Lets blocking reads run over a nonblocking handler: the handler is adopted only if none
        // is set, and the wrapped stream's backing stream becomes an EmulatedBlockingInputStream.
        // That stream is fed by receiveContent and receiveException while not in nonblocking read
        // mode.
        if (nonBlockingModeStreamHandler != null) {
            return;
        }

        this.nonBlockingModeStreamHandler = nonBlockingHandler;
        makeAndSetBlockingReadEmulatedInputStream(nonBlockingHandler);
    }

    private void makeAndSetBlockingReadEmulatedInputStream(NIOStreamHandler nonBlockingHandler) {
        EmulatedBlockingInputStream blockingEmulatedInputStream = new EmulatedBlockingInputStream(nonBlockingHandler);
        changeInputStream(blockingEmulatedInputStream);

        // Kept so receiveContent, receiveException and changeToNonblockingReadMode can reach the
        // emulated stream.
        this.blockingReadEmulatedInputStream = blockingEmulatedInputStream;
    }

    private void changeInputStream(EmulatedBlockingInputStream emulatedReadIS) {
        // Only the backing stream of the ServletNIOInputStream changes; the is field keeps the
        // same object.
        ServletNIOInputStream servletNIOInputStream = (ServletNIOInputStream) is;
        servletNIOInputStream.changeBackingInputStream(emulatedReadIS);
    }

    @Override
    public String toString() {

        // Computed from the socket on first call and cached; later calls return the same text.
        String tempDebugInfo = debugInfo;

        if (tempDebugInfo == null) {
            tempDebugInfo = getClass().getSimpleName() + "[" + requestImpl.getSocket() + "]";
            debugInfo = tempDebugInfo;
        }

        return tempDebugInfo;
    }

    public HttpServletRequestImpl getRequestImpl() {
        return requestImpl;
    }

    public Executor getExecutorForNIORef() {
        return executorForNIORef;
    }

    public AtomicReference<NIOEventProcessorHolder> getNioEventProcessorHolderRef() {
        return nioEventProcessorHolderRef;
    }

    public ContextLoader getContextLoaderForNIO() {
        return contextLoaderForNIORef;
    }

    /**
     * Upper bound on the scratch array used by skipInternal.
     */
    static final int MAX_SKIP_BUFFER_SIZE = 2048;

    /**
     * Shared marker that readFromSocketBuffer returns when nothing is readable;
     * readAheadWithNonblockingSocketChannel checks hasRemaining on it and delegates to the
     * selector when it has none.
     */
    static final EmptySocketChannelByteBuffer EMPTY_SOCKET_CHANNEL_BYTE_BUFFER = new EmptySocketChannelByteBuffer();
}
