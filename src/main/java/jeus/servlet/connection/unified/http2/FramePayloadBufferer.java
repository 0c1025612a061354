/*
 * Gathers one frame's payload chunks in a byte stream sized to the payload length, and hands the
 * bytes to the frame once the stored count reaches that length. getRemainingPayloadLength tells
 * the caller how many bytes are still needed.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.servlet.engine.io.ServletUnsynchronizedByteArrayOutputStream;

/**
 * This class buffers and stores the frame payload until complete entire frame payloads.
 */
public class FramePayloadBufferer implements FrameBufferer {

    private final ServletUnsynchronizedByteArrayOutputStream bufferStream;
    private final Http2Frame http2Frame;
    private int currentLength = 0;
    private final int payloadLength;

    public FramePayloadBufferer(Http2Frame http2Frame) {
        this.http2Frame = http2Frame;
        this.payloadLength = http2Frame.getPayloadLength();
        this.bufferStream = new ServletUnsynchronizedByteArrayOutputStream(payloadLength);
    }

    @Override
    public void store(byte[] buf, int off, int len) throws IOException {
        bufferStream.write(buf, off, len);
        currentLength += len;
        // Requires exact equality: for a 16-byte payload sent as chunks of 10 and 6, the payload
        // is set after the second store, and a total that overshoots 16 never sets it.
        if (currentLength == payloadLength) {
            http2Frame.setPayload(bufferStream.getAsSimpleByteBuffer().getBuf(), 0);
        }
    }

    /**
     * Nothing to do here, because completion is detected in store.
     */
    @Override
    public void done() throws IOException {
    }

    public int getRemainingPayloadLength() {
        return payloadLength - currentLength;
    }
}
