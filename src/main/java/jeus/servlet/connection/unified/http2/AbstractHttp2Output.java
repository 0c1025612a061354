/*
 * Base for HTTP/2 stream outputs that holds the stream id together with the done and last flags,
 * the connection context and the stream handler. By default it reports itself as always writable,
 * and complete and clear do nothing. This class never assigns done, last, context or
 * streamHandler, so subclasses must set them. isStreamClosed reads the stream's current state from
 * the context.
 */
package jeus.servlet.connection.unified.http2;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.util.logging.JeusLogger;

/**
 * Base for {@link Http2Output}.
 */
public abstract class AbstractHttp2Output implements Http2Output {

    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response.http2");

    protected StringBuilder debugInfo;
    protected final int streamId;
    protected boolean done;
    protected boolean last;
    /**
     * Must be set before isStreamClosed is called, which dereferences it.
     */
    protected Http2Context context;
    protected NIOStreamHandler streamHandler;

    public AbstractHttp2Output(int streamId) {
        this.streamId = streamId;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public int getStreamId() {
        return this.streamId;
    }

    @Override
    public boolean isStreamClosed() {
        // The stream counts as closed when the context no longer knows the stream id or the stream
        // reports a closed state.
        Http2Stream stream = context.getStream(this.streamId);
        if (stream == null) {
            return true;
        }

        if (stream.isStateClosed()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isDone() {
        return this.done;
    }

    @Override
    public boolean isLast() {
        return this.last;
    }

    @Override
    public void complete() {
        // default noop
    }

    @Override
    public NIOStreamHandler getStreamHandler() {
        return this.streamHandler;
    }

    @Override
    public void clear() {
    }

    @Override
    public String toString() {
        // Appends streamId and last to the default identity string.
        return super.toString() + ", streamId=" + streamId + ", last=" + last;
    }
}
