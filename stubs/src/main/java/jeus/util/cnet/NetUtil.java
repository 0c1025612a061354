/*
 * Stand-in for the JEUS server's byte order helpers (jeus.util.cnet.NetUtil), used to read and write protocol
 * headers (WJP, HTTP/2, CWDP) in byte arrays.
 */
package jeus.util.cnet;

/**
 * Reads and writes integers in byte arrays, big-endian (network order) unless little-endian is asked for.
 */
public final class NetUtil {

    public static short readShort(byte[] b, int off) {
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static int readUShort(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static long readLong(byte[] b, int off) {
        return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
    }

    public static void writeShort(byte[] b, int off, int value) {
        writeShort(b, off, value, false);
    }

    public static void writeShort(byte[] b, int off, int value, boolean littleEndian) {
        if (littleEndian) {
            b[off] = (byte) value;
            b[off + 1] = (byte) (value >>> 8);
        } else {
            b[off] = (byte) (value >>> 8);
            b[off + 1] = (byte) value;
        }
    }

    public static void writeInt(byte[] b, int off, int value) {
        writeInt(b, off, value, false);
    }

    public static void writeInt(byte[] b, int off, int value, boolean littleEndian) {
        if (littleEndian) {
            b[off] = (byte) value;
            b[off + 1] = (byte) (value >>> 8);
            b[off + 2] = (byte) (value >>> 16);
            b[off + 3] = (byte) (value >>> 24);
        } else {
            b[off] = (byte) (value >>> 24);
            b[off + 1] = (byte) (value >>> 16);
            b[off + 2] = (byte) (value >>> 8);
            b[off + 3] = (byte) value;
        }
    }

    public static void writeLong(byte[] b, int off, long value) {
        writeInt(b, off, (int) (value >>> 32));
        writeInt(b, off + 4, (int) value);
    }
}
