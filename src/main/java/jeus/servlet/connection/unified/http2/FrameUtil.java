/*
 * Builds raw HTTP/2 frames as byte arrays and tests frame types and flags. Every builder first
 * writes the 9-byte header through setFrameHeader, then places its fixed-size payload after it. A
 * header-only SETTINGS ACK frame is prepared once when the class loads. The predicates read the
 * type and flags of already parsed Http2Frame objects.
 */
package jeus.servlet.connection.unified.http2;

import java.util.Map;

import jeus.util.cnet.NetUtil;

public class FrameUtil {

    /**
     * 9 = 3 bytes length + 1 type + 1 flags + 4 stream id.
     */
    public static final int FRAME_HEADER_SIZE = 9;

    public static final int RST_STREAM_FRAME_PAYLOAD_SIZE = 4;
    public static final int WINDOW_UPDATE_FRAME_PAYLOAD_SIZE = 4;
    public static final int GOAWAY_FRAME_PAYLOAD_SIZE = 8;
    public static final int PING_FRAME_PAYLOAD_SIZE = 8;

    /**
     * ACK and END_STREAM share bit 0x01, and what the bit means depends on the frame type, which
     * is why hasAck and hasEndStream also check the type.
     */
    static final int FLAG_ACK = 0x01;
    public static final int FLAG_END_STREAM = 0x01;
    public static final int FLAG_END_HEADERS = 0x04;
    public static final int FLAG_PADDED = 0x08;
    public static final int FLAG_PRIORITY = 0x20;

    // reset and error codes
    static final int NO_ERROR = 0x00;
    public static final int PROTOCOL_ERROR = 0x01;
    public static final int INTERNAL_ERROR = 0x02;
    public static final int FLOW_CONTROL_ERROR = 0x03;
    public static final int SETTINGS_TIMEOUT = 0x04;
    public static final int STREAM_CLOSED = 0x05;
    public static final int FRAME_SIZE_ERROR = 0x06;
    public static final int REFUSED_STREAM = 0x07;
    public static final int COMPRESSION_ERROR = 0x09;

    /**
     * A SETTINGS frame with payload length 0, stream 0 and the ACK flag, filled in by the static
     * block below.
     */
    static final byte[] CLIENT_SETTINGS_ACK_FRAME = new byte[FRAME_HEADER_SIZE];

    static {
        setFrameHeader(CLIENT_SETTINGS_ACK_FRAME, 0, 0, Http2Frame.Type.SETTINGS.value, 0, FLAG_ACK);
    }

    public static void setFrameHeader(byte[] frame, int offset, int payloadLength, int type, int streamId, int flag, int... flags) {
        // Packs the length into the upper 24 bits and the type into the low 8 bits of one int, so
        // the length must fit in 24 bits. For example, a length of 8 and type 7 give (8<<8)+7 =
        // 0x807.
        int lengthAndType = (payloadLength << 8) + type;
        NetUtil.writeInt(frame, offset, lengthAndType);
        offset += 4;

        // Extra flags are ORed in; FLAG_END_STREAM with FLAG_END_HEADERS gives 0x05.
        int allFlags = flag;
        for (int f : flags) {
            allFlags |= f;
        }
        frame[offset++] = (byte) allFlags;

        // The stream id fills the last 4 header bytes without any masking.
        NetUtil.writeInt(frame, offset, streamId);
    }

    public static byte[] makeSettingsFrame(Map<Integer, Integer> settings) {
        // Each setting takes PAIR_LEN bytes, an ID_LEN id followed by a VALUE_LEN value, written
        // in map iteration order. An empty map yields a header-only frame.
        int payloadLength = settings.size() * Http2Settings.PAIR_LEN;
        byte[] frame = new byte[FRAME_HEADER_SIZE + payloadLength];
        int offset = 0;
        setFrameHeader(frame, offset, payloadLength, Http2Frame.Type.SETTINGS.value, 0, 0);
        offset += FRAME_HEADER_SIZE;

        for (Map.Entry<Integer, Integer> entry : settings.entrySet()) {
            // The id is written as a short and the value as an int.
            NetUtil.writeShort(frame, offset, entry.getKey());
            offset += Http2Settings.ID_LEN;
            NetUtil.writeInt(frame, offset, entry.getValue());
            offset += Http2Settings.VALUE_LEN;
        }

        return frame;
    }

    /**
     * GOAWAY goes on stream 0, with the last stream id followed by the error code as its 8-byte
     * payload.
     */
    public static byte[] makeGoAwayFrame(int lastStreamId, int errorCode) {
        byte[] frame = new byte[FRAME_HEADER_SIZE + GOAWAY_FRAME_PAYLOAD_SIZE];
        int offset = 0;
        setFrameHeader(frame, offset, GOAWAY_FRAME_PAYLOAD_SIZE, Http2Frame.Type.GOAWAY.value, 0, 0);
        offset += FRAME_HEADER_SIZE;
        NetUtil.writeInt(frame, offset, lastStreamId);
        offset += 4;
        NetUtil.writeInt(frame, offset, errorCode);
        return frame;
    }

    /**
     * RST_STREAM carries only the 4-byte error code for the given stream.
     */
    public static byte[] makeResetStreamFrame(int streamId, int errorCode) {
        byte[] frame = new byte[FRAME_HEADER_SIZE + RST_STREAM_FRAME_PAYLOAD_SIZE];
        int offset = 0;
        setFrameHeader(frame, offset, RST_STREAM_FRAME_PAYLOAD_SIZE, Http2Frame.Type.RESET.value, streamId, 0);
        offset += FRAME_HEADER_SIZE;
        NetUtil.writeInt(frame, offset, errorCode);
        return frame;
    }

    /**
     * WINDOW_UPDATE carries the increment as a 4-byte int for the given stream id.
     */
    public static byte[] makeWindowUpdateFrame(int streamId, int increment) {
        byte[] frame = new byte[FRAME_HEADER_SIZE + WINDOW_UPDATE_FRAME_PAYLOAD_SIZE];
        int offset = 0;
        setFrameHeader(frame, offset, WINDOW_UPDATE_FRAME_PAYLOAD_SIZE, Http2Frame.Type.WINDOW.value, streamId, 0);
        offset += FRAME_HEADER_SIZE;
        NetUtil.writeInt(frame, offset, increment);
        return frame;
    }

    /**
     * Answers a ping by echoing its payload in a PING frame with ACK on stream 0. A payload longer
     * than 8 bytes makes arraycopy throw, and a shorter one leaves the remaining bytes zero.
     */
    public static byte[] makePongFrame(byte[] payload) {
        byte[] frame = new byte[FRAME_HEADER_SIZE + PING_FRAME_PAYLOAD_SIZE];
        int offset = 0;
        setFrameHeader(frame, offset, PING_FRAME_PAYLOAD_SIZE, Http2Frame.Type.PING.value, 0, FLAG_ACK);
        offset += FRAME_HEADER_SIZE;
        System.arraycopy(payload, 0, frame, offset, payload.length);
        return frame;
    }

    public static boolean isHeaders(Http2Frame frame) {
        return frame.getType() == Http2Frame.Type.HEADERS;
    }

    public static boolean isContinuation(Http2Frame frame) {
        return frame.getType() == Http2Frame.Type.CONTINUATION;
    }

    public static boolean isData(Http2Frame frame) {
        return frame.getType() == Http2Frame.Type.DATA;
    }

    public static boolean isReset(Http2Frame frame) {
        return frame.getType() == Http2Frame.Type.RESET;
    }

    public static boolean isSettings(Http2Frame frame) {
        return frame.getType() == Http2Frame.Type.SETTINGS;
    }

    public static boolean isPriority(Http2Frame frame) {
        return frame.getType() == Http2Frame.Type.PRIORITY;
    }

    public static boolean isPing(Http2Frame frame) {
        return frame.getType() == Http2Frame.Type.PING;
    }

    public static boolean isWindow(Http2Frame frame) {
        return frame.getType() == Http2Frame.Type.WINDOW;
    }

    public static boolean hasEndHeaders(Http2Frame frame) {
        return (frame.getFlags() & FLAG_END_HEADERS) == FLAG_END_HEADERS;
    }

    public static boolean hasPadding(Http2Frame frame) {
        return (frame.getFlags() & FLAG_PADDED) == FLAG_PADDED;
    }

    public static boolean hasPriority(Http2Frame frame) {
        return (frame.getFlags() & FLAG_PRIORITY) == FLAG_PRIORITY;
    }

    public static boolean hasEndStream(Http2Frame frame) {
        // Bit 0x01 counts as END_STREAM only on DATA and HEADERS frames.
        return (isData(frame) || isHeaders(frame)) && (frame.getFlags() & FLAG_END_STREAM) == FLAG_END_STREAM;
    }

    public static boolean hasAck(Http2Frame frame) {
        // Bit 0x01 counts as ACK only on SETTINGS and PING frames.
        return (isSettings(frame) || isPing(frame)) && (frame.getFlags() & FLAG_ACK) == FLAG_ACK;
    }
}
