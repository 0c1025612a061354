/*
 * Turns a request body that arrives as a series of WJP body messages, each with a fixed-size
 * header, into a stream of payload bytes only. remainedMessageBodyLength counts the payload left
 * in the current message. When it reaches zero, readWjpHeader reads the next header, which ends
 * the body, throws on a client reset, or loads a new length. Blocking reads go through the wrapped
 * stream and honour an optional byte limit. With a read listener, NIO buffers are split at message
 * boundaries, and partial headers and leftover bytes are carried between calls.
 * setParsedRequestInfo must run before any read, because the request header is dereferenced
 * unconditionally.
 */
package jeus.servlet.engine.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.NIO_EVENT_TYPE;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.WJPV2Header;
import jeus.servlet.engine.WebtoBServletRequest;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class WJPInputStream extends ServletInputStreamImpl {

    private final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.webtob");
            
    /**
     * Returned by readWjpHeader when the body has ended.
     */
    private final static int EOF = -1;
    /**
     * Returned when an NIO buffer held only part of a header; it shares the value 0 with a
     * zero-length message that is not last.
     */
    private final static int NOT_COMPLETE = 0;
    
    /**
     * Payload bytes still unread in the current WJP message; zero means the next header must be
     * read before more payload.
     */
    private int remainedMessageBodyLength;
    
    /**
     * Header of the request itself; if its last flag is set, no body messages follow.
     */
    private WJPV2Header wjpRequestHeader;
    
    /**
     * Header of the most recent body message, or null before the first one is read.
     */
    private WJPV2Header wjpBodyMessageHeader;
    
    /**
     * Reused buffer for body message headers, sized once from the request header's header size.
     */
    private byte[] wjpBodyMessageHeaderArray;

    /**
     * Header bytes already copied from earlier NIO buffers; non-zero only while a header is split
     * across buffers.
     */
    private int wjpBodyMessageHeaderArrayOffset;

    public WJPInputStream(InputStream is, WebtoBServletRequest webtoBServletRequest) {
        super(is, webtoBServletRequest);
    }
    
    /**
     * remainedMessageLength is the payload announced together with the request header, read before
     * any further body header.
     */
    public void setParsedRequestInfo(WJPV2Header wjpHeader, int remainedMessageLength) {
        wjpRequestHeader = wjpHeader;
        remainedMessageBodyLength = remainedMessageLength;
    }

    /**
     * Returns -1 at the end of the body, NOT_COMPLETE while a header is still partial, or else the
     * new message's payload length, which it also stores. A null buffer means a blocking read of
     * the whole header; otherwise it copies what the buffer holds.
     */
    private int readWjpHeader(ServletNIOByteBuffer wjpBodyBuffer, boolean clearPostData) throws IOException {
        WJPV2Header wjpRequestHeader = this.wjpRequestHeader;
        if (wjpRequestHeader.isLast()) {
            return -1;
        }

        int headerSize = wjpRequestHeader.getHeaderSize();

        byte[] wjpHeaderBytes = this.wjpBodyMessageHeaderArray;
        WJPV2Header wjpBodyMessageHeader = this.wjpBodyMessageHeader;

        // The first call allocates the array. Later calls first check the previous body header, so
        // once a last or reset header is seen, every further call returns -1 or throws again.
        if (wjpHeaderBytes == null) {
            wjpHeaderBytes = new byte[headerSize];
            this.wjpBodyMessageHeaderArray = wjpHeaderBytes;

        } else {
            assert wjpBodyMessageHeader != null;

            if (wjpBodyMessageHeader.isLast()) {
                return -1;
            }

            if (wjpBodyMessageHeader.isClientReset()) {
                throw new IOException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer2._3458, wjpRequestHeader.getClientId()));
            }

        }

        wjpBodyMessageHeader = new WJPV2Header();
        this.wjpBodyMessageHeader = wjpBodyMessageHeader;

        if(wjpBodyBuffer == null) {
            int read = readFully(wjpHeaderBytes);
            // While draining post data, a stream that ends before a header is logged and treated
            // as the end of the body rather than an error.
            if (clearPostData && read == -1) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3433_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3433_LEVEL, JeusMessage_WebContainer2._3433);
                }
                return -1;
            }
            // Outside draining, a short or missing header raises EOFException.
            if(read != headerSize) {
                throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3457, headerSize, read));
            }
        } else {
            int wjpBodyMessageHeaderArrayOffset = this.wjpBodyMessageHeaderArrayOffset;
            // Example: a 16-byte header with 10 bytes copied earlier and 4 remaining in this
            // buffer copies 4, stores offset 14 and returns NOT_COMPLETE; the next buffer supplies
            // 2 more, and the offset goes back to 0.
            int remainingHeaderSize = headerSize - wjpBodyMessageHeaderArrayOffset;
            int size = Math.min(wjpBodyBuffer.remaining(), remainingHeaderSize);
            wjpBodyBuffer.get(wjpHeaderBytes, wjpBodyMessageHeaderArrayOffset, size);
            wjpBodyMessageHeaderArrayOffset += size;
            if(headerSize != wjpBodyMessageHeaderArrayOffset) {
                this.wjpBodyMessageHeaderArrayOffset = wjpBodyMessageHeaderArrayOffset;
                return NOT_COMPLETE;
            }
            this.wjpBodyMessageHeaderArrayOffset = 0;
        }

        wjpBodyMessageHeader.parseHeader(wjpHeaderBytes, true);
        int messageLength = wjpBodyMessageHeader.getMessageLength();
        boolean last = wjpBodyMessageHeader.isLast();
        if (logger.isLoggable(JeusMessage_WebContainer2._3430_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3430_LEVEL,
                    JeusMessage_WebContainer2._3430, last, messageLength, wjpBodyMessageHeader.isClientReset());
        }

        // an empty last body message ends the request body
        if (messageLength == 0 && last) {
            return -1;
        }

        if (wjpBodyMessageHeader.isClientReset()) {
            // client reset is reported as an IOException
            throw new IOException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3458, wjpRequestHeader.getClientId()));
        }

        // Later reads take exactly this many payload bytes before the next header is expected.
        remainedMessageBodyLength = messageLength;
        return messageLength;
    }

    /**
     * Blocking path: reads one payload byte, fetching the next message header first if the current
     * message is used up. Stops at the limit when one is set (limit != -1).
     */
    @Override
    public int read() throws IOException {

        long limit = this.limit;
        if (readListenerWrapper == null) {

            if (remainedMessageBodyLength == 0 && checkWJPBodyStatus(false)) {
                return EOF;
            }

            if (limit != -1L && limit == bytesRead) {
                return EOF;
            }

            int read = is.read();
            if (read != EOF) {
                remainedMessageBodyLength--;
                if (limit != -1L) {
                    bytesRead++;
                }
            }

            return read > 0 ? read & 0xff : read;
        } else {
            return super.read();
        }
    }

    /**
     * True when the body is finished, either because the byte limit is reached (no header is read
     * then) or because the next header signals the end. When it returns false, the next message
     * length has been loaded.
     */
    private boolean checkWJPBodyStatus(boolean clearPostData) throws IOException {
        long limit = this.limit;
        if (limit != -1L && bytesRead == limit) {
            return true;
        }

        return EOF == readWjpHeader(null, clearPostData);
    }

    /**
     * Checks its arguments in line with the InputStream contract before reading.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else {
            return readBytes(b, off, len, false);
        }
    }

    /**
     * Clips len so that one read never crosses into the next header or past the limit. Example:
     * 100 bytes left in the message and len 8192 gives 100; then a limit of 50 with 40 already
     * read gives 10. Once the limit is exhausted, it returns EOF.
     */
    private int readBytes(byte[] b, int off, int len, boolean clearPostData) throws IOException {
        if (readListenerWrapper == null) {
            if (remainedMessageBodyLength == 0 && checkWJPBodyStatus(clearPostData)) {
                return EOF;
            }

            long bytesRead = this.bytesRead;
            long limit = this.limit;

            int remainedMessageBodyLength = this.remainedMessageBodyLength;
            if (remainedMessageBodyLength <= len) {
                len = remainedMessageBodyLength;
            }
            if (limit != -1L && bytesRead + len > limit) {
                len = (int) (limit - bytesRead);
                if (len <= 0) {
                    return EOF;
                }
            }

            // The stream may return fewer bytes than asked, so the counters advance only by
            // numRead.
            int numRead = is.read(b, off, len);
            if (numRead > 0) {
                remainedMessageBodyLength -= numRead;
                this.remainedMessageBodyLength = remainedMessageBodyLength;
                if (limit != -1L) {
                    bytesRead += numRead;
                    this.bytesRead = bytesRead;
                }
            } else if (clearPostData && numRead == EOF) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3433_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3433_LEVEL, JeusMessage_WebContainer2._3433);
                }
            }

            return numRead;
        } else {
            // for async non-blocking read operation
            return nonBlockingReadForFormattedBody(b, off, len);
        }
    }

    /**
     * In blocking mode this counts only the current message, not later ones. In non-blocking mode
     * it reports 0 while delegatedToSelector is set or a header is half collected. Otherwise it
     * runs the pending nextBodyBuffer through getBodyBufferForFormattedBody, which can consume a
     * header and change state.
     */
    @Override
    public int available() throws IOException {
        if (readListenerWrapper == null) {
            return remainedMessageBodyLength;
        } else {
            if(delegatedToSelector) {
                return 0;
            }
            if(wjpBodyMessageHeaderArrayOffset > 0) {
                return 0;
            }
            if (nextBodyBuffer != null) {
                nonblockingBodyBuffer = getBodyBufferForFormattedBody(nextBodyBuffer);
            }
            return nonblockingBodyBuffer != null ? nonblockingBodyBuffer.remaining() : 0;
        }
    }

    /**
     * Throws only when the body has not ended (request header not last, and no last or reset body
     * header seen) and the current message has no bytes left.
     */
    @Override
    void checkEOFExceptionCondition() throws EOFException {
        if (!wjpRequestHeader.isLast()) {
            WJPV2Header wjpBodyMessageHeader = this.wjpBodyMessageHeader;
            if(wjpBodyMessageHeader != null && (wjpBodyMessageHeader.isLast() || wjpBodyMessageHeader.isClientReset())) {
                return ;
            }
            if (NOT_COMPLETE == remainedMessageBodyLength) {
                throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3459));
            }
        }
    }

    @Override
    ServletNIOByteBuffer getBodyBuffer(ByteBuffer actual) throws IOException {
        SocketChannelByteBuffer buffer = new SocketChannelByteBuffer(actual);
        return getBodyBufferForFormattedBody(buffer);
    }

    /**
     * Returns the part of wjpBodyBuffer that belongs to the current message, or null when no
     * payload is usable yet. At a message boundary it first reads the header from the buffer; if
     * the body has ended, it fires ALL_READ.
     */
    @Override
    ServletNIOByteBuffer getBodyBufferForFormattedBody(ServletNIOByteBuffer wjpBodyBuffer) throws IOException {
        int remainedMessageBodyLength = this.remainedMessageBodyLength;
        if (remainedMessageBodyLength == 0) {

            remainedMessageBodyLength = readWjpHeader(wjpBodyBuffer, false);
            if (EOF == remainedMessageBodyLength) {
                executeEventProcessor(NIO_EVENT_TYPE.ALL_READ, null);
                return null;
            } else if (NOT_COMPLETE == remainedMessageBodyLength) {
                return null;
            }

            // The header used up the whole buffer, so no payload is left to return.
            if (!wjpBodyBuffer.hasRemaining()) {
                return null;
            }
        }

        if (wjpBodyBuffer.remaining() <= remainedMessageBodyLength) {
            remainedMessageBodyLength -= wjpBodyBuffer.remaining() ;
            this.remainedMessageBodyLength = remainedMessageBodyLength;
            this.nextBodyBuffer  = null;
            return wjpBodyBuffer;
        } else {
            // The buffer crosses into the next message. Example: position 0, limit 120 and 100
            // bytes left return a 100-byte slice. nextBodyBuffer keeps bytes 100 to 119, which
            // begin with the next header because the remaining count is set to 0.
            int nextWJPBodyIndex = wjpBodyBuffer.position() + remainedMessageBodyLength;
            int length = wjpBodyBuffer.limit() - nextWJPBodyIndex;
            this.nextBodyBuffer = wjpBodyBuffer.wrap(buffer, nextWJPBodyIndex, length);

            ServletNIOByteBuffer slice = wjpBodyBuffer.slice();
            slice.limit(remainedMessageBodyLength);
            this.remainedMessageBodyLength = 0;
            return slice;
        }
    }
    
    /**
     * Mark and reset do nothing, and markSupported reports false.
     */
    public void mark(int readLimit) {
    }

    public boolean markSupported() {
        return false;
    }

    public void reset() {
    }

    /**
     * Reads and discards the rest of the request body in drain mode. It returns at once if nothing
     * is pending: the request header is last with no payload left, or a last or reset body header
     * has been seen.
     */
    public void clearPostData() throws IOException {
        if(wjpRequestHeader.isLast() && remainedMessageBodyLength == 0) {
            return ;
        }
        WJPV2Header wjpBodyHeader = wjpBodyMessageHeader;
        if(wjpBodyHeader != null &&
                (wjpBodyHeader.isLast() || wjpBodyHeader.isClientReset())) {
            return;
        }

        // Uses the reused byte array from RequestProcessor instead of allocating one per call.
        byte[] buf = RequestProcessor.reusedByteArray.get();
        int n = 0;
        try {
            while(n >= 0) {
                n = readBytes(buf, 0, buf.length, true);
                if (n == EOF) {
                    return ;
                }
            }
        } catch (InterruptedIOException iioe) {
            return;
        }
    }
}
