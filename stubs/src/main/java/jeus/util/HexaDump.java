/*
 * Stand-in for the JEUS server's hex dump utility (jeus.util.HexaDump), used to log protocol bytes at trace level.
 */
package jeus.util;

/**
 * Formats bytes as a classic hex dump: an offset column, sixteen bytes in hex, and their printable characters.
 */
public final class HexaDump {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    public static String dump(byte[] b) {
        if (b == null) {
            return "null";
        }
        return dump(b, 0, b.length);
    }

    /**
     * Dumps {@code len} bytes of {@code b} from {@code off}. The range is cut to the bounds of the array.
     */
    public static String dump(byte[] b, int off, int len) {
        if (b == null) {
            return "null";
        }
        int start = Math.max(0, Math.min(off, b.length));
        int end = (int) Math.max(start, Math.min((long) off + Math.max(len, 0), b.length));

        StringBuilder sb = new StringBuilder(((end - start) / 16 + 1) * 80);
        for (int line = start; line < end; line += 16) {
            int lineEnd = Math.min(line + 16, end);
            appendHex(sb, line - start, 8);
            sb.append(": ");
            for (int i = line; i < line + 16; i++) {
                if (i < lineEnd) {
                    appendHex(sb, b[i] & 0xFF, 2);
                    sb.append(' ');
                } else {
                    sb.append("   ");
                }
                if (i - line == 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ');
            for (int i = line; i < lineEnd; i++) {
                int c = b[i] & 0xFF;
                sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
            }
            if (lineEnd < end) {
                sb.append(LINE_SEPARATOR);
            }
        }
        return sb.toString();
    }

    private static void appendHex(StringBuilder sb, int value, int digits) {
        for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
            sb.append(HEX[(value >>> shift) & 0xF]);
        }
    }
}
