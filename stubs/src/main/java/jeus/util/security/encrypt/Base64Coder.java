/*
 * Stand-in for the JEUS server's Base64 coder (jeus.util.security.encrypt.Base64Coder), done with the JDK's
 * java.util.Base64 (standard alphabet, with padding). Strings are converted to and from bytes as UTF-8.
 */
package jeus.util.security.encrypt;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 encoding and decoding.
 */
public final class Base64Coder {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Encodes the UTF-8 bytes of a string.
     */
    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
    }

    /**
     * Decodes Base64 text into a string (its bytes read as UTF-8).
     *
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        return new String(Base64.getDecoder().decode(removeWhiteSpace(s)), UTF_8);
    }

    public static String byteArrayToBase64(byte[] b) {
        if (b == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * Decodes Base64 text into bytes.
     *
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] base64ToByteArray(String s) {
        if (s == null) {
            return null;
        }
        return Base64.getDecoder().decode(removeWhiteSpace(s));
    }

    /**
     * Whether a string is Base64 text: characters of the standard alphabet, at most two '=' at the end, and a
     * length that is a multiple of four (white space is ignored).
     */
    public static boolean isBase64(String s) {
        if (s == null) {
            return false;
        }
        int length = 0;
        int padding = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                continue;
            }
            if (c == '=') {
                padding++;
                if (padding > 2) {
                    return false;
                }
            } else if (padding > 0) {
                return false;
            } else if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '+' || c == '/')) {
                return false;
            }
            length++;
        }
        return length > 0 && length % 4 == 0;
    }

    private static String removeWhiteSpace(String s) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                if (sb == null) {
                    sb = new StringBuilder(s.length());
                    sb.append(s, 0, i);
                }
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return (sb == null) ? s : sb.toString();
    }
}
