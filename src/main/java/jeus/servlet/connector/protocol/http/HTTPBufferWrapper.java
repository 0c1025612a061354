package jeus.servlet.connector.protocol.http;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

import jeus.io.handler.StreamHandler;
import jeus.io.impl.StreamHandlerImpl;

/**
 * The <code>HTTPBufferWrapper<code> is used as the model for retrieving
 * data from channels in the same manner regardless of whether the server
 * is using SSL or not.
 */
public class HTTPBufferWrapper {
    private ByteBuffer realBuffer;

    private ByteBuffer sslInBuffer;

    private SSLEngine engine;

    StreamHandlerImpl endpoint;

    boolean ssl = false;

    /**
     * Without a handler, endpoint stays null. SSL reads that reach CLOSED or need a handshake wrap
     * therefore need the three-argument constructor.
     */
    public HTTPBufferWrapper(ByteBuffer buffer, SSLEngine engine) {
        this.realBuffer = buffer;
        this.engine = engine;
        // A non-null engine is what switches the wrapper into SSL mode. 8192 is only the starting
        // size of the encrypted input buffer, which read grows as needed.
        if (this.engine != null) {
            ssl = true;
        }
        if (ssl) {
            this.sslInBuffer = ByteBuffer.allocate(8192);
        }
    }

    public HTTPBufferWrapper(ByteBuffer buffer, SSLEngine engine, StreamHandlerImpl handler) {
        this.realBuffer = buffer;
        this.engine = engine;
        if (this.engine != null) {
            ssl = true;
        }
        endpoint = handler;
        if (ssl) {
            this.sslInBuffer = ByteBuffer.allocate(8192);
        }
    }

    public void clear() {
        realBuffer.clear();
    }

    /**
     * Read data from the buffer.
     *
     * @return The number of bytes actually read from the
     * buffer.
     * @throws java.io.IOException If an error occurred while doing the actual buffer.
     */
    public int read(ReadableByteChannel trans) throws IOException {
        if (ssl) {
            // Grow the encrypted input buffer to the session's packet size so a whole record fits.
            // The flip and put carry over bytes left from the previous read, which compact left in
            // write mode.
            int appSize = engine.getSession().getPacketBufferSize();
            if (sslInBuffer.capacity() < appSize) {
                ByteBuffer grown = ByteBuffer.allocate(appSize);
                sslInBuffer.flip();
                grown.put(sslInBuffer);
                sslInBuffer = grown;
            }
            // New bytes are appended after any partial record kept from the last call; -1 means
            // the channel reached end of stream.
            int length = trans.read(sslInBuffer);
            if (length < 0) {
                return -1;
            }
            sslInBuffer.flip();
            while (sslInBuffer.remaining() > 0) {
                SSLEngineResult result = null;
                // Unwrap runs under the engine lock so it never interleaves with the wraps in
                // writeSSLOutBuffer and checkHandshake. Threads waiting on the engine are woken
                // when this unwrap may have advanced a handshake that was waiting for peer data.
                synchronized (engine) {
                    SSLEngineResult.HandshakeStatus hsStatus = engine.getHandshakeStatus();
                    boolean notify = hsStatus.equals(SSLEngineResult.HandshakeStatus.NEED_UNWRAP);
                    result = engine.unwrap(sslInBuffer, realBuffer);
                    if (notify) {
                        engine.notifyAll();
                    }
                }
                // BUFFER_OVERFLOW and BUFFER_UNDERFLOW stop the loop and leave the unconsumed
                // bytes for the next call.
                SSLEngineResult.Status status = result.getStatus();

                if (status == SSLEngineResult.Status.OK) {
                    // An OK result during a handshake drives the handshake with the remaining
                    // buffered bytes before more application data is unwrapped.
                    checkHandshake();//when handshaking is started at client side;
                    //.. handshaking continues read data in the buffer continue iterating
                } else if (status == SSLEngineResult.Status.CLOSED) {
                    endpoint.reportException(new IOException("SSLEngine closed"));
                    engine.closeInbound();
                    return -1;
                } else if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    //might be possible
                    break;
                } else if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    //.. more data is needed before the record can be unwrapped
                    break;
                }
            }
            // compact keeps an unfinished record for the next read and returns the buffer to write
            // mode, which the growth step above relies on.
            sslInBuffer.compact();
            // This is the total held in realBuffer, not what this call added, because realBuffer
            // is never flipped here. With 100 bytes already held and 50 newly decrypted, it
            // returns 150.
            return realBuffer.position();
        } else {
            // Without SSL the channel fills realBuffer directly and its count, or -1, is returned
            // as is.
            return trans.read(realBuffer);
        }
    }

    /**
     * Drives the SSL handshake as far as the buffered data allows.
     * Returns true once the handshake is finished or not in progress.
     */
    private boolean checkHandshake() throws IOException {
        // Returns false when the handshake needs more peer data: the buffer is empty, or unwrap
        // consumed nothing. The lock is reentrant, so calling this from the unwrap loop in read is
        // allowed.
        SSLEngineResult result = null;
        synchronized (engine) {
            for (; ; ) {
                SSLEngineResult.HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
                if (handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED
                        || handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                    return true;

                } else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    // An empty source buffer makes wrap produce only handshake records, which are
                    // sent to the endpoint.
                    result = writeSSLOutBuffer(engine, endpoint,
                            new ByteBuffer[]{ByteBuffer.allocate(0)});
                    SSLEngineResult.Status status = result.getStatus();
                    if (status != SSLEngineResult.Status.OK) {
                        throw new IOException("Unexpected status:" + status + " during handshake WRAP.");
                    }
                    //.. handshaking continues read data in the buffer continue iterating

                } else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    if (!sslInBuffer.hasRemaining()) {
                        return false;
                    }
                    int pos = sslInBuffer.position();
                    engine.unwrap(sslInBuffer, realBuffer);
                    if (pos == sslInBuffer.position()) {
                        return false;
                    }
                    //.. handshaking continues read data in the buffer continue iterating

                } else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    // Delegated tasks run on this thread while the engine lock is held.
                    tasks();
                    //.. handshaking continues read data in the buffer continue iterating

                } else {
                    throw new RuntimeException("never");
                }
            }
        }
    }

    /**
     * Flip function for the buffer.
     */
    public void flip() {
        realBuffer.flip();
    }

    /**
     * Remaining function for the buffer.
     */
    public int remaining() {
        return realBuffer.remaining();
    }

    /**
     * Get the bytes from the buffer and store them in an array.
     */
    public void get(byte[] b) {
        realBuffer.get(b);
    }

    /**
     * Get a single byte from the buffer.
     */
    public byte get() {
        byte b = realBuffer.get();
        return b;
    }

    /**
     * Wraps the given buffers with the engine, writes the result to the
     * endpoint and returns the SSLEngineResult.
     */
    public SSLEngineResult writeSSLOutBuffer(SSLEngine engine,
                                             StreamHandler endpoint,
                                             ByteBuffer[] outBuffers)
            throws IOException {
        // The output buffer holds one packet, so a single wrap produces at most one record.
        ByteBuffer appWriteBuffer = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        SSLEngineResult result;

        synchronized (engine) {
            if (outBuffers.length == 1) {
                result = engine.wrap(outBuffers[0], appWriteBuffer);
            } else {
                result = engine.wrap(outBuffers, appWriteBuffer);
            }

            // The flip makes the wrapped bytes readable. Writing inside the lock keeps records on
            // the wire in the order the engine produced them.
            appWriteBuffer.flip();

            if (appWriteBuffer.hasRemaining() && appWriteBuffer.hasRemaining()) {
                // Nothing is written when wrap produced no bytes.
                endpoint.writeInternal(new ByteBuffer[]{appWriteBuffer}, true);
            }
        }

        return result;
    }

    /**
     * Runs every pending delegated task synchronously, then reports the handshake status that
     * results.
     */
    protected SSLEngineResult.HandshakeStatus tasks() {
        Runnable r = null;
        while ((r = engine.getDelegatedTask()) != null) {
            r.run();
        }
        return engine.getHandshakeStatus();
    }
}
