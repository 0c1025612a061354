/*
 * Turns a servlet response into HTTP/2 frames on one stream. Body bytes collect in a direct
 * Buffer, and internalFlush sends a HEADERS frame built by prepareHeader the first time it runs
 * while uncommitted, then hands filled buffers to the connection stream as DATA frames for
 * streamId. The constructor casts `out` to Http2ConnectionOutputStream and the request socket to
 * Http2StreamSocket, so both must be of those types. The committed flag guards the header send.
 * sendEndStream records that an end-of-stream DATA frame went out, so closeBuffer and later empty
 * last flushes do not send another. An IOException during a flush clears committed and resets the
 * counts.
 */
package jeus.servlet.engine.io;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jeus.io.buffer.Buffer;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.http2.HeaderListBuilder;
import jeus.servlet.connection.unified.http2.Http2ConnectionOutputStream;
import jeus.servlet.connection.unified.http2.Http2StreamSocket;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.JeusBufferCharsetEncoder;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class Http2StreamOutputAdaptor extends ProtocolOutputAdaptor {

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response.http2");

    /**
     * prepareHeader matches these two names case-insensitively and skips them in both header maps.
     * It then re-adds the length once, under the lowercase name, from the response's content
     * length.
     */
    private static final String TRANSFER_ENCODING = "transfer-encoding";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final byte[] CONTENT_LENGTH_LCS_BYTES = "Content-Length".toLowerCase().getBytes();
    private static final String PSEUDO_STATUS_HEADER_NAME = ":status";
    private static final byte[] PSEUDO_STATUS_HEADER_NAME_BYTES = PSEUDO_STATUS_HEADER_NAME.getBytes();

    /**
     * Read from the request's Http2StreamSocket at construction; every HEADERS and DATA frame of
     * this adaptor is written with it.
     */
    protected final int streamId;
    protected final Http2ConnectionOutputStream http2ConnectionOutputStream;
    protected List<ByteBuffer> headersFrames;
    protected StringBuilder headerFrameInfo;
    protected List<byte[]> headerList;
    /**
     * Set once a DATA frame with the end-of-stream flag has been passed to writeData.
     */
    protected boolean sendEndStream;
    /**
     * Holds written but unflushed body bytes, with bufferCount counting them. It is replaced by a
     * new allocation after its content is passed to writeData, not cleared.
     */
    protected Buffer buffer;

    protected Http2StreamOutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream, byte[] header, byte[] body) {
        super(out, webServerOutputStream, header, body, 1, false);
        this.http2ConnectionOutputStream = (Http2ConnectionOutputStream) out;
        Http2StreamSocket http2StreamSocket = (Http2StreamSocket)webServerOutputStream.getRequest().getSocket();
        this.streamId = http2StreamSocket.getStreamId();
        this.buffer = Buffer.allocateDirect(bufferSize);
    }

    public Buffer getBuffer() {
        return buffer;
    }

    @Override
    protected void prepareHeader(boolean last) throws IOException {
        // Connection-specific headers are removed before the header list is built.
        ResponseInfo responseInfo = webServerOutputStream.getResponseInfo();
        responseInfo.removeConnectionHeader();

        HeaderListBuilder builder = new HeaderListBuilder();
        builder.encoding(responseInfo.getEncoding());
        if (logger.isLoggable(JeusMessage_WebContainer2._3269_LEVEL)) {
            builder.debug();
        }
        // The :status pseudo-header goes in first, as decimal text; for example, status 404 yields
        // the bytes of "404".
        builder.header(PSEUDO_STATUS_HEADER_NAME_BYTES, Integer.toString(responseInfo.getStatus()).getBytes());

        for (Map.Entry<String, List<String>> entry : responseInfo.getHeaderMap().entrySet()) {
            String key = entry.getKey();
            if (CONTENT_LENGTH.equalsIgnoreCase(key) || TRANSFER_ENCODING.equalsIgnoreCase(key)) {
                continue;
            }
            List<String> values = entry.getValue();
            for (String value : values) {
                builder.header(key, value);
            }
        }

        for (Map.Entry<String, List<String>> entry : responseInfo.getCustomHeaderMap().entrySet()) {
            String key = entry.getKey();
            if (CONTENT_LENGTH.equalsIgnoreCase(key) || TRANSFER_ENCODING.equalsIgnoreCase(key)) {
                continue;
            }
            List<String> values = entry.getValue();
            for (String value : values) {
                builder.header(key, value);
            }
        }

        // A negative value means no length was set, and no content-length header is sent. With a
        // no-content status the value is forced to "0"; for example, 1234 becomes "0".
        long contentLengthSetByServlet = responseInfo.getContentLength();
        if (contentLengthSetByServlet >= 0) {
            final String value;
            if (webServerOutputStream.hasNoContentStatus()) {
                value = "0";
            } else {
                value = String.valueOf(contentLengthSetByServlet);
            }
            builder.header(CONTENT_LENGTH_LCS_BYTES, value.getBytes());
        }

        if (logger.isLoggable(JeusMessage_WebContainer2._3269_LEVEL)) {
            StringBuilder headerDebugInfo = builder.getDebugString();
            if (headerDebugInfo != null) {
                logger.log(JeusMessage_WebContainer2._3269_LEVEL, JeusMessage_WebContainer2._3269, Integer.valueOf(streamId), headerDebugInfo.toString());
            }
        }
        // Kept in the field so internalFlush can pass it to writeHeaders.
        headerList = builder.build();
    }

    @Override
    protected void write(int i) throws IOException {
        // beforeWrite returns how many bytes may still be written; 0 drops the byte silently.
        long canBeWritten = beforeWrite(1);
        if (canBeWritten == 0) {
            return;
        }
        try {
            prepareBuffer(1, 1);
            buffer.put((byte) i);
            bufferCount++;
        } finally {
            afterWrite(1);
        }
    }

    @Override
    protected void write(byte[] b, int off, int len) throws IOException {
        if (len < 0) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3450));
        }

        // len is cut to what beforeWrite allows, and afterWrite later receives this reduced count.
        len = (int)beforeWrite(len);
        if (len == 0) {
            return;
        }

        int remaining = buffer.remaining();
        try {
            // With min 1, prepareBuffer flushes only when the buffer is completely full, and it
            // returns the space left.
            remaining = prepareBuffer(1, len);
            if (remaining >= len) {
                buffer.put(b, off, len);
                bufferCount += len;
            } else {
                // First, fill the buffer minimally
                buffer.put(b, off, remaining);
                // On overflow, the current buffer is topped up first. Each loop pass then
                // force-flushes, allocates a new buffer and copies up to bufferSize bytes. For
                // example, with bufferSize 8192, 100 bytes free and len 20000, it puts 100, then
                // 8192, 8192 and 3516 after three flushes, and the last 3516 stay buffered.
                bufferCount += remaining;
                int offset = off + remaining;

                // Then, the remaining writes using the new buffer
                for (int remainLen=len-remaining; remainLen>0;) {
                    internalFlush(true,false);
                    buffer = Buffer.allocateDirect(bufferSize);
                    int toBeWrittenLen;
                    if (remainLen <= bufferSize) {
                        toBeWrittenLen = remainLen;
                    } else{
                        toBeWrittenLen = bufferSize;
                    }
                    buffer.put(b, offset, toBeWrittenLen);
                    bufferCount += toBeWrittenLen;
                    offset += toBeWrittenLen;
                    remainLen -= toBeWrittenLen;
                }
            }
        } finally {
            afterWrite(len);
        }
    }

    @Override
    protected void writeStringBlocking(char[] cbuf, int off, int len, CharsetEncoder ctb) throws IOException {
        // temp is the worst-case encoded size that is offered to beforeWrite as the byte budget.
        int maxBytesPerChar = (int)ctb.maxBytesPerChar();
        int temp = maxBytesPerChar * len;
        int charOffset = off;
        int endOffset = off + len;
        int writtenBytesCount = 0;

        long max = beforeWrite(temp);
        try {
            // Each pass encodes straight into the buffer. n, the bytes added, is the buffer
            // position minus bufferCount, which relies on the position matching bufferCount before
            // the pass.
            for (; len>0 && max>0;) {
                prepareBuffer(maxBytesPerChar, max);
                int n;
                CharBuffer cbuff = CharBuffer.wrap(cbuf, charOffset, len);
                JeusBufferCharsetEncoder encoder = new JeusBufferCharsetEncoder(ctb);
                CoderResult coderResult = encoder.encode(cbuff, buffer, false);
                // Overflow means the buffer filled before the input ran out. If not even one char
                // was consumed, although prepareBuffer ensured maxBytesPerChar bytes of room, the
                // char cannot be encoded and CharConversionException is thrown.
                if (coderResult.isOverflow()) {
                    int currentOffset = cbuff.position();
                    if (currentOffset == charOffset) {
                        throw new CharConversionException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3734));
                    }
                    charOffset = currentOffset;
                    n = buffer.position() - bufferCount;
                } else {
                    n = buffer.position() - bufferCount;
                    charOffset = endOffset;
                }

                max -= n;
                // When the budget is exceeded, only the allowed part is counted. For example, with
                // max 10 and n 14, max becomes -4 and 10 bytes are counted.
                if (max < 0) {
                    bufferCount += (n + max);
                    writtenBytesCount += (n + max);
                    return;
                }
                writtenBytesCount += n;
                bufferCount += n;

                len = endOffset - charOffset;
            }
        } finally {
            afterWrite(writtenBytesCount);
        }
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        return internalFlush(forced, last, null, 0, 0);
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last, byte[] additionalData, int additionalDataOffset, int additionalDataLen) throws IOException {
        boolean flushed = false;
        int bufferedLen = bufferCount;
        int contentLen = bufferedLen;
        if (additionalData != null) {
            contentLen += additionalDataLen;
        }
        // A routine flush with nothing buffered or appended does nothing and reports false.
        if (!forced && !last && contentLen <= 0) {
            return false;
        }
        WebServerOutputStream webServerOutputStream = this.webServerOutputStream;
        boolean sendContent = true;

        // With a no-content status the headers are still sent, but buffered and additional bytes
        // are dropped.
        if (webServerOutputStream.hasNoContentStatus()) {
            sendContent = false;
        }
        try {
            if (!committed) {   // if HTTP response header is not sent yet.
                prepareHeader(last);
                // The HEADERS frame never carries end-of-stream, so the stream always ends with a
                // DATA frame.
                http2ConnectionOutputStream.writeHeaders(streamId, headerList,false);
                flushed = true;
                committed = true;
            }

            List<Buffer> buffers = new ArrayList<>();
            if (sendContent) {
                if (bufferedLen > 0) {
                    buffer.flip();
                    buffers.add(buffer);
                    buffer = Buffer.allocateDirect(bufferSize);
                }
                if (additionalDataLen > 0) {
                    buffers.add(Buffer.wrap(additionalData, additionalDataOffset, additionalDataLen));
                }
            }
            // When last is true and there is nothing to send, an empty DATA frame still ends the
            // stream, unless an end-of-stream frame was already sent.
            if (!buffers.isEmpty() || (!sendEndStream && last)) {
                http2ConnectionOutputStream.writeData(streamId, buffers, last);
            }

            if (last) {
                sendEndStream = true;
            }
            flushed = true;

            initializeBufferCount();
        } catch (IOException e) {
            // committed is cleared first so that reset() can call resetContent without it throwing
            // IllegalStateException.
            committed = false;
            reset();
            throw e;
        }

        return flushed;
    }

    @Override
    void closeBuffer() {
        // If no last flush ended the stream, closing sends an empty DATA frame with end-of-stream
        // before the inherited cleanup.
        if (!sendEndStream) {
            http2ConnectionOutputStream.writeData(streamId, null, true);
            sendEndStream = true;
        }
        super.closeBuffer();
    }

    @Override
    protected void reset() throws IllegalStateException {
        resetContent();
        // Unlike resetContent, this also drops header bytes counted in headerCount.
        headerCount = 0;
    }

    @Override
    protected void resetContent() throws IllegalStateException {
        // Once headers are sent, the response cannot be reset, so the counters stay unchanged.
        if (committed) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
        }
        bufferCount = 0;
        contentCount = 0;
    }

    @Override
    protected int prepareBuffer(int min, long max) throws IOException {
        // Returns the free space, flushing first when it is below min. The max argument is not
        // consulted.
        int remaining = buffer.remaining();
        if (remaining < min) {
            flush(true, false);
            remaining = buffer.remaining();
            // If the buffer is still too small after the flush, the IOException reports both min
            // and the space left.
            if (remaining < min) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3100,
                        new Object[]{Integer.valueOf(min), Integer.valueOf(remaining)}));
            }
        }
        return remaining;
    }
}
