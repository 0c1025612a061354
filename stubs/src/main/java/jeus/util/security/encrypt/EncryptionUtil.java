/*
 * Stand-in for the JEUS server's password decryption (jeus.util.security.encrypt.EncryptionUtil). JEUS writes
 * passwords in its configuration as "{ALGORITHM}data", encrypted with the domain's secret key, which is not part of
 * this build. This stand-in reads plain passwords and "{base64}" encoded ones; a password encrypted with any other
 * algorithm cannot be read here and is reported as a DecryptionException.
 */
package jeus.util.security.encrypt;

import java.util.Locale;

/**
 * Reads passwords written in the server configuration.
 */
public final class EncryptionUtil {

    /**
     * Returns the clear text of a configured password: a value without a {@code {ALGORITHM}} prefix is returned
     * as it is; {@code {base64}data} is Base64-decoded.
     *
     * @throws DecryptionException if the value names another algorithm (no key is available to decrypt it), or
     *                             if its data cannot be decoded
     */
    public static String decryptPassword(String password) throws DecryptionException {
        if (password == null) {
            return null;
        }
        if (password.startsWith("{")) {
            int close = password.indexOf('}');
            if (close > 1) {
                String algorithm = password.substring(1, close).trim().toLowerCase(Locale.ENGLISH);
                String data = password.substring(close + 1);
                if ("base64".equals(algorithm)) {
                    try {
                        return Base64Coder.decode(data);
                    } catch (IllegalArgumentException e) {
                        throw new DecryptionException("invalid {base64} password", e);
                    }
                }
                throw new DecryptionException("cannot decrypt a password encrypted with {"
                        + password.substring(1, close) + "}: no secret key is available");
            }
        }
        return password;
    }
}
