/*
 * Reads request content from an NIO channel for a StreamContentReader consumer. parseMessage
 * either drains the available bytes into the held array (non-blocking read mode) or reads a single
 * byte. It returns the data, null when nothing is available, or the shared EOF sentinel once the
 * peer closes. After EOF, or when the handler is not registered, it returns null.
 * changeToNonblockingReadMode switches from one-byte reads to array reads.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public class NonBlockingContentReader implements StreamContentReader {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");
    /**
     * Returned once the peer has closed the channel.
     */
    public static final ByteBuffer EOF = ByteBuffer.allocate(0);

    private final NIOStreamHandler nioStreamHandler;
    /**
     * Wrapped anew from index 0 on each non-blocking read, so data returned by the previous call
     * is overwritten.
     */
    private byte[] buffer;
    private boolean nonblockingReadMode;
    private boolean eof;    // set once a read from the channel returned -1

    public NonBlockingContentReader(StreamHandler streamHandler, byte[] buffer, boolean nonBlockingReadMode) {
        assert streamHandler instanceof NIOStreamHandler;
        this.nioStreamHandler = (NIOStreamHandler)streamHandler;
        this.buffer = buffer;
        this.nonblockingReadMode = nonBlockingReadMode;

    }

    @Override
    public boolean hasOwnBuffer() {
        return true;
    }

    @Override
    public Object parseMessage(Buffer readBuffer) throws Exception {
        if (!nioStreamHandler.isRegistered()) {
            return null;
        }
        if (eof) {
            return null;
        }

        if (nonblockingReadMode) {
            // A null result means end of stream came before any byte was read.
            ByteBuffer byteBuffer = readInNonblockingMode(nioStreamHandler, buffer);
            if (logger.isLoggable(JeusMessage_WebContainer2._3500_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3500_LEVEL, JeusMessage_WebContainer2._3500,
                        byteBuffer != null ? byteBuffer.remaining() : -1);
            }
            if (byteBuffer == null) {
                eof = true;
                return EOF;
            } else {
                if (byteBuffer.hasRemaining()) {
                    return byteBuffer;
                } else {
                    return null;
                }
            }
        } else {
            // Outside non-blocking mode only one byte is read per call, into a fresh buffer.
            ByteBuffer buf = ByteBuffer.allocate(1);
            int len = nioStreamHandler.readFromChannel(buf);
            if (len < 0) {
                eof = true;
                return EOF;
            } else if (len == 0) {
                return null;
            } else {
                buf.flip();
                return buf;
            }
        }
    }


    static ByteBuffer readInNonblockingMode(NIOStreamHandler nioStreamHandler, byte[] buffer) throws IOException {
        ByteBuffer channelBuffer = ByteBuffer.wrap(buffer);
        int total = readFromSocketChannel(nioStreamHandler, channelBuffer);

        if (total == -1) {
            return null;
        } else {
            channelBuffer.flip();
            return channelBuffer;
        }
    }

    /**
     * Reads until the channel returns 0 or -1, summing the bytes. -1 is returned only if end of
     * stream is the first result; if data came first, the total is returned and the end of stream
     * shows up as -1 on the next call.
     */
    static int readFromSocketChannel(NIOStreamHandler nioStreamHandler, ByteBuffer channelBuffer) throws IOException {
        int read = 1, total = 0;
        while (read > 0) {
            read = nioStreamHandler.readFromChannel(channelBuffer);
            if (read > 0) {
                total += read;
            } else if (read == -1 && total == 0) {
                total = -1;
            }
        }
        return total;
    }

    @Override
    public void close() {

    }

    /**
     * Replaces the read array and turns on array reads; no method shown turns them off again.
     */
    public void changeToNonblockingReadMode(byte[] buffer) {
        this.buffer = buffer;
        this.nonblockingReadMode = true;
    }
}
