/*
 * Exposes the bytes a RequestBufferedInputStream still holds as a ServletNIOByteBuffer that can
 * only be consumed forward. Every read goes straight to the stream, so bytes taken here are gone
 * from the stream as well. The amount left is whatever the stream's available() reports at that
 * moment. Positions, limits, slicing and wrapping are refused with UnsupportedOperationException.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.nio.BufferUnderflowException;

/**
 * A read-only view over the remaining data of a {@link RequestBufferedInputStream}.<br>
 * Position and limit cannot be changed.<br>
 * We can only read the data and proceed to the next.<br>
 * Therefore, some methods are not supported.
 */
public class RequestBufferedByteBuffer implements ServletNIOByteBuffer {
    private final RequestBufferedInputStream requestBufferedInputStream;

    RequestBufferedByteBuffer(RequestBufferedInputStream requestBufferedInputStream) {
        this.requestBufferedInputStream = requestBufferedInputStream;
    }

    /**
     * There is no position to move, so callers have to read bytes out rather than skip them.
     */
    @Override
    public boolean skipSupported() {
        return false;
    }

    @Override
    public boolean hasRemaining() {
        return remaining() > 0;
    }

    @Override
    public int remaining() {
        // An IOException from available() is reported as 0, so hasRemaining() returns false
        // instead of throwing.
        try {
            return requestBufferedInputStream.available();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public int position() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void position(int pos, boolean moveBufferedInputStreamPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void get(byte[] b) {
        get(b, 0, b.length);
    }

    /**
     * @throws BufferUnderflowException when we can't get enough data, we must throw {@link BufferUnderflowException}.
     */
    @Override
    public void get(byte[] b, int off, int len) {
        try {
            // A single stream read can return fewer bytes than asked, such as only what is left in
            // one internal array, so reading repeats until len reaches 0. On end of stream the
            // bytes copied so far stay in b, but the call still fails.
            while (len > 0) {
                int read = requestBufferedInputStream.read(b, off, len);
                if (read == -1) {
                    throw new BufferUnderflowException();
                }
                off += read;
                len -= read;
            }
        } catch (IOException e) {
            // The IOException is wrapped because these interface methods declare no checked
            // exceptions, and initCause keeps the original failure.
            BufferUnderflowException bufferUnderflowException = new BufferUnderflowException();
            bufferUnderflowException.initCause(e);
            throw bufferUnderflowException;
        }
    }

    @Override
    public int get() {
        try {
            // The byte arrives as 0 to 255, and -1 means end of stream, which becomes an
            // underflow.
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

    @Override
    public int limit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void limit(int pos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServletNIOByteBuffer slice() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServletNIOByteBuffer wrap(byte[] buffer, int offset, int length) {
        throw new UnsupportedOperationException();
    }
}
