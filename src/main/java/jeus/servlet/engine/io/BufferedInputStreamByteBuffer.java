/*
 * Wraps a ByteBuffer so that every read which advances it also advances an
 * ExtendedBufferedInputStream by the same number of bytes, keeping the two positions in step.
 * Buffers made by slice or wrap get the same stream, so reads through them move the same stream.
 */
package jeus.servlet.engine.io;

import java.nio.ByteBuffer;

public class BufferedInputStreamByteBuffer implements ServletNIOByteBuffer {
    /**
     * Shared by every wrapper made through slice or wrap; its position is moved before the
     * matching bytes are taken from actual.
     */
    private final ExtendedBufferedInputStream bufferedInputStream;
    private final ByteBuffer                  actual;

    public BufferedInputStreamByteBuffer(ExtendedBufferedInputStream bufferedInputStream, ByteBuffer actual) {
        this.bufferedInputStream = bufferedInputStream;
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

    public int remaining() {
        return actual.remaining();
    }

    public int position() {
        return actual.position();
    }

    /**
     * Only a forward move is passed to the stream, by the distance travelled. For example, moving
     * from 10 to 25 advances the stream by 15, while moving back to 5 changes only this buffer's
     * position.
     */
    public void position(int pos, boolean moveBufferedInputStreamPosition) {
        if (moveBufferedInputStreamPosition) {
            int prevPos = actual.position();
            if (prevPos < pos) {
                movePosition(pos - prevPos);
            }
        }
        actual.position(pos);
    }

    public void get(byte[] b) {
        get(b, 0, b.length);
    }

    /**
     * The stream is advanced by len before the bytes are copied, so one bulk read moves both
     * positions by the same amount.
     */
    public void get(byte[] b, int off, int len) {
        movePosition(len);
        actual.get(b, off, len);
    }

    private void movePosition(int len) {
        bufferedInputStream.movePosition(len);
    }

    public int get() {
        movePosition(1);
        return actual.get();
    }

    public int limit() {
        return actual.limit();
    }

    public void limit(int pos) {
        actual.limit(pos);
    }

    public ServletNIOByteBuffer slice() {
        ByteBuffer slice = actual.slice();
        return makeWrapper(slice);
    }

    @Override
    public ServletNIOByteBuffer wrap(byte[] buffer, int offset, int length) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset, length);
        return makeWrapper(byteBuffer);
    }

    /**
     * The new wrapper reports its reads to the same stream as this one.
     */
    private ServletNIOByteBuffer makeWrapper(ByteBuffer byteBuffer) {
        return new BufferedInputStreamByteBuffer(bufferedInputStream, byteBuffer);
    }
}
