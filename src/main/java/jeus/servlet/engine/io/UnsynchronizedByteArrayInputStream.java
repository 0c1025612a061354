/*
 * Reads bytes from the window of a SimpleByteBuffer's array, from its offset up to offset plus
 * length, without synchronization. Reads advance pos toward size, while mark records a position
 * and reset returns to it.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.InputStream;

public class UnsynchronizedByteArrayInputStream  extends InputStream{

    private byte[] buf;

    private int size;

    private int pos;

    private int marklimit;

    private int markpos = -1;

    public UnsynchronizedByteArrayInputStream(SimpleByteBuffer simpleByteBuffer) {
        buf = simpleByteBuffer.getBuf();
        pos = simpleByteBuffer.getOffset();
        // size is an end index within buf, not a byte count.
        size = simpleByteBuffer.getLength() + pos;
    }

    public int read() throws IOException {
        int pos = this.pos;
        if (pos < size) {
            this.pos = pos + 1;
            // Masking with 0xff keeps the byte 0xFF from reading as -1, which is the end-of-stream
            // signal.
            return buf[pos] & 0xff;
        }
        return -1;
    }
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (buffer == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > buffer.length - off) {
            throw new IndexOutOfBoundsException();
        }

        final int pos = this.pos;
        // At the end of the window, this returns -1 even when len is 0.
        if (pos >= this.size) {
            return -1;
        }

        int localAvailable = available();
        if (len > localAvailable) {
            len = localAvailable;
        }
        // A request for zero bytes returns 0 and leaves pos unchanged.
        if (len <= 0) {
            return 0;
        }
        System.arraycopy(this.buf, pos, buffer, off, len);
        this.pos += len;
        return len;
    }
    public int available() throws IOException {
        return size - pos;
    }
    public void mark(int readlimit) {
        marklimit = readlimit;
        markpos = pos;
    }
    /**
     * Without an earlier mark, this throws. After a mark, reset may be called repeatedly and
     * returns to the same position each time.
     */
    public void reset() throws IOException {
        if (markpos < 0) {
            throw new IOException("mark() must be called.");
        }
        pos = markpos;
    }
    public boolean markSupported() {
        return true;
    }
}
