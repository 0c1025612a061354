/*
 * Writes an already encoded push-promise block as one PUSH_PROMISE frame followed by CONTINUATION
 * frames, each payload at most the client's max frame size. getWritableFrame reads that setting,
 * builds every frame in one pass and marks the output done. Only END_HEADERS (0x4) is ever set, on
 * the block's final frame; no END_STREAM flag is used. Frames are logged under their own debug
 * message when it is enabled.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.engine.io.SimpleByteBuffer;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HexaDump;

public class Http2PushPromiseOutput extends AbstractHttp2Output {

	private SimpleByteBuffer encodedBuffer;

	public Http2PushPromiseOutput(Http2Context context, NIOStreamHandler streamHandler, int streamId, SimpleByteBuffer buffer) {
		super(streamId);
		this.context = context;
		this.streamHandler = streamHandler;
		this.encodedBuffer = buffer;
	}

	@Override
	public Buffer[] getWritableFrame() throws IOException {
		// setting 5: max frame size
		final int maxFrameSize = context.getClientSettings().getSetting(Http2Settings.MAX_FRAME_SIZE);
		final Buffer[] buffers = makeFrames(encodedBuffer, maxFrameSize);
		done = true;
		return buffers;
	}

	private Buffer[] makeFrames(SimpleByteBuffer simpleByteBuffer, int maxFrameSize) {
		int bufferCount = 0;
		debugInfo = logger.isLoggable(JeusMessage_WebContainer2._3276_LEVEL) ? new StringBuilder() : null;
		byte[] buf = simpleByteBuffer.getBuf();
		int length = simpleByteBuffer.getLength();
		int offset = simpleByteBuffer.getOffset();
		// count is the number of CONTINUATION frames. Example with max 16384: 20000 bytes gives
		// count 1 with a 3616-byte tail; exactly 16384 bytes drops count to 0, giving a single
		// frame.
		int count = length / maxFrameSize; // >= 0
		int lastLength = length % maxFrameSize;
		if (length != 0 && lastLength == 0) {
			count--;
		}
		byte[] frameHeader;
		// Two entries per frame, header then payload, for count + 1 frames.
		Buffer[] buffers = new Buffer[(count + 1) * 2];

		int flag = 0;
		if (count == 0) {
			flag = 0x4; // end headers
		}

		// The first frame is full-size when more frames follow, otherwise it carries the whole
		// block.
		int payloadLength = count > 0 ? maxFrameSize : length;
		frameHeader = new byte[9];

		FrameUtil.setFrameHeader(frameHeader, 0, payloadLength, Http2Frame.Type.PUSH.value, streamId, flag);

		buffers[bufferCount++] = Buffer.wrap(frameHeader);
		buffers[bufferCount++] = Buffer.wrap(buf, offset, payloadLength);

		if (debugInfo != null) {
			debugInfo.append(new Http2Frame(frameHeader, 0).toString()).append('\n');
		}
		for (int i = 1; i <= count; i++) {
			frameHeader = new byte[9];

			offset += maxFrameSize;
			// The final CONTINUATION takes the tail, or a full frame when the length was an exact
			// multiple.
			payloadLength = (i == count && lastLength != 0) ? lastLength : maxFrameSize;

			flag = 0;
			// END_HEADERS only when this payload ends exactly at the block's end.
			if (offset + payloadLength == simpleByteBuffer.getOffset() + length) {
				flag = 0x4; // end headers
			}

			FrameUtil.setFrameHeader(frameHeader, 0, payloadLength, Http2Frame.Type.CONTINUATION.value, streamId, flag);

			buffers[bufferCount++] = Buffer.wrap(frameHeader);
			buffers[bufferCount++] = Buffer.wrap(buf, offset, payloadLength);

			if (debugInfo != null) {
				debugInfo.append(new Http2Frame(frameHeader, 0).toString()).append('\n');
			}

			if (offset + payloadLength == simpleByteBuffer.getOffset() + length) {
				break;
			}
		}
		if (debugInfo != null) {
			for(Buffer buffer : buffers) {
				debugInfo.append(HexaDump.dump(buffer.array(), buffer.position(), buffer.limit()));
			}
			logger.log(JeusMessage_WebContainer2._3276_LEVEL, JeusMessage_WebContainer2._3276, debugInfo.toString());
		}
		return buffers;
	}
}
