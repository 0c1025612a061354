/*
 * Decodes one CWDP message from a Buffer: a fixed-size header (two magic bytes, opcode, data byte,
 * payload length, flag) followed by an optional payload, built into the matching CWDPMessage
 * subtype. It returns null when too few bytes have arrived, and throws CWDPMessageException
 * carrying the raw header bytes when the magic code, opcode or register payload is invalid. Each
 * parser keeps continuation state across calls: after a message with the continue flag, the next
 * message must use the same opcode. Because of that state, one parser instance should serve one
 * connection's byte stream in order.
 */
package jeus.servlet.connection.unified.cwdp;

import jeus.io.buffer.Buffer;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.cnet.NetUtil;
import jeus.util.message.JeusMessageBundles;

public class CWDPParser {
    enum State {
        NONE, CONTINUE
    }

    /**
     * CONTINUE plus stateType record that the last parsed message had the continue flag and which
     * opcode it had; NONE with 0 means no continuation is pending.
     */
    private State state = State.NONE;
    private byte stateType = 0;

    public CWDPParser() {
    }

    public CWDPMessage parse(Buffer buffer) throws CWDPMessageException {
        // Returns before reading anything when a full header is not yet available, so the caller
        // can retry once more bytes arrive.
        if (buffer.remaining() < CWDPMessage.MESSAGE_SIZE)
            return null;
        byte[] messageByte = new byte[CWDPMessage.MESSAGE_SIZE];
        buffer.get(messageByte);

        if (!checkMagicCode(messageByte)) {
            throw new CWDPMessageException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1775), messageByte);
        }

        // Header layout: bytes 0-1 magic, 2 opcode, 3 data, 4 payload length, 5 flag. The length
        // is masked to be unsigned, so a byte of 0xFF gives 255, the largest possible payload.
        byte opcode = messageByte[2];
        byte data = messageByte[3];
        int payloadLength = messageByte[4] & 0xFF;
        byte flag = messageByte[5];
        byte[] payload = null;

        if (payloadLength > 0) {
            payload = new byte[payloadLength];
            int remaining = buffer.remaining();
            if (remaining < payloadLength)
                return null;
            buffer.get(payload);
        }

        // This check runs before checkContinueMessage records the current message, so stateType
        // still holds the previous message's opcode; for example, a continued ScaleJeus followed
        // by a Ping is rejected.
        if (state == State.CONTINUE && opcode != stateType) {
            throw new CWDPMessageException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1791,
                    new Object[]{Byte.valueOf(stateType), Byte.valueOf(opcode)}), messageByte);
        }
        // State is set or cleared before the opcode is validated, so a message that the switch
        // below rejects has already changed the continuation state.
        checkContinueMessage(opcode, flag);
        CWDPMessage message = null;
        switch (opcode) {
            case CWDPMessage.OPCODE_REGISTER:
                // A register payload is a 4-byte port, a 1-byte gid length, then the gid bytes, so
                // 5 bytes is the minimum. With a 9-byte payload and a length byte of 4, the gid is
                // read from offset 5; a length byte of 5 would exceed 9 - 5 = 4 and throws.
                if (payload == null || payload.length < 5) {
                    throw new CWDPMessageException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1775), messageByte);
                }
                int offset = 0;
                int port = NetUtil.readInt(payload, 0);
                offset += 4;
                int length = payload[offset++] & 0XFF;
                if (length > payload.length - offset) {
                    throw new CWDPMessageException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1775), messageByte);
                }
                // Converts the gid bytes with the platform default charset.
                String gid = new String(payload, offset, length);
                message = new CWDPMessage.Register(port, gid);
                break;
            case CWDPMessage.OPCODE_UNREGISTER:
                message = new CWDPMessage.Unregister();
                break;
            case CWDPMessage.OPCODE_SCALE_WEB:
                message = new CWDPMessage.ScaleWeb(data);
                break;
            case CWDPMessage.OPCODE_SCALE_JEUS:
                // A missing payload becomes an empty array, and the continue flag is passed so the
                // message knows whether more parts follow.
                message = new CWDPMessage.ScaleJeus(data, payload == null ? new byte[0] : payload, (flag & CWDPMessage.FLAG_CONTINUE) == CWDPMessage.FLAG_CONTINUE);
                break;
            case CWDPMessage.OPCODE_PING:
                message = new CWDPMessage.Ping();
                break;
            case CWDPMessage.OPCODE_PONG:
                message = new CWDPMessage.Pong();
                break;
            default:
                // Any opcode outside the six known ones is rejected.
                throw new CWDPMessageException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1775), messageByte);
        }

        return message;
    }

    /**
     * Only the first two bytes are compared against MAGIC_CODE.
     */
    private boolean checkMagicCode(byte[] messageByte) {
        if (messageByte[0] == CWDPMessage.MAGIC_CODE[0] && messageByte[1] == CWDPMessage.MAGIC_CODE[1]) {
            return true;
        }
        return false;
    }

    private void checkContinueMessage(byte opcode, byte flag) {
        if ((flag & CWDPMessage.FLAG_CONTINUE) == CWDPMessage.FLAG_CONTINUE) {
            // 연속된 리퀘스트가 왔다면, 다음 올 리퀘스트가 어떤 타입이어야 하는지 기억한다.
            state = State.CONTINUE;
            stateType = opcode;
        } else {
            state = State.NONE;
            stateType = 0;
        }
    }
}
