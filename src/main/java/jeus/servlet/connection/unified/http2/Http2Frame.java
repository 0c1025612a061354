/*
 * Holds the decoded fields of one HTTP/2 frame header (payload length, type, flags and stream id),
 * plus the payload bytes, owning stream and a lazily created FramePayloadBufferer set later. The
 * byte-array constructor decodes a 9-byte header, and the output classes use it to render the
 * headers they built for debug logs.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.util.cnet.NetUtil;

public class Http2Frame {
	private final int payloadLength;
	private final Type type;
	private final int flags;
	private final int streamId;

	private byte[] payload;
	private int payloadOffset;

	private Http2Stream stream;

	private FramePayloadBufferer framePayloadBufferer;

	/**
	 * The offset argument is where the header starts. The first four bytes hold the 24-bit length
	 * above the type byte, the fifth holds flags, and the next four hold the stream id with its
	 * top bit masked off. Example: 00 00 0A 01 gives length 10, type HEADERS.
	 */
	public Http2Frame(byte[] frame, int payloadOffset) {
		int i = NetUtil.readInt(frame, payloadOffset);
		payloadOffset += 4;
		payloadLength = i >> 8 & 16777215;
		type = Type.type(i & 0xFF);
		flags = frame[payloadOffset++];
		final int id = NetUtil.readInt(frame, payloadOffset);
		streamId = id & 0x7FFFFFFF;
	}

	/**
	 * Builds a frame from already decoded values, with the type code mapped through Type.type.
	 */
	Http2Frame(int payloadLength, int type, int flags, int streamId) {
		this.payloadLength = payloadLength;
		this.type = Type.type(type);
		this.flags = flags;
		this.streamId = streamId;
	}

	public void setPayload(byte[] payload, int offset) {
		this.payload = payload;
		this.payloadOffset = offset;
	}

	public int getPayloadLength() {
		return payloadLength;
	}

	public int getStreamId() {
		return streamId;
	}

	public Type getType() {
		return type;
	}

	public int getFlags() {
		return flags;
	}

	@Override
	public String toString() {
		return "HTTP2Frame[payloadLength=" + payloadLength + ", type=" + type.name() + ", flags=0x" + Integer.toHexString(flags) + ", streamId=" + streamId + ']';
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getPayloadOffset() {
		return payloadOffset;
	}

	public void setStream(Http2Stream stream) {
		this.stream = stream;
	}

	public Http2Stream getStream() {
		return stream;
	}

	/**
	 * Made on first call and reused afterwards, so every caller shares one bufferer per frame.
	 */
	public FramePayloadBufferer getFramePayloadBufferer() throws IOException {
		if (framePayloadBufferer == null) {
			framePayloadBufferer = new FramePayloadBufferer(this);
		}
		return framePayloadBufferer;
	}

	/**
	 * Wire type codes; any code outside 0 to 9 maps to UNKNOWN, whose own value is 0xFF.
	 */
	public enum Type {
		DATA(0x0),
		HEADERS(0x1),
		PRIORITY(0x2),
		RESET(0x3),
		SETTINGS(0x4),
		PUSH(0x5),
		PING(0x6),
		GOAWAY(0x7),
		WINDOW(0x8),
		CONTINUATION(0x9),
		UNKNOWN(0xFF);

		int value;

		Type(int value) {
			this.value = value;
		}

		public static Type type(int t) {
			switch(t) {
				case 0:
					return DATA;
				case 1:
					return HEADERS;
				case 2:
					return PRIORITY;
				case 3:
					return RESET;
				case 4:
					return SETTINGS;
				case 5:
					return PUSH;
				case 6:
					return PING;
				case 7:
					return GOAWAY;
				case 8:
					return WINDOW;
				case 9:
					return CONTINUATION;
				default:
					return UNKNOWN;
			}
		}
	}
}
