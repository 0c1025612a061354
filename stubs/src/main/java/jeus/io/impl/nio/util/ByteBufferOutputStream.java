/* Stand-in for the JEUS server's NIO framework (jeus.io): an output stream that collects bytes in a ByteBuffer. */
package jeus.io.impl.nio.util;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Collects written bytes in a heap ByteBuffer that grows as needed.
 */
public class ByteBufferOutputStream extends OutputStream {
    private ByteBuffer buffer;

    public ByteBufferOutputStream() {
        this(1024);
    }

    public ByteBufferOutputStream(int initialSize) {
        buffer = ByteBuffer.allocate(Math.max(16, initialSize));
    }

    private void ensure(int extra) {
        if (buffer.remaining() < extra) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + extra));
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
    }

    @Override
    public void write(int b) {
        ensure(1);
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        buffer.put(b, off, len);
    }

    /**
     * The collected bytes, {@code [0, position)} (write mode).
     */
    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    public void reset() {
        buffer.clear();
    }
}
