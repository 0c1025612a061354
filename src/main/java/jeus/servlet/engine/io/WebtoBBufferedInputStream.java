/*
 * A buffered input stream that lets WJP code view its unread bytes as a ByteBuffer, copy a header
 * straight from the buffer, and reset pos and count after bytes are used elsewhere.
 */
package jeus.servlet.engine.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class WebtoBBufferedInputStream extends ExtendedBufferedInputStream {

    public WebtoBBufferedInputStream(InputStream in) {
        super(in);
    }

    public WebtoBBufferedInputStream(InputStream in, int size) {
        super(in, size);
    }

    /**
     * If everything is consumed, it resets the indices and wraps the whole array for refilling;
     * otherwise it wraps only the unread range. Both share buf without copying.
     */
    public ByteBuffer getAsByteBuffer() {

        int count = this.count;
        int pos = this.pos;

        if (pos == count) {
            this.pos  = 0;
            this.count = 0;
            return ByteBuffer.wrap(buf);
        }

        return ByteBuffer.wrap(buf, pos, count - pos);
    }

    public void fillWJPHeader(ByteBuffer headerBuffer) {
        int count = this.count;
        int pos = this.pos;

        // nothing buffered
        if(count == 0 || pos == count) return ;

        int currentLength = count - pos;
        int headerLengthToRead = headerBuffer.remaining();

        // Copies only if the whole header is already buffered; otherwise nothing moves and
        // headerBuffer keeps its remaining space.
        if(headerLengthToRead <= currentLength) {
            headerBuffer.put(buf, pos, headerLengthToRead);
            this.pos = pos + headerLengthToRead;
        }
    }

    /**
     * The new indices are taken as given, with no checks against buf.
     */
    public void updateBufferIndex(int pos, int count) {
        this.pos = pos;
        this.count = count;
    }
        
}
