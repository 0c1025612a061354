/*
 * Stand-in for the JEUS server's secure identifier generator (jeus.util.SecureSessionIdGenerator), used for
 * session ids, nonces and other values that must not be guessable.
 */
package jeus.util;

import java.security.SecureRandom;

/**
 * Generates random identifiers from a {@link SecureRandom}: 16 random bytes (128 bits) written as 32 upper-case
 * hexadecimal characters.
 */
public final class SecureSessionIdGenerator {

    private static final int ID_BYTES = 16;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns a new random identifier.
     */
    public static String generateId() {
        byte[] bytes = new byte[ID_BYTES];
        RANDOM.nextBytes(bytes);
        char[] chars = new char[ID_BYTES * 2];
        for (int i = 0; i < ID_BYTES; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }
}
