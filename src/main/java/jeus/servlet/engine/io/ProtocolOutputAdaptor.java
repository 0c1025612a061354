/*
 * Buffers a servlet response body in a byte array that begins with a reserved web-server header
 * area, serializes the status line and headers into a separate header array, and sends both either
 * through blocking subclass flushes or through a nonblocking NIO stream handler. Every content
 * write first calls beforeWrite to clip the length to the remaining declared content length, then
 * copies into httpBody at bufferCount, then calls afterWrite to count the bytes and close the
 * buffer once the declared length is reached. In nonblocking mode, a write the handler cannot
 * finish at once sets delegatedToSelector and leaves the rest to a completion handler. Flags
 * guarded by nonBlockingWriteLock connect isReady, write-available events and the final flush, and
 * a latch lets the thread that issued the last write wait for it to finish. Long strings are
 * encoded chunk by chunk by StringCompletionHandler, and the encoding moves to the system thread
 * pool when a chunk completes on a selector thread.
 */
package jeus.servlet.engine.io;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.List;
import java.util.Map;

import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.NIOSelector;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.net.util.CompletionHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.http2.Http2WriteProcessor;
import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.NIO_EVENT_TYPE;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.HexaDump;
import jeus.util.JeusProperties;
import jeus.util.TargetableOutputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.Work;

public abstract class ProtocolOutputAdaptor {
    /**
     * Shared by the adaptor and its completion handlers for the NIO trace, dump and completion
     * messages.
     */
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");

    /**
     * Used as the status line when ResponseInfo has none, so serializeHeader copies nothing for
     * it.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    /**
     * Default number of characters encoded per step in writeStringNonblocking and its chunked
     * writes: 0x040000 is 262144 characters. Used only when the request carries no threshold
     * attribute.
     */
    protected static final int DEFAULT_CHAR_CONVERSION_SIZE_THRESHOLD = 0x040000;

    protected static final byte[] NEW_LINE = "\r\n".getBytes();

    /**
     * Read once from a system property and 10240 bytes when unset. It is the initial capacity of
     * each per-thread serialization buffer created by getHeaderBodySerializationBuffer.
     */
    static final int HEADER_BODY_SERIALIZATION_THRESHOLD = Integer.getInteger("jeus.servlet.response" +
            ".headerBodySerializationThreshold", 10240);
    /**
     * Per-thread cache of the direct-buffer stream used when the real output is an
     * EmulatedBlockingOutputStream. The soft reference lets the garbage collector drop it under
     * memory pressure, and the getter then builds a new one.
     */
    private static final ThreadLocal<SoftReference<TargetableOutputStream>> HEADER_BODY_SERIALIZATION_DIRECT_BUFFER
            = new ThreadLocal<SoftReference<TargetableOutputStream>>();
    /**
     * Per-thread cache of the heap-array stream used for every other kind of real output. It is
     * reclaimed and rebuilt the same way as the direct-buffer cache.
     */
    private static final ThreadLocal<SoftReference<TargetableOutputStream>> HEADER_BODY_SERIALIZATION_HEAP_BUFFER =
            new ThreadLocal<SoftReference<TargetableOutputStream>>();

    /**
     * Pool that runs ConversionTask, so that encoding the later chunks of a long string happens
     * off the selector or HTTP/2 write thread.
     */
    private static final ManagedThreadPool systemThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();

    /**
     * Blocking-mode output. It can be swapped with setOutputStream.
     */
    protected OutputStream out;
    protected final WebServerOutputStream webServerOutputStream;
    /**
     * Header array. The first webServerHeaderSize bytes are reserved for the web-server header,
     * then come optional WJP attributes, the status line and the header lines. headerCount is the
     * end offset of this data.
     */
    protected byte[] httpHeader;
    /**
     * Body array. The first webServerHeaderSize bytes are reserved and content follows, so
     * bufferCount is both the write position and the end of the buffered content.
     */
    protected byte[] httpBody;
    /**
     * If zero or negative, bytes are copied into the buffer chunk by chunk through prepareBuffer().
     * If positive, bytes exceeding the free space by at most realMaxBufferLength * bufferingThreshold
     * are copied through the buffer with intermediate flushes; larger arrays are written directly
     * in pieces of bigByteArrayWriteFactor bytes.
     */
    private final int bufferingThreshold;
    /**
     * Piece size, in bytes, used when write(byte[],int,int) sends a large array directly. It comes
     * from a container property.
     */
    protected final int bigByteArrayWriteFactor;
    /**
     * Timeout handed to every asynchronous write on the NIO stream handler.
     */
    protected final int timeout;
    /**
     * Equal to httpBody.length, reserved bytes included. getFreeSpaceSize subtracts bufferCount
     * from it.
     */
    protected int bufferSize;
    /**
     * Space for content alone: bufferSize minus webServerHeaderSize. It is set in setBodyBuffer
     * and sizes the copy-and-flush chunks in write(byte[],int,int).
     */
    protected int realMaxBufferLength;
    protected int webServerHeaderSize;
    protected int headerCount;
    protected int bufferCount;
    /**
     * Set once the header has been handed to the output. The nonblocking path clears it again if
     * that write throws.
     */
    protected boolean committed;
    /**
     * While set, beforeWrite returns 0, so every write silently drops its data.
     */
    protected boolean bufferClosed;
    /**
     * Declared content length. A negative value (the initial -1) means no limit; beforeWrite and
     * afterWrite test for >= 0.
     */
    protected long maxContentLength;
    /**
     * Bytes accepted so far. afterWrite adds to it, and nonblocking writes add to it only when
     * their completion handler runs.
     */
    protected long contentCount;
    @Deprecated
    protected StreamHandler streamHandler;
    protected NIOStreamHandler nonblockingModeStreamHandler;
    private final boolean isUpgrade;

    /**
     * Guards delegatedToSelector, needToNotifyWriteEvent, needFinalCleanupWithLastPacketBySelector
     * and the handlers' reads of finalCleanupLatch, so that application threads and selector
     * threads agree on them.
     */
    protected final Object nonBlockingWriteLock = new Object();
    /**
     * True while an asynchronous write is pending. writeStringNonblocking throws while it is set,
     * isReady reports false, and completion or failure clears it.
     */
    protected volatile boolean delegatedToSelector;
    /**
     * Set by isReady when it had to answer false. The next completion clears it and fires an
     * AVAILABLE event.
     */
    private boolean needToNotifyWriteEvent;
    /**
     * When set, the next completion on a selector thread sends the last packet instead of firing
     * events or releasing the latch.
     */
    protected boolean needFinalCleanupWithLastPacketBySelector;
    /**
     * Created only when a last write is left to the selector. writeByNIOStreamHandler waits on it,
     * and the handlers count it down, with an exception when the write failed.
     */
    protected volatile NioCompletionLatch finalCleanupLatch;

    /**
     * When present, serializeHeader writes WJP response attributes right after the reserved bytes
     * and before the status line.
     */
    protected WJPHeader wjpHeader;

    /**
     * Constructor
     *
     * @param out                   out underlying output stream
     * @param webServerOutputStream webServerOutputStream
     * @param header                header buffer
     * @param body                  body buffer
     * @param isUpgrade             isUpgraded of HTTPConnection
     * @param bufferingThreshold    buffering threshold
     */
    protected ProtocolOutputAdaptor(OutputStream out,
                                    WebServerOutputStream webServerOutputStream,
                                    byte[] header,
                                    byte[] body,
                                    int bufferingThreshold,
                                    boolean isUpgrade) {
        this.out = out;
        this.webServerOutputStream = webServerOutputStream;
        // The timeout is copied from the stream once, so later changes to the stream do not reach
        // this adaptor.
        this.timeout = webServerOutputStream.timeout;
        httpHeader = header;
        this.bufferingThreshold = bufferingThreshold;
        this.isUpgrade = isUpgrade;
        maxContentLength = -1;
        // Size of the reserved prefix at the start of both arrays. Both counters start there.
        webServerHeaderSize = webServerOutputStream.getWebServerHeaderSize();

        this.httpBody = body;
        // Both counters start past the reserved bytes, so the first content byte is at offset
        // webServerHeaderSize.
        bufferSize = body.length;
        headerCount = webServerHeaderSize;
        bufferCount = webServerHeaderSize;

        WebProperties containerProperties = PropertyUtil.getContainerProperties();
        // The factor is fixed when the adaptor is built. Later changes to the property do not
        // affect this instance.
        this.bigByteArrayWriteFactor = containerProperties.BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR.value;
    }

    void setOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Swaps in a new body array and resets both counters to the end of the reserved area, so any
     * buffered content and serialized header count are dropped. For example, an 8192-byte body
     * with an 8-byte reserved area gives realMaxBufferLength 8184.
     */
    public void setBodyBuffer(byte[] body) {
        this.httpBody = body;
        this.bufferSize = body.length;
        this.headerCount = webServerHeaderSize;
        this.bufferCount = webServerHeaderSize;

        this.realMaxBufferLength = bufferSize - webServerHeaderSize;
    }

    boolean isEmpty() {
        // True only before the commit and while neither the body nor the header has grown past the
        // reserved prefix.
        return !committed && bufferCount <= webServerHeaderSize && headerCount <= webServerHeaderSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getHttpHeaderSize() {
        // Length of the serialized header without the reserved web-server header bytes.
        return headerCount - webServerHeaderSize;
    }

    void setMaxContentLength(long len) {
        maxContentLength = len;
    }

    protected long getContentCount() {
        return contentCount;
    }

    /**
     * Returns how many of len bytes may be written: 0 once the buffer is closed, otherwise len
     * clipped to what the declared length still allows. For example, with a limit of 100, 90 bytes
     * already counted and len 25, it returns 10. The closed check comes first, so a closed adaptor
     * with no body returns 0 and does not throw.
     */
    protected final long beforeWrite(long len) {
        if (bufferClosed) {
            return 0;
        }

        if (maxContentLength >= 0) {
            long diff = maxContentLength - contentCount;
            len = len > diff ? diff : len;
        }

        if (httpBody == null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3468));
        }

        return len;
    }

    protected void afterWrite(long count) throws IOException {
        // Adds the bytes this write accepted, including partial progress passed from finally
        // blocks.
        contentCount += count;

        // Only an exact match closes the buffer. An uncommitted response is flushed first, so the
        // header and all content go out together before further writes are dropped.
        if (maxContentLength >= 0 && maxContentLength == contentCount) {
            if (!committed)
                flush(true, false);

            bufferClosed = true;
        }
    }

    /**
     * Write a byte.
     * Only to write content, not header because the response header is written by method to serialize only.
     *
     * @param b byte to be written
     * @throws IOException if an I/O error has occurred
     */
    protected void write(int b) throws IOException {
        long canBeWritten = beforeWrite(1);
        if (canBeWritten == 0) {
            return;
        }

        try {
            // Asks the subclass to make at least one byte of room, which may flush the buffer
            // first.
            prepareBuffer(1, 1);
            httpBody[bufferCount++] = (byte) b;
        } finally {
            // Runs in finally, so the count and the length-limit check are applied even when the
            // copy path throws.
            afterWrite(1);
        }
    }

    /**
     * Write a series of bytes.
     * Only to write content, not header because the response header is written by method to serialize only.
     *
     * @param b   byte to be written
     * @param off offset to be written
     * @param len length to be written
     * @throws IOException if an I/O error has occurred
     */
    protected void write(byte b[], int off, int len) throws IOException {
        if (len < 0) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3450));
        }

        // Bytes actually placed or sent. The finally block passes them to afterWrite, so a write
        // interrupted by a failing flush still counts what went through.
        int writtenBytes = 0;
        try {
            if (bufferingThreshold <= 0) {
                // Buffering disabled: copy chunk by chunk into buffers supplied by prepareBuffer().
                long max = beforeWrite(len);
                while (len > 0 && max > 0) {
                    // The subclass returns how many bytes fit now, never asked for more than max.
                    // It may flush to make room.
                    int currentMax = prepareBuffer(1, max);

                    int currentLen = (len > currentMax) ? currentMax : len;
                    System.arraycopy(b, off, httpBody, bufferCount, currentLen);

                    len -= currentLen;
                    max -= currentLen;
                    off += currentLen;

                    // When this chunk overshot the allowed total, only currentLen + max bytes are
                    // kept. For example, max 5 and currentLen 8 leave max at -3, so bufferCount
                    // grows by 5.
                    if (max < 0) {
                        bufferCount += currentLen + max;
                        writtenBytes += currentLen + max;
                        break;
                    }

                    bufferCount += currentLen;
                    writtenBytes += currentLen;
                }
            } else {
                // Buffering enabled: data that fits is copied into the buffer,
                // moderately larger data is copied through the buffer with intermediate flushes,
                // and large arrays are written directly without copying.
                int max = (int) beforeWrite(len);
                if (max > 0) {
                    int currentLen = (len > max) ? max : len;

                    // Free space is measured to the end of the array. bufferCount already includes
                    // the reserved prefix.
                    int freeSpaceSize = getFreeSpaceSize();
                    if (currentLen <= freeSpaceSize) {
                        // Fits in the remaining buffer space.

                        System.arraycopy(b, off, httpBody, bufferCount, currentLen);
                        bufferCount += currentLen;

                        writtenBytes = currentLen;
                    } else if (currentLen - freeSpaceSize <=
                            (realMaxBufferLength * bufferingThreshold)) {
                        // Fill the buffer, flush it, and repeat until all bytes are copied.

                        int remainedLen = currentLen;
                        // The first copy fills the remaining space exactly, then each flush is
                        // expected to empty the buffer so that later copies of up to
                        // realMaxBufferLength bytes fit. For example, with free 100,
                        // realMaxBufferLength 1000, threshold 2 and 1500 bytes: the excess 1400 is
                        // at most 2000, so the loop copies 100, flushes, copies 1000, flushes and
                        // copies 400. The last 400 stay buffered.
                        int lengthToCopy = freeSpaceSize;
                        while (remainedLen > 0) {
                            System.arraycopy(b, off, httpBody, bufferCount, lengthToCopy);
                            bufferCount += lengthToCopy;

                            writtenBytes += lengthToCopy;
                            remainedLen -= lengthToCopy;

                            if (remainedLen > 0) {
                                // A null array with zero length asks the subclass to flush only
                                // what is buffered.
                                internalFlush(true, false, null, 0, 0);
                                off += lengthToCopy;
                                lengthToCopy = (remainedLen <= realMaxBufferLength) ? remainedLen : realMaxBufferLength;
                            }
                        }
                    } else {
                        // Write the array directly in pieces of at most bigByteArrayWriteFactor bytes.
                        int bigByteArrayWriteThreshold = this.bigByteArrayWriteFactor;
                        int offsetToWrite = off;
                        int remainedLen = currentLen;
                        while (remainedLen > 0) {
                            int sizeToWrite = (remainedLen < bigByteArrayWriteThreshold) ? remainedLen :
                                    bigByteArrayWriteThreshold;
                            internalFlush(true, false, b, offsetToWrite, sizeToWrite);
                            offsetToWrite += sizeToWrite;
                            remainedLen -= sizeToWrite;
                            writtenBytes += sizeToWrite;
                        }
                    }
                }

            }

        } finally {
            afterWrite(writtenBytes);
        }
    }

    /**
     * In the case of blocking mode, write inputed charbuffer to the byte buffer.
     * Only to write content, not header because the response header is written by method to serialize only.
     */
    protected void writeStringBlocking(char cbuf[], int off, int len, CharsetEncoder ctb)
            throws IOException {
        // Bytes are budgeted for the worst case. With a 3-byte-per-char encoder, 100 chars reserve
        // 300 bytes against the content limit, and only the bytes actually produced are counted.
        int maxBytesPerChar = (int) ctb.maxBytesPerChar();
        int temp = maxBytesPerChar * len;

        int ci = off; // Current character index
        int end = off + len;

        CoderResult coderResult;

        int writtenBytesCount = 0;
        long max = beforeWrite(temp);
        try {
            while (len > 0 && max > 0) {
                // Asks for room for at least one character's worst-case encoding, capped by the
                // remaining byte budget.
                int currentMax = prepareBuffer(maxBytesPerChar, max);

                CharBuffer cbuff = CharBuffer.wrap(cbuf, ci, len);
                ByteBuffer hbuf =
                        ByteBuffer.wrap(httpBody, bufferCount, currentMax);
                // Encodes straight into the free part of httpBody. endOfInput is false because the
                // loop may resume with the remaining characters.
                coderResult = ctb.encode(cbuff, hbuf, false);

                int n;
                // Overflow means the window is full. When no character was consumed, the window
                // cannot hold even one character, so the loop would never advance; the exception
                // stops it.
                if (coderResult.isOverflow()) {
                    int nci = cbuff.position();
                    if (nci == ci)
                        throw new CharConversionException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3734));
                    ci = nci;
                    n = hbuf.position() - bufferCount;
                } else {
                    // Any other result is treated as all input consumed, and ci jumps to the end.
                    n = hbuf.position() - bufferCount;
                    ci = end;
                }
                max -= n;
                // The bytes of this pass went past the budget, so only n + max of them are kept
                // and the loop ends.
                if (max < 0) {
                    bufferCount += n + max;
                    writtenBytesCount += n + max;
                    break;
                }

                writtenBytesCount += n;
                bufferCount += n;
                // Characters not yet encoded. The loop stops when this reaches 0 or the byte
                // budget runs out.
                len = end - ci;
            }

        } finally {
            afterWrite(writtenBytesCount);
        }
    }

    /**
     * In NIO nonblocking mode, converts the string to bytes and writes it.
     * If it fits in the free buffer space it is copied into the buffer; otherwise it is written
     * through the nonblocking stream handler, converting long strings in parts.
     *
     * @param s       string data to be converted
     * @param ctb     CharsetEncoder
     * @throws IOException
     */
    protected void writeStringNonblocking(String s, CharsetEncoder ctb) throws IOException {
        // A second nonblocking write is refused while an earlier one is still being finished by
        // the selector.
        if (this.delegatedToSelector) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3747));
        }
        // Worst-case byte length, computed in double precision by scale. It is only an upper bound
        // used for the limit check and the fit test.
        int maximumLength = scale(s.length(), ctb.maxBytesPerChar());

        long canBeWritten = beforeWrite(maximumLength);
        if (canBeWritten == 0) {
            return;
        }

        // Clips the budget to what the content limit allows.
        maximumLength = (maximumLength < canBeWritten) ? maximumLength : (int) canBeWritten;

        // Starts positive so that the finally block counts maximumLength unless the hand-off path
        // sets it to 0.
        int bodyCount = 1;
        try {
            bodyCount = getFreeSpaceSize();
            if (maximumLength <= bodyCount) {
                // The whole string is encoded at once through the charset. String.getBytes
                // replaces characters it cannot map, and the result is cut to the budget.
                byte[] bytes = s.getBytes(ctb.charset());
                int dataLength = bytes.length < maximumLength ? bytes.length : maximumLength;

                System.arraycopy(bytes, 0, httpBody, bufferCount, dataLength);

                bufferCount += dataLength;
                // The actual number of copied bytes is what the finally block reports to
                // afterWrite.
                maximumLength = dataLength;
            } else {
                // A per-request Integer attribute can change how many characters are encoded per
                // step.
                Object jeusAttribute = webServerOutputStream.getRequest().
                        getAttribute("jeus.servlet.response.characterConversionSizeThreshold");

                int conversionThreshold;
                if (jeusAttribute != null) {
                    conversionThreshold = (Integer) jeusAttribute;
                } else {
                    conversionThreshold = DEFAULT_CHAR_CONVERSION_SIZE_THRESHOLD;  //256 * 1024, 256k
                }

                // A string up to the threshold is encoded at once and sent after the buffered
                // content. Its ByteBufferCompletionHandler counts dataLength when the write
                // completes.
                if (s.length() <= conversionThreshold) {
                    byte[] bytes = s.getBytes(ctb.charset());
                    int dataLength = bytes.length < maximumLength ? bytes.length : maximumLength;

                    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, dataLength);
                    nonBlockingWrite(true, false, byteBuffer);
                } else {
                    // Longer strings are encoded threshold characters at a time. Only the first
                    // chunk is encoded here; StringCompletionHandler does the rest.
                    this.nonBlockingWrite(s, ctb, conversionThreshold, maximumLength);
                }
                // written content is counted by the completion handler
                bodyCount = 0;
            }
        } finally {
            if (bodyCount > 0) {
                afterWrite(maximumLength);
            }
        }
    }

    /**
     * Converts the first conversionThreshold characters of the string immediately and writes them;
     * the rest of the string is converted and written by the StringCompletionHandler.
     *
     * @param s                   string data to be converted
     * @param ctb                 CharsetEncoder
     * @param conversionThreshold number of characters converted at a time, taken from the request attribute
     *                            "jeus.servlet.response.characterConversionSizeThreshold"
     * @param maximumLength       maximum number of bytes to be written
     * @throws IOException
     */
    protected final boolean nonBlockingWrite(String s, CharsetEncoder ctb, int conversionThreshold,
                                             int maximumLength) throws IOException {
        // This array is passed to the handler and reused for every later chunk, so its length
        // fixes the chunk size.
        char[] charArray = new char[conversionThreshold];
        s.getChars(0, conversionThreshold, charArray, 0);

        CharBuffer charBuffer = CharBuffer.wrap(charArray);
        // The byte buffer is sized for the worst case of a full chunk, so an overflow here means
        // the encoder produced more than maxBytesPerChar promised.
        ByteBuffer byteBuffer = ByteBuffer.allocate(scale(conversionThreshold, ctb.maxBytesPerChar()));

        CoderResult coderResult = ctb.encode(charBuffer, byteBuffer, false);
        if (coderResult.isOverflow()) {
            throw new CharConversionException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3741,
                            new Object[]{ctb.charset(), coderResult}));
        }

        // Flips the buffer so its position and limit cover just the encoded bytes for the write.
        byteBuffer.flip();
        // The handler continues from character index conversionThreshold, because it sets
        // offsetOfString to the array length.
        return this.nonBlockingWrite(true, false, byteBuffer, s, ctb, charArray, maximumLength);
    }

    /**
     * Writes buffered content plus optional extra bytes, with no string continuation.
     */
    protected boolean nonBlockingWrite(boolean forced, boolean last, ByteBuffer additionalData) throws IOException {
        return this.nonBlockingWrite(forced, last, additionalData, null, null, null, 0);
    }

    /**
     * Writes the serialized header (if not committed yet), the buffered body and the additional data
     * through the nonblocking stream handler.
     * The body buffer holds webServerHeaderSize reserved bytes followed by the content,
     * so bufferCount is the end offset of the content.
     *
     * @return true if all data has been written by the calling thread
     */
    protected boolean nonBlockingWrite(boolean forced, boolean last, ByteBuffer additionalData,
                                       String str, CharsetEncoder charsetEncoder, char[] charArray,
                                       int maximumBytesLengthOfString) throws IOException {
        // Content length without the reserved prefix, because bufferCount counts from the start of
        // the array.
        int contentLength = bufferCount - webServerHeaderSize;
        // When there is nothing to send and the write is neither forced nor last, it returns
        // without touching the handler.
        if (!forced && !last && contentLength <= 0 && additionalData == null) {
            return false;
        }

        boolean flushed = false;
        ByteBuffer[] byteBuffers = null;
        try {
            // The first packet of a non-upgraded response carries the serialized header. Its
            // web-server header is written into httpHeader's reserved bytes, so the body slice
            // skips httpBody's reserved bytes.
            if (!isUpgrade && !committed) {
                prepareHeader(last);
                // headerCount already includes the reserved prefix. The total is the full packet:
                // header, content and extra data.
                int totalCount = contentLength + headerCount;
                if (additionalData != null) {
                    totalCount += additionalData.remaining();
                }

                webServerOutputStream.setWebServerHeader(last, totalCount, 0, httpHeader);
                // The array holds only the pieces present. For example, no buffered content with
                // extra data gives 2 entries: header and extra data.
                if (contentLength > 0 && additionalData != null) {
                    byteBuffers = new ByteBuffer[3];
                } else if (contentLength <= 0 && additionalData == null) {
                    byteBuffers = new ByteBuffer[1];
                } else {
                    byteBuffers = new ByteBuffer[2];
                }

                int i = 0;
                byteBuffers[i++] = ByteBuffer.wrap(httpHeader, 0, headerCount);
                if (contentLength > 0) {
                    byteBuffers[i++] = ByteBuffer.wrap(httpBody, webServerHeaderSize, contentLength);
                }

                if (additionalData != null) {
                    byteBuffers[i] = additionalData;
                }
                // Set before the write is attempted. The catch block clears it again if the write
                // throws.
                this.committed = true;
            } else {
                // Once committed, or for upgraded connections, the body's own reserved bytes carry
                // the web-server header, so the body slice starts at 0 and covers bufferCount
                // bytes. A last call with no content still sends those reserved bytes as a packet.
                if (last || contentLength > 0 || additionalData != null) {
                    int totalCount = bufferCount;
                    if (additionalData != null) {
                        totalCount += additionalData.remaining();
                    }

                    webServerOutputStream.setWebServerHeader(last, totalCount, 0, httpBody);
                    int byteBuffersCount =
                            last ? 1 : (contentLength > 0 ? 1 : (additionalData != null ? 1 : 0));
                    byteBuffersCount = additionalData != null ? 2 : byteBuffersCount;
                    if (byteBuffersCount > 0) {
                        byteBuffers = new ByteBuffer[byteBuffersCount];
                        int i = 0;
                        byteBuffers[i++] = ByteBuffer.wrap(httpBody, 0, bufferCount);

                        if (additionalData != null) {
                            byteBuffers[i] = additionalData;
                        }
                    }
                }
            }

            if (byteBuffers != null) {
                AbstractCompletionHandler completionHandler;
                // String continuations need a handler that encodes and writes the remaining
                // chunks. Otherwise only the extra data bytes need counting at completion, because
                // buffered content was counted when it was copied.
                if (str != null) {
                    completionHandler = new StringCompletionHandler(str, charsetEncoder, maximumBytesLengthOfString,
                            charArray, additionalData, timeout, last);
                } else {
                    completionHandler = new ByteBufferCompletionHandler(
                            additionalData != null ? additionalData.remaining() : 0, last);
                }

                // The dump is taken before the write, while the buffers' positions still mark the
                // data to send.
                StringBuilder dumpString = prepareDumpString(byteBuffers, completionHandler);

                flushed = writeByNIOStreamHandler(byteBuffers, completionHandler, last);

                if (dumpString != null) {
                    dumpDebugTrace(dumpString, flushed, completionHandler);
                }
            }
        } catch (IOException e) {
            this.committed = false;
            //We need to reset whole content.
            this.reset();
            throw e;
        }

        return flushed;
    }

    /**
     * Flush the buffered data by writing buffered data to output stream.
     *
     * @param forced true when it must be flush even if number of bytes in the buffer is lower than threshold
     * @param last   true when flush must be over
     * @throws IOException if an I/O error has occurred
     */
    public boolean flush(boolean forced, boolean last) throws IOException {
        // Before the first commit, the stream's sendUrgentMessage runs before the subclass flush.
        if (!committed) {
            webServerOutputStream.sendUrgentMessage();
        }

        return internalFlush(forced, last);
    }

    protected int getFreeSpaceSize() {
        return bufferSize - bufferCount;
    }

    boolean isCommitted() {
        return committed;
    }

    void closeBuffer() {
        this.bufferClosed = true;
    }

    void uncloseBuffer() {
        this.bufferClosed = false;
    }

    public int getBufferCount() {
        return this.bufferCount;
    }

    /**
     * Serializes the status line and all headers into httpHeader after the reserved bytes and any
     * WJP attributes, growing the array if needed, and sets headerCount to the end of the
     * serialized data.
     */
    protected final void serializeHeader(ResponseInfo responseInfo) {
        byte[] statusLine = EMPTY_BYTE_ARRAY;
        // The header encoding comes from the context properties of the current thread. A null
        // encoding means the platform default charset.
        WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
        String encoding = props.RESPONSE_HEADER_ENCODING.value;
        String statusLineString = responseInfo.getStatusLine();
        if (statusLineString != null) {
            if (encoding == null) {
                statusLine = statusLineString.getBytes();
            } else {
                try {
                    statusLine = statusLineString.getBytes(encoding);
                } catch (UnsupportedEncodingException uee) {
                    //change to get bytes with platform default charset decoder
                    statusLine = statusLineString.getBytes();
                }
            }
        }

        // Writes one "name: value\r\n" line per value, so a header with several values gives
        // several lines. Standard headers come first, then custom headers.
        HeaderEncodingOutputStream out = new HeaderEncodingOutputStream(encoding);
        for (Map.Entry<String, List<String>> entry : responseInfo.getHeaderMap().entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            for (String value : values)
                out.write(key, value);
        }

        for (Map.Entry<String, List<String>> entry : responseInfo.getCustomHeaderMap().entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            for (String value : values)
                out.write(key, value);
        }

        // close appends the empty line that ends the header block.
        out.close();

        SimpleByteBuffer serializedHeaders = out.getAsSimpleByteBuffer();

        int webServerHeaderSize = this.webServerHeaderSize;
        int headerCount = webServerHeaderSize;

        byte[] httpHeader = this.httpHeader;

        int httpHeaderLen = statusLine.length + serializedHeaders.getLength();

        // WJP attributes go directly after the reserved bytes and are told the HTTP header length
        // that will follow.
        int wjpAttributesLen = 0;
        if (wjpHeader != null) {
            wjpAttributesLen = wjpHeader.writeResponseAttributes(httpHeader, headerCount, responseInfo, httpHeaderLen, true);
            headerCount += wjpAttributesLen;
        }

        // When the header does not fit, a larger array is requested with 40 spare bytes, and
        // attributes already written are copied across. For example, a 256-byte array with 8
        // reserved bytes, 20 attribute bytes and 300 header bytes fails 300 > 228, so 368 bytes
        // are requested.
        if (httpHeaderLen > httpHeader.length - headerCount) {
            httpHeader = webServerOutputStream.resizeHttpHeader(40 + httpHeaderLen + headerCount);
            if (wjpAttributesLen > 0) {
                System.arraycopy(this.httpHeader, webServerHeaderSize,
                        httpHeader, webServerHeaderSize, wjpAttributesLen);
            }
            this.httpHeader = httpHeader;
        }

        // A missing status line leaves the header block to start with the first header line.
        if (statusLine.length > 0) {
            System.arraycopy(statusLine, 0, httpHeader, headerCount, statusLine.length);
            headerCount += statusLine.length;
        }

        System.arraycopy(serializedHeaders.getBuf(), serializedHeaders.getOffset(), httpHeader, headerCount,
                serializedHeaders.getLength());

        // headerCount becomes the end offset in httpHeader, including the reserved prefix and the
        // attributes.
        this.headerCount = headerCount + serializedHeaders.getLength();
    }

    /**
     * @param len       Length of data to write
     * @param maxLength maximum length can be used
     * @throws IOException overwrite point to allocate new buffer if buffer shortage is expected
     *                     protocol-specific header is used.
     */
    protected abstract int prepareBuffer(int len, long maxLength) throws IOException;

    /**
     * @param last true when flush must be over
     * @throws IOException I/O for protocol-specific header is used.
     *                     Overwrite point to read additional parameter values if there are any.
     */
    protected abstract void prepareHeader(boolean last) throws IOException;

    /**
     * Two-argument flush used by flush and afterWrite. forced and last have the same meaning as
     * for flush.
     */
    public abstract boolean internalFlush(boolean forced, boolean last) throws IOException;

    /**
     * This base version ignores its arguments and returns false. write(byte[],int,int) calls this
     * form with a null array to flush the buffer, and with a slice of the caller's array to send
     * it directly.
     */
    public boolean internalFlush(boolean forced, boolean last, byte[] additionalData, int additionalDataOffset, int
            additionalDataLen) throws IOException {
        return false;
    }

    /**
     * Clear the content of buffer.
     *
     * @throws IllegalStateException if response is already committed.
     */
    protected abstract void reset() throws IllegalStateException;

    /**
     * Clear the serialized header and content.
     *
     * @throws IllegalStateException if response is already committed.
     */
    protected abstract void resetContent() throws IllegalStateException;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Copies only the counters and the commit flag. The arrays, the header, the WJP header and the
     * nonblocking flags stay as they are, so the copied offsets only match if this adaptor's
     * arrays have the same layout.
     */
    public void copyInformationFrom(ProtocolOutputAdaptor protocolOutputAdaptor) {
        headerCount = protocolOutputAdaptor.headerCount;
        bufferCount = protocolOutputAdaptor.bufferCount;
        contentCount = protocolOutputAdaptor.contentCount;
        maxContentLength = protocolOutputAdaptor.maxContentLength;
        committed = protocolOutputAdaptor.committed;
    }

    /**
     * While an asynchronous write is pending, returns false and records that the caller is
     * waiting. The completion then clears the record and fires an AVAILABLE event.
     */
    protected boolean isReady() {
        synchronized (this.nonBlockingWriteLock) {
            // Once the buffer is closed, further writes are discarded, so report ready.
            if (this.bufferClosed) {
                return true;
            }

            if (this.delegatedToSelector) {
                this.needToNotifyWriteEvent = true;
                return false;
            }
            return true;
        }
    }

    /**
     * Computes a worst-case byte count. For example, 20,000,000 characters times 3.0 gives
     * 60,000,000.
     */
    static int scale(int len, float expansionFactor) {
        // We need to perform double, not float, arithmetic; otherwise
        // we lose low order bits when len is larger than 2**24.
        return (int) (len * (double) expansionFactor);
    }

    /**
     * Marks the body buffer as empty, keeping the reserved prefix. Completion handlers call it
     * once their data has been written.
     */
    protected void initializeBufferCount() {
        this.bufferCount = webServerHeaderSize;
    }

    protected boolean isNonblocking() {
        return false;
    }

    /**
     * Builds the hex dump and a request label only when the trace level is enabled, and returns
     * null otherwise. The dump covers each buffer from its position to its limit through array(),
     * so every buffer must be array-backed, as the wrapped arrays here are. Query strings longer
     * than 64 characters are cut to 64 and followed by "..".
     */
    protected final StringBuilder prepareDumpString(ByteBuffer[] byteBuffers, AbstractCompletionHandler
            completionHandler) {
        StringBuilder dumpString = null;
        if (logger.isLoggable(JeusMessage_WebContainer2._3742_LEVEL)) {
            dumpString = new StringBuilder();
            for (ByteBuffer buffer : byteBuffers) {
                dumpString.append(HexaDump.dump(buffer.array(), buffer.position(), buffer.remaining()));
            }

            completionHandler.setDumpString(dumpString);

            StringBuilder urlWithQuery = new StringBuilder();
            urlWithQuery.append(webServerOutputStream.getRequest().getRequestURI());
            final String queryString = webServerOutputStream.getRequest().getQueryString();
            if (queryString != null) {
                urlWithQuery.append('?');
                for (int i = 0; i < 64 && i < queryString.length(); i++) {
                    urlWithQuery.append(queryString.charAt(i));
                }
                if (queryString.length() > 64) {
                    urlWithQuery.append("..");
                }
            }
            completionHandler.setDumpRequestUriBuilder(urlWithQuery);
        }
        return dumpString;
    }

    /**
     * A write that finished at once logs the full dump now. A deferred write logs only the
     * handler's class and identity, and the completion on the selector logs the dump later.
     */
    protected final void dumpDebugTrace(StringBuilder dumpString, boolean flushed, AbstractCompletionHandler
            completionHandler) {
        ApplicationCallTrace applicationCallTrace = new ApplicationCallTrace(
                JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103));
        if (flushed) {
            logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738,
                    completionHandler.getDumpRequestUri(), dumpString.toString(),
                    applicationCallTrace);
        } else {
            logger.log(JeusMessage_WebContainer2._3742_LEVEL, JeusMessage_WebContainer2._3742,
                    completionHandler.getDumpRequestUri(), false,
                    completionHandler.getClass().getSimpleName(),
                    Integer.toHexString(completionHandler.hashCode()), applicationCallTrace);
        }
    }

    void setWJPHeader(WJPHeader wjpHeader) {
        this.wjpHeader = wjpHeader;
    }

    /**
     * Writes the buffers now if possible, or leaves them to the selector. When DVT_ENABLED is
     * true, the request attribute can force the asynchronous path unless the selector-thread
     * strategy property is on. For a last write that was deferred, the caller blocks on the latch
     * and gets the handler's failure as an IOException.
     */
    final boolean writeByNIOStreamHandler(ByteBuffer[] byteBuffers, AbstractCompletionHandler completionHandler,
                                          boolean last) throws IOException {
        boolean flushed;
        if (JeusProperties.DVT_ENABLED) {
            Boolean forceSelector = (Boolean) this.webServerOutputStream.getRequest().getAttribute
                    ("jeus.test.servlet.forceSelectorToWrite");
            WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
            boolean useSelectorThreadStrategy = props.USE_SELECTOR_THREAD_STRATEGY.value;
            if (forceSelector != null && forceSelector && !useSelectorThreadStrategy) {
                delegatedToSelector = true;
                if (last) {
                    // The latch must exist before the asynchronous write starts, so the completion
                    // handler finds it when it runs.
                    finalCleanupLatch = new NioCompletionLatch();
                }

                this.nonblockingModeStreamHandler.writeAsynchronously(byteBuffers, timeout, completionHandler);
                flushed = false;
            } else {
                flushed = writeByThisThread(byteBuffers, completionHandler, last);
            }
        } else {
            flushed = writeByThisThread(byteBuffers, completionHandler, last);
        }

        if (last && !flushed) {
            NioCompletionLatch finalLatch = finalCleanupLatch;
            // Both deferral paths create the latch whenever last is true.
            assert finalLatch != null;

            finalLatch.await();

            Throwable writeCompletionException = finalLatch.getWriteCompletionException();
            // Cleared after waiting, so a later last write starts with a fresh latch.
            finalCleanupLatch = null;

            if (writeCompletionException != null) {
                if (writeCompletionException instanceof IOException) {
                    throw (IOException) writeCompletionException;
                }
                throw new IOException(writeCompletionException);
            }

            // if CompletionHandler.failed() method has been called,
            // writeCompletionException won't be null, so this line won't be executed
            flushed = true;
        }

        return flushed;
    }

    /**
     * The second argument of writeResults is true only off the selector thread. When every byte is
     * written, the completion handler runs inline on this thread; otherwise the adaptor is marked
     * delegated and the handler runs later.
     */
    private boolean writeByThisThread(ByteBuffer[] byteBuffers, AbstractCompletionHandler completionHandler,
                                      boolean last) throws IOException {

        boolean flushed;
        NIOStreamHandler nonblockingModeStreamHandler = this.nonblockingModeStreamHandler;
        if (nonblockingModeStreamHandler.writeResults(byteBuffers, !(Boolean) NIOSelector.onSelectorThread.get())) {
            completionHandler.completed(null);
            flushed = true;
        } else {
            this.delegatedToSelector = true;

            if (last) {
                // Created before the hand-off so the completion or failure path can count it down.
                this.finalCleanupLatch = new NioCompletionLatch();
            }

            if (logger.isLoggable(JeusMessage_WebContainer2._3519_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3519_LEVEL, JeusMessage_WebContainer2._3519,
                        Integer.toHexString(hashCode()), last);
            }

            nonblockingModeStreamHandler.writeAsynchronously(byteBuffers, timeout, completionHandler);
            flushed = false;
        }

        return flushed;
    }

    /**
     * Returns this thread's cached serialization stream, retargeted to realOut. A direct buffer is
     * used for EmulatedBlockingOutputStream and a heap array otherwise. A new stream is built when
     * nothing is cached or the soft reference was cleared, and two calls on one thread return the
     * same object.
     */
    final OutputStream getHeaderBodySerializationBuffer(OutputStream realOut) {
        boolean useDirectBuffer = realOut instanceof EmulatedBlockingOutputStream;

        TargetableOutputStream stream = null;
        if (useDirectBuffer) {
            SoftReference<TargetableOutputStream> softReference =
                    HEADER_BODY_SERIALIZATION_DIRECT_BUFFER.get();
            if (softReference != null) {
                stream = softReference.get();

                if (stream != null) {
                    stream.setTargetOutputStream(realOut);
                    return stream;
                }
            }

            stream = new DirectByteBufferOutputStream(
                    HEADER_BODY_SERIALIZATION_THRESHOLD);
            softReference = new SoftReference<TargetableOutputStream>(stream);
            HEADER_BODY_SERIALIZATION_DIRECT_BUFFER.set(softReference);
        } else {
            SoftReference<TargetableOutputStream> softReference =
                    HEADER_BODY_SERIALIZATION_HEAP_BUFFER.get();
            if (softReference != null) {
                stream = softReference.get();

                if (stream != null) {
                    stream.setTargetOutputStream(realOut);
                    return stream;
                }
            }

            stream = new ServletUnsynchronizedByteArrayOutputStream(
                    HEADER_BODY_SERIALIZATION_THRESHOLD);
            softReference = new SoftReference<TargetableOutputStream>(stream);
            HEADER_BODY_SERIALIZATION_HEAP_BUFFER.set(softReference);
        }

        stream.setTargetOutputStream(realOut);
        return stream;
    }

    /**
     * Callback base for nonblocking writes. As an inner class it reads and updates the adaptor's
     * counters, flags and latch.
     */
    public abstract class AbstractCompletionHandler implements CompletionHandler<Void> {

        /**
         * Whether this write was the response's last one. It decides whether completion or failure
         * must release finalCleanupLatch.
         */
        protected final boolean last;
        protected StringBuilder dumpString;
        protected StringBuilder dumpRequestUriBuilder;
        protected String dumpRequestUri;

        protected AbstractCompletionHandler(boolean last) {
            this.last = last;
        }

        /**
         * True on an NIO selector thread or an HTTP/2 write thread, both known from thread-local
         * flags.
         */
        boolean isCalledBySelector() {
            return (Boolean) NIOSelector.onSelectorThread.get() || Http2WriteProcessor.onWriteThread.get();
        }

        @Override
        public void failed(Throwable reason) {
            // A failed last write clears the delegation under the lock and releases the waiting
            // writer with the failure. Any other failure goes to the stream as an ERROR event.
            if (this.last) {
                NioCompletionLatch finalLatch;
                synchronized (nonBlockingWriteLock) {
                    finalLatch = finalCleanupLatch;
                    if (delegatedToSelector) {
                        delegatedToSelector = false;
                    }
                }

                if (logger.isLoggable(JeusMessage_WebContainer2._3520_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3520_LEVEL, JeusMessage_WebContainer2._3520, Integer.toHexString(hashCode()));
                }

                signalFinalCleanupLatch(finalLatch, reason);

            } else {
                webServerOutputStream.executeEventProcessor(NIO_EVENT_TYPE.ERROR, reason);
            }
        }

        /**
         * Resets the body buffer first, so it can take new content. All other work happens only on
         * a selector or write thread; an inline completion on the writer's own thread does nothing
         * more.
         */
        final void nonblockingWriteCompleted() {
            initializeBufferCount();

            if (isCalledBySelector()) {
                if (dumpString != null) {
                    logger.log(JeusMessage_WebContainer2._3743_LEVEL,
                            JeusMessage_WebContainer2._3743, getDumpRequestUri(),
                            this.toString(), dumpString, new ApplicationCallTrace());
                }
                boolean needFinalCleanupWithLastPacket = false;
                boolean needSchedule = false;
                // Under the lock, exactly one follow-up is chosen: sending the last packet takes
                // priority over a pending write-available notification. The delegation flag is
                // cleared in the same block, so isReady sees a consistent state.
                synchronized (nonBlockingWriteLock) {
                    if (needFinalCleanupWithLastPacketBySelector) {
                        needFinalCleanupWithLastPacket = true;
                    } else if (needToNotifyWriteEvent) {
                        // reset
                        needToNotifyWriteEvent = false;
                        needSchedule = true;
                    }

                    if (delegatedToSelector) {
                        delegatedToSelector = false;
                    }
                }

                if (needFinalCleanupWithLastPacket) {
                    // reset
                    needFinalCleanupWithLastPacketBySelector = false;

                    if (logger.isLoggable(JeusMessage_WebContainer2._3515_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3515_LEVEL, JeusMessage_WebContainer2._3515,
                                Integer.toHexString(hashCode()), true);
                    }
                    doFinalFlushBySelector();
                } else if (needSchedule) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3517_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3517_LEVEL, JeusMessage_WebContainer2._3517,
                                Integer.toHexString(hashCode()));
                    }
                    webServerOutputStream.executeEventProcessor(NIO_EVENT_TYPE.AVAILABLE, null);
                } else {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3516_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3516_LEVEL, JeusMessage_WebContainer2._3516,
                                Integer.toHexString(hashCode()), last);
                    }
                    // A last write that finished with no other pending work releases the waiting
                    // writer. If no latch was created, the signal does nothing.
                    if (last) {
                        NioCompletionLatch finalLatch;
                        synchronized (nonBlockingWriteLock) {
                            finalLatch = finalCleanupLatch;
                        }
                        signalFinalCleanupLatch(finalLatch, null);
                    }
                }
            }
        }

        /**
         * Sends the final packet. Any failure is logged and handed to the latch, so the waiting
         * writer sees it as an IOException.
         */
        private void doFinalFlushBySelector() {
            try {
                sendLastPacket();
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3744_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3744_LEVEL, JeusMessage_WebContainer2._3744,
                            webServerOutputStream.getRequest().getRequestURI(), t);
                }

                NioCompletionLatch finalLatch;
                synchronized (nonBlockingWriteLock) {
                    finalLatch = finalCleanupLatch;
                }
                signalFinalCleanupLatch(finalLatch, t);
            }
        }

        /**
         * Accepts a null latch. The exception is set before countDown, so the woken writer reads
         * it after its await returns.
         */
        final void signalFinalCleanupLatch(NioCompletionLatch finalLatch, Throwable reason) {
            if (finalLatch != null) {
                if (reason != null) {
                    finalLatch.setWriteCompletionException(reason);
                }

                finalLatch.countDown();
            }
        }

        /**
         * When the protocol uses a web-server header, a final packet holding only the reserved
         * bytes is sent with the last flag and a length of 0, and its own handler releases the
         * latch. Otherwise there is nothing to send, and the latch is released at once.
         */
        protected void sendLastPacket() throws IOException {
            if (webServerHeaderSize > 0) {
                webServerOutputStream.setWebServerHeader(last, 0, 0, httpBody);

                ByteBuffer[] buffers = new ByteBuffer[]{
                        ByteBuffer.wrap(httpBody, 0, webServerHeaderSize)
                };

                AbstractCompletionHandler lastPacketCompletionHandler = new LastPacketCompletionHandler();

                prepareDumpString(buffers, lastPacketCompletionHandler);
                nonblockingModeStreamHandler.write(buffers, timeout, lastPacketCompletionHandler);
            } else {
                NioCompletionLatch finalLatch;
                synchronized (nonBlockingWriteLock) {
                    finalLatch = finalCleanupLatch;
                }
                signalFinalCleanupLatch(finalLatch, null);
            }

        }

        public void setDumpString(StringBuilder dumpString) {
            this.dumpString = dumpString;
        }

        public void setDumpRequestUriBuilder(StringBuilder dumpRequestUriBuilder) {
            this.dumpRequestUriBuilder = dumpRequestUriBuilder;
        }

        /**
         * Built on first use from the builder set by prepareDumpString. Callers use it only when a
         * dump was prepared.
         */
        public String getDumpRequestUri() {
            if (dumpRequestUri == null) {
                dumpRequestUri = this.dumpRequestUriBuilder.toString();
            }
            return dumpRequestUri;
        }
    }

    /**
     * Completion for buffered content plus optional extra bytes. The count is the extra data
     * length taken before the write, because the buffered part was counted when it was copied.
     */
    public class ByteBufferCompletionHandler extends AbstractCompletionHandler {
        protected int remainedBodyBytes;

        ByteBufferCompletionHandler(int remainedBodyBytes, boolean last) {
            super(last);
            this.remainedBodyBytes = remainedBodyBytes;
        }

        @Override
        public void completed(Void result) {
            if (remainedBodyBytes > 0) {
                try {
                    // The IOException that afterWrite may raise from its final flush is ignored
                    // here, because there is no caller to report it to.
                    afterWrite(remainedBodyBytes);
                } catch (IOException ignored) {
                }
            }

            nonblockingWriteCompleted();
        }
    }

    /**
     * Carries the rest of a long string across asynchronous writes. offsetOfString is the next
     * character to encode, byteBuffer is reused for every chunk, and writtenLength sums the bytes
     * sent.
     */
    public class StringCompletionHandler extends AbstractCompletionHandler {
        protected final int maximumBytesLengthOfString;
        final String str;
        private final CharsetEncoder charsetEncoder;
        final ByteBuffer byteBuffer;
        private final char[] charArray;
        private final int timeout;
        protected int writtenLength;
        int offsetOfString;

        protected StringCompletionHandler(String str, CharsetEncoder ctb, int maximumBytesLengthOfString,
                                          char[] charArray, ByteBuffer byteBuffer, int timeout, boolean last) {
            super(last);
            this.str = str;
            this.maximumBytesLengthOfString = maximumBytesLengthOfString;
            this.charsetEncoder = ctb;
            this.charArray = charArray;
            this.byteBuffer = byteBuffer;
            this.timeout = timeout;
            this.offsetOfString = charArray.length;
        }

        protected void updateWrittenLength() {
            // After a write, the position of the flipped buffer equals the bytes taken from it,
            // because it started at 0.
            writtenLength += byteBuffer.position();
        }

        @Override
        public void completed(Void result) {
            // Counts the chunk that just finished before deciding what comes next.
            updateWrittenLength();

            // When more characters remain and this runs on a selector thread, encoding moves to
            // the system pool. That task sends each chunk asynchronously, so this method runs
            // again for each one.
            if (offsetOfString < str.length() && isCalledBySelector()) {
                systemThreadPool.schedule(new ConversionTask(this));
                return;
            }

            // false means a chunk was handed to an asynchronous write with this handler as
            // callback, so counting waits for the final call.
            if (!convertAndWriteString(true)) {
                return;
            }

            // The whole string's byte count is reported to afterWrite once, after the last chunk.
            if (writtenLength > 0) {
                try {
                    afterWrite(writtenLength);
                } catch (IOException ignored) {
                }
            }

            nonblockingWriteCompleted();
        }

        /**
         * The chunk ends at the smaller of offset plus the array length and the string length. For
         * example, with 600000 characters, a 262144-character array and offset 262144, the end is
         * 524288; on the next call it is 600000.
         */
        protected void convertString() throws CharConversionException {
            int srcEnd = str.length() - offsetOfString;
            if (srcEnd > charArray.length) {
                srcEnd = offsetOfString + charArray.length;
            } else {
                srcEnd += offsetOfString;
            }

            str.getChars(offsetOfString, srcEnd, charArray, 0);

            CharBuffer charBuffer = CharBuffer.wrap(charArray, 0, srcEnd - offsetOfString);
            offsetOfString = srcEnd;
            // endOfInput stays false for every chunk. Only error results are checked, because the
            // buffer is sized for a worst-case chunk.
            CoderResult coderResult = charsetEncoder.encode(charBuffer, byteBuffer, false);
            if (coderResult.isError()) {
                throw new CharConversionException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3741,
                        new Object[]{charsetEncoder.charset(), coderResult}));
            }
        }

        /**
         * Refills the reused buffer with the next chunk and cuts it to the remaining byte budget.
         * For example, with a budget of 1000, 900 bytes written and a 300-byte chunk, the limit
         * becomes 100 and the string is marked finished.
         */
        protected void fillByteBuffer() throws CharConversionException {
            byteBuffer.clear();
            convertString();
            byteBuffer.flip();
            int remainedLength = maximumBytesLengthOfString - writtenLength;
            if (remainedLength < byteBuffer.remaining()) {
                byteBuffer.limit(remainedLength);

                //when the string is over the max bytes based on its length, finish to send it
                offsetOfString = str.length();
            }
        }

        protected boolean isLeftToWrite() {
            return offsetOfString < str.length();
        }

        /**
         * Encodes and sends chunks until none remain. With writeDirectly, each chunk is first
         * tried synchronously. The first chunk that cannot be finished at once goes to an
         * asynchronous write, and the method returns false. Any error becomes an ERROR event and
         * empties the buffer, and returning true lets completed finish its bookkeeping.
         */
        protected boolean convertAndWriteString(boolean writeDirectly) {
            while (isLeftToWrite()) {
                try {
                    fillByteBuffer();

                    ByteBuffer[] byteBuffers = prepareDataToSend();

                    boolean flushed = false;
                    if (writeDirectly) {
                        flushed = nonblockingModeStreamHandler.writeResults(byteBuffers, false);
                    }

                    if (flushed) {
                        updateWrittenLength();
                    } else {
                        nonblockingModeStreamHandler.writeAsynchronously(byteBuffers, this.timeout, this);
                        return false;
                    }
                } catch (Throwable t) {
                    webServerOutputStream.executeEventProcessor(NIO_EVENT_TYPE.ERROR, t);
                    initializeBufferCount();
                    return true;
                }
            }

            return true;
        }

        /**
         * Hook for the buffers that make up one chunk's write. This base version sends the encoded
         * chunk alone.
         */
        protected ByteBuffer[] prepareDataToSend() {
            return new ByteBuffer[]{byteBuffer};
        }
    }

    /**
     * Pool task that resumes encoding off the selector thread. Passing false makes every chunk an
     * asynchronous write, so the selector calls completed again. The return value is not needed.
     */
    private class ConversionTask implements Work {
        private final StringCompletionHandler stringCompletionHandler;

        public ConversionTask(StringCompletionHandler stringCompletionHandler) {
            this.stringCompletionHandler = stringCompletionHandler;
        }

        @Override
        public void run() {
            stringCompletionHandler.convertAndWriteString(false);
        }

        @Override
        public String getName() {
            return "StringToByteArrayConversionTask";
        }

        @Override
        public void release() {
        }
    }

    /**
     * Handler for the final packet sent by sendLastPacket. It is built with last false, and both
     * outcomes only release the waiting writer, with no event dispatch.
     */
    protected class LastPacketCompletionHandler extends AbstractCompletionHandler {

        public LastPacketCompletionHandler() {
            super(false);
        }

        @Override
        public void completed(Void result) {
            if (dumpString != null) {
                logger.log(JeusMessage_WebContainer2._3743_LEVEL,
                        JeusMessage_WebContainer2._3743, getDumpRequestUri(),
                        this.toString(), dumpString, new ApplicationCallTrace());
            }

            NioCompletionLatch finalLatch;
            synchronized (nonBlockingWriteLock) {
                finalLatch = finalCleanupLatch;
            }
            signalFinalCleanupLatch(finalLatch, null);
        }

        @Override
        public void failed(Throwable reason) {
            NioCompletionLatch finalLatch;
            synchronized (nonBlockingWriteLock) {
                finalLatch = finalCleanupLatch;
            }
            signalFinalCleanupLatch(finalLatch, reason);
        }
    }

    /**
     * Collects header lines in a 1024-byte initial buffer, encoded with the configured header
     * encoding or the platform default when it is null or unsupported.
     */
    private static class HeaderEncodingOutputStream extends ServletUnsynchronizedByteArrayOutputStream {

        private String encoding;

        public HeaderEncodingOutputStream(String encoding) {
            super(1024);
            this.encoding = encoding;
        }

        public void write(String msg) {
            // IOException from the underlying write is swallowed, so one header line can never
            // stop serialization.
            try {
                byte[] stringBytes = getBytes(msg);
                write(stringBytes);
            } catch (IOException ignore) {
            }
        }

        public void write(String name, String value) {
            write(name + ": " + value + "\r\n");
        }

        private byte[] getBytes(String msg) {
            byte[] stringBytes;
            try {
                if (this.encoding != null) {
                    stringBytes = msg.getBytes(encoding);
                } else {
                    stringBytes = msg.getBytes();
                }
            } catch (UnsupportedEncodingException e) {
                //change to get bytes with platform default charset decoder
                stringBytes = msg.getBytes();
            }

            return stringBytes;
        }

        @Override
        public void close() {
            // Writes the blank line that ends the header block. serializeHeader calls it once,
            // after every header line.
            write("\r\n");
        }
    }

}
