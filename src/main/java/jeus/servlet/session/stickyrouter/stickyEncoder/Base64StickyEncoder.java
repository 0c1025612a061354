/*
 * Encodes sticky values as Base64 and decodes them leniently.
 */
package jeus.servlet.session.stickyrouter.stickyEncoder;

import jeus.util.security.encrypt.Base64Coder;

public class Base64StickyEncoder implements StickyEncoder {
    public String encodeSticky(String sourceStr) {
        return Base64Coder.encode(sourceStr);
    }

    public String decodeSticky(String encodedStr) {
        // Input that is not Base64, or whose decoding throws, comes back unchanged instead of
        // failing.
        if(Base64Coder.isBase64(encodedStr)) {
            try {
                return Base64Coder.decode(encodedStr);
            } catch(Throwable t) {
                return encodedStr;
            }
        }
        return encodedStr;
    }
}
