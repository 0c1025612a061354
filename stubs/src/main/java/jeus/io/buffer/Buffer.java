/* Stand-in for the JEUS server's NIO framework (jeus.io): the buffer type that stream handlers read into and that
 * HTTP/2 frames are written from. It wraps one java.nio.ByteBuffer and follows ByteBuffer's position/limit rules. */
package jeus.io.buffer;

import java.nio.ByteBuffer;

/**
 * A byte buffer of the JEUS I/O framework. It holds one {@link ByteBuffer} (heap or direct) and moves its position
 * and limit exactly like a {@code ByteBuffer} does. A stream handler keeps its read buffer in "write mode": the bytes
 * read and not yet consumed are {@code [0, position)}.
 *
 * <p>{@link #slice()} and {@link #slice(int, int)} give views that share the content. {@link #compact()} of a buffer
 * that has been sliced and still holds unread bytes moves those bytes into new memory, so that the views keep the
 * content they were made on (a request body sliced out of a read buffer stays intact while the next pipelined
 * request is compacted to the front).
 */
public class Buffer {
    private ByteBuffer buf;
    private boolean sliced;

    protected Buffer(ByteBuffer buf) {
        this.buf = buf;
    }

    public static Buffer allocate(int capacity) {
        return new Buffer(ByteBuffer.allocate(capacity));
    }

    public static Buffer allocateDirect(int capacity) {
        return new Buffer(ByteBuffer.allocateDirect(capacity));
    }

    public static Buffer wrap(byte[] array) {
        return new Buffer(ByteBuffer.wrap(array));
    }

    public static Buffer wrap(byte[] array, int offset, int length) {
        return new Buffer(ByteBuffer.wrap(array, offset, length));
    }

    /**
     * Wraps the given ByteBuffer itself (not a copy): positions moved through this Buffer are seen by it.
     */
    public static Buffer wrap(ByteBuffer byteBuffer) {
        return new Buffer(byteBuffer);
    }

    public int capacity() {
        return buf.capacity();
    }

    public int position() {
        return buf.position();
    }

    public Buffer position(int newPosition) {
        buf.position(newPosition);
        return this;
    }

    public int limit() {
        return buf.limit();
    }

    public Buffer limit(int newLimit) {
        buf.limit(newLimit);
        return this;
    }

    public int remaining() {
        return buf.remaining();
    }

    public boolean hasRemaining() {
        return buf.hasRemaining();
    }

    public Buffer flip() {
        buf.flip();
        return this;
    }

    public Buffer clear() {
        buf.clear();
        return this;
    }

    public Buffer compact() {
        if (sliced && buf.hasRemaining()) {
            // views made by slice() still look at the current memory: move the unread bytes elsewhere
            ByteBuffer moved = buf.isDirect() ? ByteBuffer.allocateDirect(buf.capacity())
                    : ByteBuffer.allocate(buf.capacity());
            moved.put(buf);
            buf = moved;
        } else {
            buf.compact();
        }
        sliced = false;
        return this;
    }

    public byte get() {
        return buf.get();
    }

    public byte get(int index) {
        return buf.get(index);
    }

    public Buffer get(byte[] dst) {
        buf.get(dst);
        return this;
    }

    public Buffer get(byte[] dst, int offset, int length) {
        buf.get(dst, offset, length);
        return this;
    }

    public Buffer put(byte b) {
        buf.put(b);
        return this;
    }

    public Buffer put(byte[] src, int offset, int length) {
        buf.put(src, offset, length);
        return this;
    }

    /**
     * The content as an array whose index i is this buffer's index i. A heap buffer that starts at the start of its
     * array hands out that array; otherwise a copy of {@code [0, limit)} is made.
     */
    public byte[] array() {
        if (buf.hasArray() && buf.arrayOffset() == 0) {
            return buf.array();
        }
        ByteBuffer dup = buf.duplicate();
        dup.position(0);
        byte[] copy = new byte[dup.limit()];
        dup.get(copy);
        return copy;
    }

    /**
     * A view of {@code [position, limit)} that shares the content; its position is 0.
     */
    public Buffer slice() {
        sliced = true;
        return new Buffer(buf.slice());
    }

    /**
     * A view of {@code [start, end)} that shares the content; its position is 0 and its limit {@code end - start}.
     */
    public Buffer slice(int start, int end) {
        ByteBuffer dup = buf.duplicate();
        dup.limit(end);
        dup.position(start);
        sliced = true;
        return new Buffer(dup.slice());
    }

    /**
     * Whether this buffer is made of more than one ByteBuffer. A Buffer of this framework always holds one.
     */
    public boolean isCombined() {
        return false;
    }

    /**
     * The ByteBuffer(s) behind this buffer; writes through them move this buffer's position.
     */
    public ByteBufferArray toByteBufferArray() {
        return new ByteBufferArray(new ByteBuffer[]{buf});
    }

    /**
     * The ByteBuffer behind this buffer (the framework reads into it and writes from it).
     */
    public ByteBuffer getByteBuffer() {
        return buf;
    }

    /**
     * Makes the capacity at least {@code minCapacity}, keeping the content {@code [0, position)} and the position
     * (write mode). New memory is of the same kind (heap or direct).
     */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity <= buf.capacity()) {
            return;
        }
        int newCapacity = Math.max(minCapacity, buf.capacity() * 2);
        if (newCapacity < 0) {
            newCapacity = minCapacity;
        }
        ByteBuffer grown = buf.isDirect() ? ByteBuffer.allocateDirect(newCapacity) : ByteBuffer.allocate(newCapacity);
        buf.flip();
        grown.put(buf);
        buf = grown;
        sliced = false;
    }

    /**
     * Gives the buffer up. There is no buffer pool in this framework: the memory goes back when the buffer is no
     * longer referenced.
     */
    public void free() {
    }

    @Override
    public String toString() {
        return "Buffer[pos=" + buf.position() + " lim=" + buf.limit() + " cap=" + buf.capacity()
                + (buf.isDirect() ? " direct" : "") + "]";
    }
}
