/*
 * Produces a single WINDOW_UPDATE frame that announces a window increment for one stream.
 * getWritableFrame builds the frame, logs it in decoded form when the level is enabled, and sets
 * done after that one call.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;

public class Http2WindowOutput extends AbstractHttp2Output {
	private int window;

	public Http2WindowOutput(NIOStreamHandler streamHandler, int streamId, int window) {
		super(streamId);

		this.streamHandler = streamHandler;
		this.window = window;
	}

	@Override
	public Buffer[] getWritableFrame() throws IOException {
		// The frame carries the stream id and the increment given to the constructor.
		byte[] buf = FrameUtil.makeWindowUpdateFrame(streamId, window);

		Buffer frames[] = new Buffer[1];
		frames[0] = Buffer.wrap(buf);

		debugInfo = logger.isLoggable(JeusMessage_WebContainer2._3275_LEVEL) ? new StringBuilder() : null;
		if (debugInfo != null) {
			debugInfo.append(new Http2Frame(buf, 0).toString());
			logger.log(JeusMessage_WebContainer2._3275_LEVEL, JeusMessage_WebContainer2._3275, debugInfo.toString());
		}

		done = true;
		return frames;
	}

	@Override
	public boolean isStreamClosed() {
		// Reports the stream as open whatever the stream's actual state.
		return false;
	}
}
