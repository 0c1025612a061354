/*
 * Stand-in for the JEUS server's decryption failure (jeus.util.security.encrypt.DecryptionException).
 */
package jeus.util.security.encrypt;

/**
 * Thrown when an encrypted value cannot be decrypted.
 */
public class DecryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public DecryptionException(String message) {
        super(message);
    }

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
