/*
 * Reads AJP13 packets from a web server: first the forward-request packet, which is handed to
 * request.parse(), then the body packets. parseRequestHeader answers every CPING with CPONG until
 * a forward request arrives, and the get methods walk a packet buffer with the cursor
 * httpHeaderPos. Blocking reads pull one body packet at a time and send GET_BODY_CHUNK for each
 * packet after the first. The non-blocking path splits NIO buffers at packet boundaries and keeps
 * the leftover bytes in nextBodyBuffer. Every path shares remainedMessageBodyLength, the bytes of
 * the current packet not yet consumed.
 */
package jeus.servlet.engine.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import jeus.servlet.engine.Ajp13ServletRequest;
import jeus.servlet.engine.NIO_EVENT_TYPE;
import jeus.servlet.engine.RequestBodyTooLargeException;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.NotAllowedRequestException;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.message.JeusMessageBundles;

public class Ajp13InputStream extends ServletInputStreamImpl
        implements Ajp13Constants
{
    /**
     * Holds the last packet header read: only the first four bytes are filled on the blocking
     * path, and all seven on the NIO path.
     */
    private final byte[] ajp13Header;
    private Ajp13OutputStream out;

    /**
     * Prebuilt request for the next body chunk, written as-is by writeCommand whenever another
     * body packet is needed.
     */
    private static final byte[] GET_BODY_CHUNK = { 'A', 'B', 0, 3, 6, 31, (byte) 0xFA };

    /**
     * Reply sent for each CPING while waiting for a forward request.
     */
    public static final byte[] CPONG_ARRAY = { 'A', 'B', 0, 1, JK_AJP13_CPONG };

    /**
     * Resolved once at class load and used as the encoding by getString(byte[]).
     */
    private static final String JVM_DEFAULT_CHARSET_NAME = Charset.defaultCharset().name();

    /**
     * Read cursor into the buffer passed to the get methods; clear() resets it.
     */
    private int httpHeaderPos;
    private int payloadLength;
    /**
     * The consuming get methods and body reads lower this by the bytes they take; at zero or
     * below, the next read must start a new packet.
     */
    int remainedMessageBodyLength;

    /**
     * Counts the header bytes already copied into ajp13Header when a header is split across NIO
     * buffers; while it is nonzero, available() reports 0.
     */
    private int ajpBodyMessageHeaderArrayOffset;
    private boolean ajpBodyMessageHeaderReadNotComplete;

    /**
     * Set once a forward request is parsed and cleared when the first body header is read; while
     * it is set, that packet is read without sending GET_BODY_CHUNK.
     */
    private boolean first = false;
    /**
     * Set by clearPostData so that blocking reads stop requesting further chunks.
     */
    private boolean didClearPostData = false;

    public Ajp13InputStream(InputStream in, Ajp13ServletRequest ajp13ServletRequest) {
        super(in, ajp13ServletRequest);
        ajp13Header = new byte[HEADER_AND_LENGTH_SIZE];
    }

    public void setOutputStream(Ajp13OutputStream out) {
        this.out = out;
    }

    /**
     * Leaves remainedMessageBodyLength alone, since readAjp13PacketHeader sets it.
     */
    public void clear() {
        httpHeaderPos = 0;
        payloadLength = 0;
        didClearPostData = false;
    }

    /**
     * Blocks until a forward-request packet arrives and lets the request parse it; any packet type
     * other than forward request or CPING throws IOException.
     */
    public void parseRequestHeader(Ajp13ServletRequest request) throws IOException, NotAllowedRequestException, RequestBodyTooLargeException {
        byte opcode;

        while (true) {
            clear();

            first = false;

            httpHeaderPos = 0;

            do {
                // Zero-length packets carry no opcode and are skipped.
                readAjp13PacketHeader(null);
            } while (0 == payloadLength);

            opcode = getOPCode();

            if ((opcode != JK_AJP13_FORWARD_REQUEST) && (opcode != JK_AJP13_CPING))
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3730, opcode));

            if (opcode != JK_AJP13_CPING)
                break;

            // A CPING is answered at once and the loop waits for the next packet.
            out.writeCommand(CPONG_ARRAY);
        }

        // validatePos bounds reads against payloadLength, so the get methods must be used for this
        // packet before the clear() below sets it to zero.
        request.parse();
        first = true;

        clear();
    }

    private byte getOPCode() throws IOException {
        // The opcode byte belongs to the payload, so it is counted against
        // remainedMessageBodyLength.
        byte opcode = (byte) this.is.read();
        remainedMessageBodyLength--;
        return opcode;
    }

    /**
     * With a null buffer, reads exactly four header bytes from the blocking stream, looping over
     * short reads and throwing EOFException at end of stream. With an NIO buffer, copies up to
     * seven bytes; if the buffer runs out first, it stores the offset and returns without touching
     * the length fields, so the next call resumes from there.
     */
    private void readAjp13PacketHeader(ServletNIOByteBuffer ajpBodyBuffer) throws IOException {
        int cnt = 0;

        if (ajpBodyBuffer == null) {

            int n;

            while (cnt < HEADER_SIZE) {
                n = (this.is).read(this.ajp13Header, cnt, HEADER_SIZE - cnt);

                if (n < 0) {
                    throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3731));
                }

                cnt += n;
            }
        } else {
            int headerSize = HEADER_AND_LENGTH_SIZE;
            int ajpBodyMessageHeaderArrayOffset = this.ajpBodyMessageHeaderArrayOffset;
            int remainingHeaderSize = headerSize - ajpBodyMessageHeaderArrayOffset;

            int size = Math.min(ajpBodyBuffer.remaining(), remainingHeaderSize);
            ajpBodyBuffer.get(this.ajp13Header, ajpBodyMessageHeaderArrayOffset, size);
            ajpBodyMessageHeaderArrayOffset += size;

            if (HEADER_AND_LENGTH_SIZE != ajpBodyMessageHeaderArrayOffset) {
                // Four bytes with a zero length form an empty packet, which marks the end of the
                // body; the caller keeps seeing zero remaining.
                if (ajpBodyMessageHeaderArrayOffset == HEADER_SIZE && getHeaderShort(2) == 0) {
                    return;
                }

                this.ajpBodyMessageHeaderArrayOffset = ajpBodyMessageHeaderArrayOffset;
                this.ajpBodyMessageHeaderReadNotComplete = true;
                return;
            }

            this.ajpBodyMessageHeaderArrayOffset = 0;
            this.ajpBodyMessageHeaderReadNotComplete = false;
        }

        int magic = getHeaderShort(0);

        if (magic != RX_MAGIC) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3732, Integer.toHexString(magic)));
        }

        int payloadLength = getHeaderShort(2);
        this.payloadLength = payloadLength;
        this.remainedMessageBodyLength = this.payloadLength;

        if (ajpBodyBuffer != null) {
            this.remainedMessageBodyLength -= 2;    //AJP Body의 경우 2바이트 길이 NIO일 경우만 있음.
        }

        if (payloadLength < 0) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3733, payloadLength));
        }
    }

    /**
     * Asks the web server for more body and blocks until that packet's header arrives; a zero
     * payloadLength afterwards means the body is finished.
     */
    private void requestNextBody() throws IOException {
        clear();
        this.out.writeCommand(GET_BODY_CHUNK);
        readAjp13PacketHeader(null);
    }

    public int read(byte[] b, int off, int len)  throws IOException
    {
        if (b == null)
            throw new NullPointerException();
        else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }

        if (isFinished())
            return -1;

        // A null readListenerWrapper means blocking mode; otherwise the non-blocking reader
        // handles the call.
        if (this.readListenerWrapper == null) {
            if (available() <= 0) {

                // The first body packet follows the forward request without being requested, so
                // its header is read directly, but only when a body was announced.
                if (this.first && this.requestImpl.getContentLengthLong() > 0) {
                    readAjp13PacketHeader(null);
                    this.first = false;

                } else if (!this.first && !this.didClearPostData) {
                    requestNextBody();

                    // 빈 body chunk는 body의 끝을 의미한다.
                    if (this.payloadLength == 0) {
                        this.closed = true;
                        return -1;
                    }

                } else if (this.didClearPostData) {
                    this.closed = true;
                    return -1;
                }

                // Also reached when first is set but the content length is zero, so no packet is
                // read and the stream reports its end.
                if (this.remainedMessageBodyLength <= 0) {
                    return -1;
                }

                // Blocking headers are only four bytes long, so the chunk's two-byte length is
                // still in the stream and is dropped here.
                removeDataLength();
            }

            // Never reads past the current packet: with 300 bytes left and len 1024, at most 300
            // bytes are requested.
            int numRead = Math.min(this.remainedMessageBodyLength, len);
            int read = is.read(b, off, numRead);

            // A -1 from the stream is returned unchanged and the counter is left alone.
            if (read > 0) {
                this.remainedMessageBodyLength -= read;
            }

            return read;
        }

        return nonBlockingReadForFormattedBody(b, off, len);
    }

    /**
     * Ajp13 body packet의 body content 앞에 있는 2byte 길이를 건너뛴다.
     */
    private void removeDataLength() throws IOException {
        this.is.read();
        this.is.read();
        this.remainedMessageBodyLength -= 2;
    }

    //Byte를 Short으로 변경한다.
    private int getHeaderShort(int pos) {
        int b1 = this.ajp13Header[pos] & 0xFF;
        int b2 = this.ajp13Header[pos + 1] & 0xFF;

        return (b1 << 8) + b2;
    }

    public int getShort(byte[] buf)
    {
        int result = peekShort(buf);
        this.httpHeaderPos += 2;
        this.remainedMessageBodyLength -= 2;
        return result;
    }

    /**
     * Reads a big-endian unsigned value at the cursor without moving it, so the result runs from 0
     * to 65535.
     */
    public int peekShort(byte[] buf)
    {
        int b1 = buf[this.httpHeaderPos] & 0xFF;
        int b2 = buf[this.httpHeaderPos + 1] & 0xFF;

        return (b1 << 8) + b2;
    }

    public byte getByte(byte[] buf)
    {
        byte res = buf[this.httpHeaderPos];
        this.httpHeaderPos += 1;
        this.remainedMessageBodyLength -= 1;
        return res;
    }

    public boolean getBool(byte[] buf)
    {
        return getByte(buf) == 1;
    }

    public String getString(byte[] buf)
    {
        return getString(buf, JVM_DEFAULT_CHARSET_NAME);
    }

    /**
     * Reads a two-byte length, then the bytes, then a terminator byte. For 00 03 'a' 'b' 'c' 00 it
     * returns "abc" and moves the cursor and the counter by six. Length 0xFFFF returns null after
     * only the length is consumed, and an unknown encoding falls back to the platform default.
     */
    public String getString(byte[] buf, String enc)
    {
        int length = getShort(buf);
        if ((length == 0xFFFF) || (length == -1)) return null;

        // The +1 covers the terminator; a string that runs past payloadLength + HEADER_SIZE throws
        // ArrayIndexOutOfBoundsException.
        validatePos(this.httpHeaderPos + length + 1);

        String s = null;
        try
        {
            s = new String(buf, this.httpHeaderPos, length, enc);
        } catch (UnsupportedEncodingException uee) {
            s = new String(buf, this.httpHeaderPos, length);
        }
        this.httpHeaderPos += length;
        this.httpHeaderPos += 1;

        this.remainedMessageBodyLength -= length;
        this.remainedMessageBodyLength -= 1;

        return s;
    }

    /**
     * Same layout as getString, but mb is pointed at the raw bytes without decoding them; a 0xFFFF
     * length recycles mb instead.
     */
    public void getBytes(byte[] buf, MessageBytes mb)
    {
        int length = getShort(buf);
        if ((length == 0xFFFF) || (length == -1)) {
            mb.recycle();
            return;
        }

        validatePos(this.httpHeaderPos + length + 1);

        mb.setBytes(buf, this.httpHeaderPos, length);
        // Drops any char form left from earlier use, so mb reflects only the new bytes.
        mb.getCharChunk().recycle();

        this.httpHeaderPos += length;

        this.remainedMessageBodyLength -= length;

        this.httpHeaderPos += 1;

        this.remainedMessageBodyLength -= 1;
    }

    private void validatePos(int posToTest) {
        if (posToTest > this.payloadLength + HEADER_SIZE) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public int getPayloadLength() {
        return this.payloadLength;
    }

    /**
     * In non-blocking mode, a selector hand-off or a pending partial header gives 0. Otherwise,
     * leftover bytes in nextBodyBuffer are first trimmed to the current packet and their count is
     * reported.
     */
    public int available() throws IOException {
        if (this.readListenerWrapper == null) {
            return this.remainedMessageBodyLength;
        }

        // this means it is transferred to NIOEndPoint, so we cannot aware whether it is available
        if (this.delegatedToSelector)
            return 0;

        if (this.ajpBodyMessageHeaderArrayOffset > 0)
            return 0;

        if (this.nextBodyBuffer != null) {
            this.nonblockingBodyBuffer = getBodyBufferForFormattedBody(this.nextBodyBuffer);
        }

        return this.nonblockingBodyBuffer != null ? this.nonblockingBodyBuffer.remaining() : 0;
    }

    @Override
    void sendBodyRequest() throws IOException {
        this.out.writeCommand(GET_BODY_CHUNK);
    }

    /**
     * Throws only while a body header is cut off mid-buffer and the stream is not yet closed.
     */
    @Override
    void checkEOFExceptionCondition() throws EOFException {
        if (!this.closed && this.ajpBodyMessageHeaderReadNotComplete) {
            throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3770));
        }
    }

    /**
     * @see jeus.servlet.engine.io.ServletInputStreamImpl#getBodyBuffer(java.nio.ByteBuffer)
     */
    @Override
    ServletNIOByteBuffer getBodyBuffer(ByteBuffer actual) throws IOException {
        SocketChannelByteBuffer buffer = new SocketChannelByteBuffer(actual);
        return getBodyBufferForFormattedBody(buffer);
    }

    /**
     * Trims an NIO buffer to the body bytes of the current packet and returns null when none are
     * available yet. At a packet boundary it first parses the header from the buffer. An empty
     * packet then closes the stream and fires ALL_READ, while an incomplete header clears the flag
     * and closes without the event.
     */
    @Override
    ServletNIOByteBuffer getBodyBufferForFormattedBody(ServletNIOByteBuffer ajpBodyBuffer) throws IOException {

        int remainedMessageBodyLength = this.remainedMessageBodyLength;

        if (remainedMessageBodyLength == 0) {
            readAjp13PacketHeader(ajpBodyBuffer);

            if ((remainedMessageBodyLength = this.remainedMessageBodyLength) == 0) {
                if (this.ajpBodyMessageHeaderReadNotComplete) {
                    this.ajpBodyMessageHeaderReadNotComplete = false;
                    this.closed = true;
                } else {
                    this.closed = true;
                    executeEventProcessor(NIO_EVENT_TYPE.ALL_READ, null);
                }

                return null;
            }

            // The header may have used up the whole buffer, leaving no body bytes yet.
            if (!ajpBodyBuffer.hasRemaining())
                return null;
        }

        //Call  of executeBoundaryNonBlockingReadProcessor method by non blocking read method caller thread can remove the buffer data.
        //So we should consider the case that buffer is embadded by next Ajp13 packet already
        if (ajpBodyBuffer.remaining() <= remainedMessageBodyLength) {
            // The whole buffer belongs to this packet.
            remainedMessageBodyLength -= ajpBodyBuffer.remaining();
            this.remainedMessageBodyLength = remainedMessageBodyLength;
            this.nextBodyBuffer = null;
            return ajpBodyBuffer;
        } else {
            // The buffer runs into the next packet: with position 0, limit 100 and 30 bytes left,
            // the first 30 bytes are returned as a slice and indices 30 to 99 are kept in
            // nextBodyBuffer.
            int nextAJPIndex = ajpBodyBuffer.position() + remainedMessageBodyLength;
            int length = ajpBodyBuffer.limit() - nextAJPIndex;
            this.nextBodyBuffer = ajpBodyBuffer.wrap(buffer, nextAJPIndex, length);

            ServletNIOByteBuffer slice = ajpBodyBuffer.slice();
            slice.limit(remainedMessageBodyLength);

            // The slice finishes this packet, so the next call starts at a header.
            this.remainedMessageBodyLength = 0;
            return slice;
        }
    }

    @Override
    public void clearPostData() throws IOException {
        // Set before delegating, so blocking reads that need a new packet afterwards return -1
        // instead of requesting one.
        this.didClearPostData = true;
        super.clearPostData();
    }
}
