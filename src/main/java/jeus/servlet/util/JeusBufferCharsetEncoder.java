package jeus.servlet.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

import jeus.io.buffer.Buffer;

/**
 * Encodes characters with a {@link CharsetEncoder} straight into an I/O {@link Buffer} of the NIO layer.
 */
public class JeusBufferCharsetEncoder {

    private final CharsetEncoder encoder;

    public JeusBufferCharsetEncoder(CharsetEncoder encoder) {
        this.encoder = encoder;
    }

    /**
     * Encodes as many characters of {@code in} as fit in the remaining space of {@code out}, as
     * {@link CharsetEncoder#encode(CharBuffer, ByteBuffer, boolean)} does: both positions advance, and the result
     * tells whether the input was used up (underflow) or the buffer filled up (overflow).
     */
    public CoderResult encode(CharBuffer in, Buffer out, boolean endOfInput) {
        // CharsetEncoder keeps state between calls, so one instance must not be shared by threads
        // at the same time.
        return encoder.encode(in, out.getByteBuffer(), endOfInput);
    }
}
