/*
 * Signal outputs that carry no frames and are used only to wake the writer loop. WriteEvent means
 * the connection accepts writes again, and WindowUpdate asks for the next output of a stream.
 * isWritable is false, so PendingOutputs.poll never picks one as the head of a stream queue. The
 * default stream id 0 means the signal is not tied to a stream.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;

public class WakeupOutput implements Http2Output {
    private NIOStreamHandler streamHandler;
    private int streamId;

    public WakeupOutput(NIOStreamHandler handler) {
        this(handler, 0);
    }

    public WakeupOutput(NIOStreamHandler handler, int streamId) {
        this.streamHandler = handler;
        this.streamId = streamId;
    }

    /**
     * Returns no frames; the writer loop handles both subclasses before it writes anything.
     */
    public Buffer[] getWritableFrame() throws IOException {
        return null;
    }

    public int getStreamId() {
        return streamId;
    }

    public boolean isDone() {
        return false;
    }

    public boolean isLast() {
        return false;
    }

    public void complete() {
    }

    public NIOStreamHandler getStreamHandler() {
        return streamHandler;
    }

    public boolean isWritable() {
        return false;
    }

    public void clear() {
    }

    public boolean isStreamClosed() {
        return false;
    }

    public static class WindowUpdate extends WakeupOutput {
        public WindowUpdate(NIOStreamHandler handler) {
            super(handler);
        }

        public WindowUpdate(NIOStreamHandler handler, int streamId) {
            super(handler, streamId);
        }
    }

    /**
     * Has only the handler constructor, so its stream id is always 0.
     */
    public static class WriteEvent extends WakeupOutput {
        public WriteEvent(NIOStreamHandler handler) {
            super(handler);
        }
    }
}
