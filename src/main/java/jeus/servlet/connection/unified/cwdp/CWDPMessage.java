/*
 * Encodes CWDP frames. Each frame is an 8-byte header followed by the payload. The header holds
 * two magic bytes, the opcode, one data byte, the payload length in one byte, a flag byte and two
 * zero bytes. Subclasses fix the type and the data byte: counts for the scale messages, and port
 * plus group id as Register's payload. The encoded frame is built on the first getMessageByte call
 * and reused afterwards.
 */
package jeus.servlet.connection.unified.cwdp;

import jeus.util.cnet.NetUtil;

public abstract class CWDPMessage {
    public static final byte[] MAGIC_CODE = new byte[] { 7, 20};
    public static final byte OPCODE_REGISTER = 1;
    public static final byte OPCODE_PING = 2;
    public static final byte OPCODE_SCALE_WEB = 3;
    public static final byte OPCODE_SCALE_JEUS = 4;
    public static final byte OPCODE_UNREGISTER = 11;
    public static final byte OPCODE_PONG = 12;

    public static final int MESSAGE_SIZE = 8;
    public static final byte FLAG_CONTINUE = 1;

    /**
     * Each value is the opcode written at offset 2 and equals the matching OPCODE constant.
     */
    enum Type {
        REGISTER((byte) 1), UNREGISTER((byte) 11), PING((byte) 2), PONG((byte) 12), SCALE_WEB((byte) 3), SCALE_JEUS(
            (byte) 4);

        private byte value;

        Type(byte value) {
            this.value = value;
        }
    }

    protected Type type;
    protected byte[] message;
    protected byte data;
    protected int payloadLength;
    protected byte flag;
    protected byte[] payload;

    CWDPMessage(Type type, byte data) {
        this.type = type;
        this.data = data;
    }

    CWDPMessage(Type type, byte data, byte[] payload, byte flag) {
        this(type, data);
        this.payloadLength = payload.length;
        this.payload = payload;
        this.flag = flag;
    }

    public Type getType() {
        return type;
    }

    void setPayload(byte[] payload) {
        this.payload = payload;
        payloadLength = payload.length;
    }

    public byte[] getMessageByte() {
        int offset = 0;
        // The encoding is built once; payload changes after the first call do not reach the cached
        // array.
        if (message == null) {
            message = new byte[MESSAGE_SIZE + payloadLength];

            message[offset++] = MAGIC_CODE[0];
            message[offset++] = MAGIC_CODE[1];
            message[offset++] = type.value;
            message[offset++] = data;
            // Only the low 8 bits of the length are written. A 300-byte payload writes 44 while
            // the frame still carries all 300 bytes.
            message[offset++] = (byte) (payloadLength & 0xFF);
            message[offset++] = flag;
            // Offsets 6 and 7 stay zero, and the payload starts at offset 8, which is
            // MESSAGE_SIZE.
            ++offset;
            ++offset;

            // Messages made with the two-argument constructor have no payload, so their frame is
            // exactly 8 bytes.
            if (payload != null) {
                System.arraycopy(payload, 0, message, offset, payloadLength);
            }
        }
        return message;
    }

    public String toString() {
        return "CWDP Message[type = " + type +
            ", data = " + data +
            ", payloadLength = " + payloadLength +
            ", flag = " + flag + "]";
    }

    public static class Register extends CWDPMessage {
        private String gid;
        private int port;

        public Register(int port, String gid) {
            super(Type.REGISTER, (byte) 0);

            int offset = 0;
            byte[] gidBytes = gid.getBytes();
            // The payload layout is a 4-byte port, a 1-byte group-id length, then the group-id
            // bytes. Example: the group id "g1" gives a 7-byte payload and a 15-byte frame.
            byte[] payload = new byte[5 + gidBytes.length];

            NetUtil.writeInt(payload, 0, port);
            offset += 4;

            payload[offset++] = (byte) gidBytes.length;
            System.arraycopy(gidBytes, 0, payload, offset, gidBytes.length);
            setPayload(payload);

            this.gid = gid;
            this.port = port;
        }

        public String getGid() {
            return gid;
        }

        public int getPort() {
            return port;
        }
    }

    public static class Unregister extends CWDPMessage {
        public Unregister() {
            super(Type.UNREGISTER, (byte) 0);
        }
    }

    public static class Ping extends CWDPMessage {
        public Ping() {
            super(Type.PING, (byte) 0);
        }
    }

    public static class Pong extends CWDPMessage {
        public Pong() {
            super(Type.PONG, (byte) 0);
        }
    }

    public static class ScaleWeb extends CWDPMessage {
        public ScaleWeb(int nWebs) {
            // Only the low 8 bits of the count are kept, so 256 web servers encode as 0.
            super(Type.SCALE_WEB, (byte) (nWebs & 0xFF));
        }
    }

    public static class ScaleJeus extends CWDPMessage {
        public ScaleJeus(int nJeus) {
            super(Type.SCALE_JEUS, (byte) (nJeus & 0xFF));
        }

        public ScaleJeus(int nJeus, byte[] payload, boolean flag) {
            // true sets FLAG_CONTINUE (1); false leaves the flag 0.
            super(Type.SCALE_JEUS, (byte) (nJeus & 0xFF), payload, flag ? FLAG_CONTINUE : 0);
        }
    }
}
