/*
 * Presents a ParsedServletInputStream through the ServletNIOByteBuffer interface as a forward-only
 * view: remaining() reports the stream's available count, and the get methods consume bytes from
 * the stream. Position, limit, slicing and wrapping throw UnsupportedOperationException, and
 * skipping is reported as unsupported.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.nio.BufferUnderflowException;

/**
 * Note that this class contains only NIO methods used for parsed or buffered stream.
 */
public class ParsedServletByteBuffer implements ServletNIOByteBuffer {
    private final ParsedServletInputStream requestBufferedInputStream;

    ParsedServletByteBuffer(ParsedServletInputStream requestBufferedInputStream) {
        this.requestBufferedInputStream = requestBufferedInputStream;
    }

    public boolean skipSupported() {
        return false;
    }

    public boolean hasRemaining() {
        return remaining() > 0;
    }

    public int remaining() {
        try {
            // A stream failure reads as zero remaining, so hasRemaining then returns false.
            return requestBufferedInputStream.available();
        } catch (IOException e) {
            return 0;
        }
    }

    public int position() {
        throw new UnsupportedOperationException();
    }

    public void position(int pos, boolean moveBufferedInputStreamPosition) {
        throw new UnsupportedOperationException();
    }

    public void get(byte[] b) {
        get(b, 0, b.length);
    }

    public void get(byte[] b, int off, int len) {
        try {
            // The stream may return fewer bytes than asked, so reading repeats until len bytes are
            // filled; a request for 10 bytes served as 6 then 4 takes two rounds.
            while (len > 0) {
                int read = requestBufferedInputStream.read(b, off, len);
                // End of stream before len bytes are filled surfaces as BufferUnderflowException,
                // as with ByteBuffer.get, and bytes already read stay in b.
                if (read == -1) {
                    throw new BufferUnderflowException();
                }
                off += read;
                len -= read;
            }
        } catch (IOException e) {
            // I/O failures are reported the same way, with the IOException kept as the cause.
            BufferUnderflowException bufferUnderflowException = new BufferUnderflowException();
            bufferUnderflowException.initCause(e);
            throw bufferUnderflowException;
        }
    }

    public int get() {
        try {
            // Returns the byte as a value from 0 to 255.
            int data = requestBufferedInputStream.read();
            if (data == -1) {
                throw new BufferUnderflowException();
            }
            return data;
        } catch (IOException e) {
            BufferUnderflowException bufferUnderflowException = new BufferUnderflowException();
            bufferUnderflowException.initCause(e);
            throw bufferUnderflowException;
        }
    }

    public int limit() {
        throw new UnsupportedOperationException();
    }

    public void limit(int pos) {
        throw new UnsupportedOperationException();
    }

    public ServletNIOByteBuffer slice() {
        throw new UnsupportedOperationException();
    }

    public ServletNIOByteBuffer wrap(byte[] buffer, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getName());
        sb.append("[");
        sb.append("remaining=");
        sb.append(remaining());
        sb.append("]");
        return sb.toString();
    }
}
