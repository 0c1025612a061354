/* Stand-in for the JEUS security service (jeus.security.util): writes an MD5 digest as lower-case
 * hexadecimal text (HTTP digest authentication). */
package jeus.security.util;

public class MD5Encoder {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public String encode(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        }
        char[] chars = new char[binaryData.length * 2];
        for (int i = 0; i < binaryData.length; i++) {
            chars[2 * i] = HEX[(binaryData[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[binaryData[i] & 0xF];
        }
        return new String(chars);
    }
}
