/*
 * Turns per-stream outgoing work (header blocks, data buffers, push promises, window updates) into
 * Http2Output objects and places them on the shared writeQueue; nothing here writes to the socket
 * directly. Header blocks are HPACK-encoded with the connection's single encoder from
 * Http2Context. The context's concurrent stream count is decremented whenever a headers or data
 * output ends its stream.
 */
package jeus.servlet.connection.unified.http2;

import com.twitter.hpack.Encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.engine.io.ProtocolOutputAdaptor;
import jeus.servlet.engine.io.ServletUnsynchronizedByteArrayOutputStream;

/**
 * Builds HTTP/2 frame outputs and queues them on 'writeQueue' for writing.
 * Plain byte writes are not supported.
 */
public class Http2ConnectionOutputStream extends OutputStream {
    private final NIOStreamHandler nioStreamHandler;
    private final Http2Context http2Context;
    private final LinkedBlockingQueue<Http2Output> writeQueue;

    public Http2ConnectionOutputStream(NIOStreamHandler nioStreamHandler, Http2Context http2Context,
                                       LinkedBlockingQueue<Http2Output> writeQueue) {
        this.nioStreamHandler = nioStreamHandler;
        this.http2Context = http2Context;
        this.writeQueue = writeQueue;
    }

    @Override
    public void write(int b) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Synchronized together with writePushPromise because both use the stateful connection-wide
     * encoder; encoding and enqueuing under one lock keeps queue order equal to encoding order,
     * which the peer's decoder depends on. headers alternates name and value, so its size must be
     * even.
     */
    public synchronized void writeHeaders(int streamId, List<byte[]> headers, boolean last) throws IOException {
        Encoder encoder = http2Context.getEncoder();
        ServletUnsynchronizedByteArrayOutputStream encodedHeaderOutputStream = new ServletUnsynchronizedByteArrayOutputStream(1024);
        for (int i = 0; i < headers.size(); i += 2) {
            encoder.encodeHeader(encodedHeaderOutputStream, headers.get(i), headers.get(i + 1), false);
        }
        // last means this frame ends the stream, so the stream stops counting toward concurrent
        // streams.
        if (last) {
            http2Context.decConcurrentStreamCount();
        }
        enqueue(new Http2HeadersOutput(http2Context, nioStreamHandler, streamId, last, encodedHeaderOutputStream.getAsSimpleByteBuffer()));
    }

    public void writeData(int streamId, List<Buffer> datas, boolean last) {
        writeData(streamId, datas, last, null);
    }

    /**
     * Not synchronized because data frames never touch the encoder. handler may be null, which is
     * what the shorter overload passes.
     */
    public void writeData(int streamId, List<Buffer> datas, boolean last, ProtocolOutputAdaptor.AbstractCompletionHandler handler) {
        if (last) {
            http2Context.decConcurrentStreamCount();
        }
        enqueue(new Http2DataOutput(http2Context, nioStreamHandler, streamId, last, datas, handler));
    }

    public synchronized void writePushPromise(int streamId, Http2Stream pushStream, List<byte[]> headers) throws IOException {
        int promisedStreamId = pushStream.getStreamId();
        Encoder encoder = http2Context.getEncoder();
        // Registered before the promise is queued; putStream seeds the pushed stream's send window
        // from the peer's initial window size.
        http2Context.putStream(pushStream.getStreamId(), pushStream);

        ServletUnsynchronizedByteArrayOutputStream encodedHeaderOutputStream = new ServletUnsynchronizedByteArrayOutputStream(1024);
        // The payload begins with the promised stream id as four big-endian bytes (ByteBuffer's
        // default order), e.g. id 2 gives 00 00 00 02, followed by the encoded header block. The
        // frame itself goes out on streamId, the stream that triggered the push.
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.putInt(promisedStreamId);
        encodedHeaderOutputStream.write(buf.array());

        for (int i = 0; i < headers.size(); i += 2) {
            encoder.encodeHeader(encodedHeaderOutputStream, headers.get(i), headers.get(i + 1), false);
        }
        enqueue(new Http2PushPromiseOutput(http2Context, nioStreamHandler, streamId, encodedHeaderOutputStream.getAsSimpleByteBuffer()));
    }

    public void writeWindowUpdate(int streamId, int window) {
        enqueue(new Http2WindowOutput(nioStreamHandler, streamId, window));
    }

    /**
     * offer does not block the calling thread.
     */
    private void enqueue(Http2Output output) {
        writeQueue.offer(output);
    }
}
