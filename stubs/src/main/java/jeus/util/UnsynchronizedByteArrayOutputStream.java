/*
 * Stand-in for the JEUS server's unsynchronized byte array stream (jeus.util.UnsynchronizedByteArrayOutputStream):
 * a ByteArrayOutputStream without locking, whose buffer subclasses can reach directly.
 */
package jeus.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growable byte buffer written as an output stream, for use by one thread at a time. Subclasses see the buffer
 * ({@link #buf}) and the number of valid bytes in it ({@link #pos}).
 * <p>
 * It can also serve as a {@link TargetableOutputStream}: after {@link #setTargetOutputStream(OutputStream)},
 * {@link #flush()} writes the collected bytes to the target in one write, flushes the target and empties the
 * buffer. Without a target, {@code flush()} does nothing.
 */
public class UnsynchronizedByteArrayOutputStream extends TargetableOutputStream {

    /** The buffer where data is stored. */
    protected byte[] buf;

    /** The number of valid bytes in the buffer. */
    protected int pos;

    private OutputStream target;

    public UnsynchronizedByteArrayOutputStream(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: " + size);
        }
        buf = new byte[size];
    }

    /**
     * Writes into the given array (it grows into a new array when full).
     */
    public UnsynchronizedByteArrayOutputStream(byte[] buf) {
        this.buf = buf;
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity - buf.length > 0) {
            int newCapacity = buf.length << 1;
            if (newCapacity - minCapacity < 0) {
                newCapacity = minCapacity;
            }
            if (newCapacity < 0) {
                if (minCapacity < 0) {
                    throw new OutOfMemoryError();
                }
                newCapacity = Integer.MAX_VALUE;
            }
            buf = Arrays.copyOf(buf, newCapacity);
        }
    }

    @Override
    public void write(int b) {
        ensureCapacity(pos + 1);
        buf[pos] = (byte) b;
        pos += 1;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) - b.length > 0)) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(pos + len);
        System.arraycopy(b, off, buf, pos, len);
        pos += len;
    }

    @Override
    public String toString() {
        return new String(buf, 0, pos);
    }

    @Override
    public void setTargetOutputStream(OutputStream target) {
        this.target = target;
        pos = 0;
    }

    @Override
    public void flush() throws IOException {
        OutputStream target = this.target;
        if (target != null) {
            try {
                if (pos > 0) {
                    target.write(buf, 0, pos);
                }
                target.flush();
            } finally {
                pos = 0;
            }
        }
    }

    @Override
    public void close() throws IOException {
    }
}
