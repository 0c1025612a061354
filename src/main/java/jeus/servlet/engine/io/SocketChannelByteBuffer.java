/*
 * Adapts a java.nio.ByteBuffer to ServletNIOByteBuffer by forwarding each call to it. Position and
 * limit are the wrapped buffer's own, and reads advance it.
 */
package jeus.servlet.engine.io;

import java.nio.ByteBuffer;

public class SocketChannelByteBuffer implements ServletNIOByteBuffer {
    private final ByteBuffer actual;

    public SocketChannelByteBuffer(ByteBuffer actual) {
        this.actual = actual;
    }

    @Override
    public boolean skipSupported() {
        return true;
    }

    @Override
    public boolean hasRemaining() {
        return actual.hasRemaining();
    }

    @Override
    public int remaining() {
        return actual.remaining();
    }

    @Override
    public int position() {
        return actual.position();
    }

    /**
     * The second flag is ignored, since only the wrapped buffer's position exists here.
     */
    @Override
    public void position(int pos, boolean moveBufferedInputStreamPosition) {
        actual.position(pos);
    }

    @Override
    public void get(byte[] b) {
        get(b, 0, b.length);
    }

    @Override
    public void get(byte[] b, int off, int len) {
        // Follows ByteBuffer rules: it throws BufferUnderflowException when fewer than len bytes
        // remain.
        actual.get(b, off, len);
    }

    @Override
    public int get() {
        // The byte is sign-extended, so results range from -128 to 127.
        return actual.get();
    }

    @Override
    public int limit() {
        return actual.limit();
    }

    @Override
    public void limit(int pos) {
        actual.limit(pos);
    }

    @Override
    public ServletNIOByteBuffer slice() {
        // The slice shares content with the wrapped buffer and starts at its current position.
        return new SocketChannelByteBuffer(actual.slice());
    }

    @Override
    public ServletNIOByteBuffer wrap(byte[] buffer, int offset, int length) {
        // Ignores this instance's buffer; the new buffer is backed by the given array, with
        // position offset and limit offset + length.
        return new SocketChannelByteBuffer(ByteBuffer.wrap(buffer, offset, length));
    }
}
