/*
 * Turns a stream's pending body buffers into HTTP/2 DATA frames, sending only as much as both the
 * connection and the stream flow-control windows allow and keeping the rest for later calls.
 * isWritable probes the windows through tryTakeWindow. getWritableFrame then reserves window
 * through takeWindow, splits the buffers at the granted size and cuts the sent part into frames no
 * larger than the client's max frame size, each led by a 9-byte header. The datas list is the
 * state shared between calls: each write replaces it with the unsent remainder, and the output is
 * done only once it is empty. complete runs the optional completion handler and, for the last
 * output, moves the stream to its end-stream state, while clear frees whatever buffers datas still
 * holds.
 */
package jeus.servlet.connection.unified.http2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.engine.io.ProtocolOutputAdaptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HexaDump;

public class Http2DataOutput extends AbstractHttp2Output {

	/**
	 * Body bytes not yet framed; makeFrames replaces it with the remainder after each write, so a
	 * window-limited write leaves it non-empty.
	 */
	private List<Buffer> datas;

	/**
	 * May be null; when set, complete calls it with a null result before any stream state change.
	 */
	private ProtocolOutputAdaptor.AbstractCompletionHandler completionHandler;

	/**
	 * Same as the full constructor with no completion handler.
	 */
	public Http2DataOutput(Http2Context context, NIOStreamHandler streamHandler, int streamId, boolean last,
			List<Buffer> datas) {
		this(context, streamHandler, streamId, last, datas, null);
	}

	public Http2DataOutput(Http2Context context, NIOStreamHandler streamHandler, int streamId, boolean last,
			List<Buffer> datas, ProtocolOutputAdaptor.AbstractCompletionHandler completionHandler) {
		super(streamId);
		this.context = context;
		this.streamHandler = streamHandler;
		this.last = last;
		this.datas = datas;
		this.completionHandler = completionHandler;
	}

	/**
	 * Three cases: pending data goes through makeFrames; no data but last yields a single empty
	 * DATA frame carrying only END_STREAM (flag 0x1); otherwise nothing is returned.
	 */
	@Override
	public Buffer[] getWritableFrame() {
		Buffer[] frames;
		if (datas != null && !datas.isEmpty()) {
			frames = makeFrames(datas);
		} else if (last) {
			// Header with payload length 0, so the frame is just these 9 bytes.
			byte[] frameHeader = new byte[9];
			FrameUtil.setFrameHeader(frameHeader, 0, 0, Http2Frame.Type.DATA.value, streamId, 0x1);
			frames = new Buffer[1];
			frames[0] = Buffer.wrap(frameHeader);
			debugInfo = logger.isLoggable(JeusMessage_WebContainer2._3275_LEVEL) ? new StringBuilder() : null;
			if (debugInfo != null) {
				debugInfo.append(new Http2Frame(frameHeader, 0).toString());
				logger.log(JeusMessage_WebContainer2._3275_LEVEL, JeusMessage_WebContainer2._3275, debugInfo.toString());
			}
		} else {
			frames = new Buffer[0];
		}

		// After makeFrames, datas holds only what the window did not cover, so done stays false
		// while bytes remain and the caller must ask again.
		if (datas == null || datas.isEmpty()) {
			done = true;
		}

		return frames;
	}

	/**
	 * Sums the remaining bytes of every pending buffer and is false only when the smaller of the
	 * two windows is zero or below; with no data, or no stream in the context, it answers true.
	 */
	@Override
	public boolean isWritable() {
		if (datas != null && !datas.isEmpty()) {
			int dataLength = 0;
			for(Buffer byteBuffer : datas) {
				dataLength += byteBuffer.remaining();
			}
			final Http2Stream stream = context.getStream(streamId);
			if (stream == null) {
				return true;
			}
			final int availableWindow = tryTakeWindow(stream, dataLength);
			if(availableWindow <= 0) {
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * The handler fires on every completion, but the stream state changes only for the last
	 * output; a stream already gone from the context is logged and skipped.
	 */
	@Override
	public void complete() {
		if (completionHandler != null) {
			completionHandler.completed(null);
		}
		if (isLast()) {
			final Http2Stream stream = context.getStream(streamId);
			if (stream == null) {
				if (logger.isLoggable(JeusMessage_WebContainer0._1976_LEVEL)) {
					logger.log(JeusMessage_WebContainer0._1976_LEVEL, JeusMessage_WebContainer0._1976, streamId);
				}
				return;
			}
			stream.changeStateByEndStream(context);
		}
	}

	/**
	 * Frees every buffer still in datas, which after a partial write is only the unsent remainder.
	 */
	@Override
	public void clear() {
		if (datas == null) {
			return;
		}

		for (Buffer buffer : datas) {
			buffer.free();
		}
	}

	/**
	 * Returns the frames for as much data as the windows grant and stores the leftover in datas; a
	 * missing stream returns no frames and leaves datas untouched.
	 */
	private Buffer[] makeFrames(List<Buffer> byteBuffers) {
		List<Buffer> dataLeft = new ArrayList<>();
		int dataLength = 0;
		for(Buffer buffer : byteBuffers) {
			dataLength += buffer.remaining();
		}
		if (dataLength == 0) {
			datas = null;
			// nothing to send: the last write still ends the stream, with the empty DATA frame getWritableFrame makes
			return last ? getWritableFrame() : new Buffer[0];
		}
		final Http2Stream stream = context.getStream(streamId);
		if (stream == null) {
			return new Buffer[0];
		}

		// May be less than dataLength, or zero or below when a window is exhausted.
		final int payloadLength = takeWindow(stream, dataLength);
		final Buffer[] buffers;

		if (payloadLength > 0) {
			final List<Buffer> dataFrames;
			if (payloadLength != dataLength) {
				// split the buffers at the window limit; the rest is kept for a later write
				int sizeThreshold = payloadLength;
				dataFrames = new ArrayList<>(byteBuffers.size());
				int i = 0;
				// Example: buffers of 100 and 50 bytes with 120 granted: the first fits and leaves
				// threshold 20, the second is cut at 20 and its last 30 bytes go to dataLeft. An
				// exact fit breaks without slicing.
				for(; i < byteBuffers.size(); ++i) {
					final Buffer byteBuffer = byteBuffers.get(i);
					final int remaining = byteBuffer.remaining();
					dataFrames.add(byteBuffer);
					if (sizeThreshold == remaining) {
						break;
					}
					if (sizeThreshold >= remaining) {
						sizeThreshold -= remaining;
						continue;
					}
					// The slice, moved to sizeThreshold, keeps the bytes past the limit, and the
					// original's limit is pulled back so it ends exactly there.
					final Buffer slicedBuffer = byteBuffer.slice();
					slicedBuffer.position(sizeThreshold);
					dataLeft.add(slicedBuffer);
					byteBuffer.limit(byteBuffer.position() + sizeThreshold);
					break;
				}
				// i still points at the buffer that ended the sent part, so the pre-increment
				// starts with the first untouched buffer.
				for(++i; i < byteBuffers.size(); ++i) {
					dataLeft.add(byteBuffers.get(i));
				}
			} else {
				dataFrames = byteBuffers;
			}
			final Http2Settings clientSettings = context.getClientSettings();
			// setting 5: max frame size
			final int maxFrameSize = clientSettings.getSetting(Http2Settings.MAX_FRAME_SIZE);
			// END_STREAM goes out only when this output is last and the window covered all of it.
			buffers = convertToDataFrames(dataFrames, streamId, payloadLength, maxFrameSize, last && dataLeft.isEmpty());
		} else {
			// No window at all: send nothing and keep every buffer for a later write.
			buffers = new Buffer[0];
			dataLeft = byteBuffers;
		}

		this.datas = dataLeft;
		return buffers;
	}

	/**
	 * Frame i carries maxFrameSize bytes except the last, which carries what remains. Example with
	 * max 16384: 40000 bytes gives 16384, 16384, 7232; 32768 bytes ends at i = 1, because exactly
	 * max remains, and the i = 2 pass breaks on its zero length. dataBuffers is consumed as frames
	 * are filled.
	 */
	private Buffer[] convertToDataFrames(List<Buffer> dataBuffers, int streamId, int totalDataLength, int maxFrameSize, boolean last) {
		debugInfo = logger.isLoggable(JeusMessage_WebContainer2._3275_LEVEL) ? new StringBuilder() : null;
		List<Buffer> buffersToSend = new ArrayList<>(dataBuffers.size() * 2);
		final int frameCount = totalDataLength / maxFrameSize;
		int remainedLength = totalDataLength;
		for (int i = 0; i <= frameCount; i++) {
			boolean isLastFrame = false;
			if (i == frameCount ||
				(i == frameCount - 1 && remainedLength == maxFrameSize)) {
				isLastFrame = true;
			}
			int payloadLength = isLastFrame ? remainedLength : maxFrameSize;
			if (payloadLength == 0) {
				break;
			}
			final byte[] frameHeader = new byte[9];
			FrameUtil.setFrameHeader(frameHeader, 0, payloadLength, Http2Frame.Type.DATA.value, streamId, (isLastFrame && last) ? 0x1 : 0x0);

			buffersToSend.add(Buffer.wrap(frameHeader));

			if (debugInfo != null) {
				debugInfo.append(new Http2Frame(frameHeader, 0).toString()).append('\n');
			}

			Buffer toBeAddedSlice = null;
			int payloadLengthRemained = payloadLength;
			// Fills the frame's payload from the head of dataBuffers, removing each buffer it
			// takes. A buffer crossing the frame boundary is limited to the boundary and its tail
			// slice is put back at the head for the next frame.
			for(Iterator<Buffer> iterator = dataBuffers.iterator(); iterator.hasNext();) {
				final Buffer dataBuffer = iterator.next();
				if (payloadLengthRemained >= dataBuffer.remaining()) {
					buffersToSend.add(dataBuffer);
					iterator.remove();
					payloadLengthRemained -= dataBuffer.remaining();
					continue;
				}
				final Buffer sliced = dataBuffer.slice();
				dataBuffer.limit(dataBuffer.position() + payloadLengthRemained);
				buffersToSend.add(dataBuffer);
				iterator.remove();
				sliced.position(payloadLengthRemained);
				toBeAddedSlice = sliced;
				break;
			}

			if (toBeAddedSlice != null) {
				dataBuffers.add(0, toBeAddedSlice);
			}

			remainedLength -= payloadLength;
		}
		// The dump covers headers and payloads in send order.
		if (debugInfo != null) {
			for(Buffer buffer : buffersToSend) {
				debugInfo.append(HexaDump.dump(buffer.array(), buffer.position(), buffer.limit()));
			}
			logger.log(JeusMessage_WebContainer2._3275_LEVEL, JeusMessage_WebContainer2._3275, debugInfo.toString());
		}
		final Buffer[] buffers = new Buffer[buffersToSend.size()];
		for(int i = 0; i < buffersToSend.size(); ++i) {
			buffers[i] = buffersToSend.get(i);
		}
		return buffers;
	}

	/**
	 * Probes both windows for dataLength and returns the smaller grant, without the refill done in
	 * takeWindow.
	 */
	private int tryTakeWindow(Http2Stream stream, int dataLength) {
		final int connectionWindow = context.tryTakeWindow(dataLength);
		final int streamWindow = stream.tryTakeWindow(dataLength);
		return streamWindow < connectionWindow ? streamWindow : connectionWindow;
	}

	/**
	 * Takes dataLength from both windows and sends the smaller of dataLength and the two grants.
	 * Each window's excess over that payload is handed back through updateWindow. Example:
	 * connection grants 1000, stream 300, data 500: payload 300, 700 returned to the connection,
	 * nothing to the stream.
	 */
	private int takeWindow(Http2Stream stream, int dataLength) {
		int payloadLength;
		final int connectionWindow = context.takeWindow(dataLength);
		final int streamWindow = stream.takeWindow(dataLength);
		// Logs when either window gave nothing; the method still continues and returns the
		// minimum.
		if (!(connectionWindow > 0 && streamWindow > 0)) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1970_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1970_LEVEL, JeusMessage_WebContainer0._1970,
						new Object[]{streamId, connectionWindow, streamWindow});
			}
		}
		final int consideringWindow = streamWindow < connectionWindow ? streamWindow : connectionWindow;
		if (dataLength > consideringWindow) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1973_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1973_LEVEL, JeusMessage_WebContainer0._1973, consideringWindow, streamId);
			}
			payloadLength = consideringWindow;
		} else {
			payloadLength = dataLength;
		}
		int refillWindow = connectionWindow - payloadLength;
		if (refillWindow > 0) {
			context.updateWindow(refillWindow);
		}
		refillWindow = streamWindow - payloadLength;
		if (refillWindow > 0) {
			stream.updateWindow(refillWindow);
		}

		if (logger.isLoggable(JeusMessage_WebContainer0._1971_LEVEL)) {
			logger.log(JeusMessage_WebContainer0._1971_LEVEL, JeusMessage_WebContainer0._1971,
					new Object[]{streamId, payloadLength});
		}
		return payloadLength;
	}
}
