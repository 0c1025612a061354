/* Stand-in for the JEUS server's NIO framework (jeus.io): the java.nio.ByteBuffers behind a jeus.io.buffer.Buffer,
 * handed to gathering channel writes. */
package jeus.io.buffer;

import java.nio.ByteBuffer;

/**
 * The {@link ByteBuffer}s that make up a {@link Buffer}, in order. The positions and limits they had when the array
 * was made are remembered, so that {@link #restore()} can put them back after a write has moved them.
 */
public class ByteBufferArray {
    private final ByteBuffer[] buffers;
    private final int[] positions;
    private final int[] limits;

    public ByteBufferArray(ByteBuffer[] buffers) {
        this.buffers = buffers;
        this.positions = new int[buffers.length];
        this.limits = new int[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            positions[i] = buffers[i].position();
            limits[i] = buffers[i].limit();
        }
    }

    public ByteBuffer[] getBuffers() {
        return buffers;
    }

    /**
     * Puts back the positions and limits the buffers had when this array was made.
     */
    public void restore() {
        for (int i = 0; i < buffers.length; i++) {
            buffers[i].limit(limits[i]);
            buffers[i].position(positions[i]);
        }
    }
}
