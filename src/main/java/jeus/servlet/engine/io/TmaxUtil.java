/*
 * Provides stateless helpers for Tmax framing: big-endian int and name fields, building headers,
 * reading and checking headers from a stream or a channel, an unregistration exchange, and hex
 * dumps. detectHeader first reads as many bytes as a version-3 header holds. If the magic number
 * is the version-4 one, it reads the rest into a longer array. All reads go through readFully or
 * an equivalent loop, so a short read is never mistaken for a complete header.
 */
package jeus.servlet.engine.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class TmaxUtil {
    /**
     * These are shared header descriptors that fix each version's size, magic number and field
     * offsets.
     */
    public static final TmaxHeader VER3_HEADER = TmaxHeaderVer3.getInstnace();
    public static final TmaxHeader VER4_HEADER = TmaxHeaderVer4.getInstnace();

    private static final int VER3_HEADER_LEN = VER3_HEADER.TMAX_HEADER_SIZE();
    private static final int VER4_HEADER_LEN = VER4_HEADER.TMAX_HEADER_SIZE();

    /**
     * Every field other than the magic number at offset 0 and the msgtype is left zero.
     */
    public static byte[] makeHeader(TmaxHeader tmHeader, int msgtype) {
        byte[] header = new byte[tmHeader.TMAX_HEADER_SIZE()];

        writeInt(header, tmHeader.MAGIC_NUMBER(), 0);
        writeInt(header, msgtype, tmHeader.MSGTYPE_OFFSET());

        return header;
    }

    /**
     * Stores the value high byte first, so 0x01020304 becomes 01 02 03 04.
     */
    public static void writeInt(byte[] array, int value, int offset) {
        array[offset + 0] = (byte) (value >> 24);
        array[offset + 1] = (byte) (value >> 16);
        array[offset + 2] = (byte) (value >> 8);
        array[offset + 3] = (byte) value;
    }

    /**
     * Each byte is lifted to 0..255 before shifting, because Java bytes are signed. The bytes FF
     * 00 00 01 give 0xFF000001, which is -16777215 as an int.
     */
    public static int readInt(byte[] array, int offset) {
        int ch1 = array[offset];
        if (ch1 < 0)
            ch1 = 256 + array[offset];

        int ch2 = array[offset + 1];
        if (ch2 < 0)
            ch2 = 256 + array[offset + 1];

        int ch3 = array[offset + 2];
        if (ch3 < 0)
            ch3 = 256 + array[offset + 2];

        int ch4 = array[offset + 3];
        if (ch4 < 0)
            ch4 = 256 + array[offset + 3];

        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4);
    }

    /**
     * Copies at most TMAX_NAME_LENGTH bytes and then writes a zero byte after them, so the array
     * needs len + 1 bytes of room from offset. len is counted in chars, not encoded bytes.
     */
    public static void writeString(TmaxHeader tmaxHeader, byte[] array, String value, int offset) {
        int len = value.length();
        if (len > tmaxHeader.TMAX_NAME_LENGTH())
            len = tmaxHeader.TMAX_NAME_LENGTH();
        byte[] name = value.getBytes();
        System.arraycopy(name, 0, array, offset, len);
        array[offset + len] = 0;
    }

    public static String readString(byte[] array, int offset, int len) {
        return new String(array, offset, len);
    }

    /**
     * Returns a two-element array holding the header bytes and the matching descriptor. An unknown
     * magic number raises an IOException that reports the value.
     */
    public static Object[] detectHeader(InputStream in) throws IOException {
        byte[] reply1 = new byte[VER3_HEADER_LEN];
        readFully(in, reply1, reply1.length, 0);

        int magic = readInt(reply1, 0);

        if (magic == VER3_HEADER.MAGIC_NUMBER()) {
            return new Object[] { reply1, VER3_HEADER };
        }
        if (magic == VER4_HEADER.MAGIC_NUMBER()) {
            byte[] reply2 = new byte[VER4_HEADER_LEN];
            // The bytes already read are carried over, and only the remaining VER4_HEADER_LEN -
            // VER3_HEADER_LEN bytes are read from the stream.
            System.arraycopy(reply1, 0, reply2, 0, VER3_HEADER_LEN);
            readFully(in, reply2, VER4_HEADER_LEN - VER3_HEADER_LEN, VER3_HEADER_LEN);
            return new Object[] { reply2, VER4_HEADER };
        }

        throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3111,
                new Object[] { Integer.valueOf(magic) }));
    }

    public static byte[] recvHeader(TmaxHeader tmHeader, InputStream in) throws IOException {
        byte[] reply = new byte[tmHeader.TMAX_HEADER_SIZE()];
        readFully(in, reply, reply.length, 0);

        return checkMagic(tmHeader, reply);
    }

    /**
     * The buffer is exactly one header long, so reads cannot go past it. The loop ends once the
     * byte count reaches the header size. A read that returns 0 simply repeats the loop, and -1
     * throws EOFException.
     */
    public static byte[] recvHeader(TmaxHeader tmHeader, SocketChannel channel) throws IOException {
        byte[] reply = new byte[tmHeader.TMAX_HEADER_SIZE()];

        ByteBuffer replyByteBuffer = ByteBuffer.allocate(reply.length);

        int count = 0;
        int n;
        while (true) {
            n = channel.read(replyByteBuffer);
            if (n == -1)
                throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3112));

            count += n;
            if (count >= tmHeader.TMAX_HEADER_SIZE())
                break;
        }

        replyByteBuffer.flip();
        replyByteBuffer.get(reply);

        return checkMagic(tmHeader, reply);
    }

    /**
     * Returns the same array when the magic number matches the descriptor's; otherwise it throws
     * and reports the value found.
     */
    private static byte[] checkMagic(TmaxHeader tmHeader, byte[] reply) throws IOException {
        int magic = readInt(reply, 0);
        if (magic != tmHeader.MAGIC_NUMBER()) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3111,
                    new Object[] { Integer.valueOf(magic) }));
        }
        return reply;
    }

    public static byte[] recvData(InputStream in, int datalen) throws IOException {
        byte[] data = new byte[datalen];
        readFully(in, data, data.length, 0);
        return data;
    }

    /**
     * The loop is needed because InputStream.read may return fewer bytes than asked for. End of
     * stream before len bytes throws EOFException. Note that the parameter order is len before
     * off.
     */
    private static int readFully(InputStream in, byte[] buf, int len, int off) throws IOException {
        int n = 0;

        while (n < len) {
            int count = in.read(buf, off + n, len - n);
            if (count < 0)
                throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3110));
            n += count;
        }

        return n;
    }

    /**
     * When tmm is true, procType is written at TYPE_OFFSET. After sending the unregister request,
     * incoming headers are read and dropped until one carries TM_TPROC_UNREG_REPLY.
     */
    public static void unregisterConnection(TmaxHeader tmHeader, OutputStream out, InputStream in, boolean tmm, int procType) throws IOException {
        // unregister request
        byte[] header = makeHeader(tmHeader, TmaxHeader.TM_TPROC_UNREG);

        if (tmm)
            writeInt(header, procType, tmHeader.TYPE_OFFSET());

        out.write(header);
        out.flush();

        while (true) {
            byte[] reply = recvHeader(tmHeader, in);

            int msgtype = readInt(reply, tmHeader.MSGTYPE_OFFSET());

            // unregister reply
            if (msgtype == TmaxHeader.TM_TPROC_UNREG_REPLY)
                break;
        }
    }

    public static String byteArrayToHexString(byte[] in) {
        return byteArrayToHexString(in, 0, in.length);
    }

    public static String byteArrayToHexString(byte[] in, int offset, int len) {
        return byteArrayToHexString(in, 0, in.length, true, true);
    }


    /**
     * Writes two hex digits per byte, an optional space after each, and a newline or colon before
     * every eighth byte after the first. With spaces, the bytes 1A FF give "1A FF ". A null array
     * or a len of zero or less returns null.
     */
    public static String byteArrayToHexString(byte[] in, int offset, int len, boolean lineBreak, boolean hasSpace) {
        byte ch = 0x00;
        int i = offset;

        if (in == null || len <= 0)
            return null;

        String[] pseudo = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

        StringBuffer out = new StringBuffer(len * 2);

        int count = 0;
        while (i < len) {

            if (count != 0 && count % 8 == 0) {
                if (lineBreak) {
                    out.append('\n');
                } else {
                    out.append(':');
                }
            }

            // first 4 bits, shifted right
            ch = (byte) (in[i] & 0xF0);
            ch = (byte) (ch >>> 4);
            ch = (byte) (ch & 0x0F);
            out.append(pseudo[(int) ch]);

            // last 4 bits
            ch = (byte) (in[i] & 0x0F);
            out.append(pseudo[(int) ch]);

            if (hasSpace)
                out.append(' ');
            i++;
            count++;
        }
        return new String(out);
    }
}
