/*
 * Pass-through sticky encoder: encoding and decoding both return the given string as is.
 */
package jeus.servlet.session.stickyrouter.stickyEncoder;

public class RawStickyEncoder implements StickyEncoder {
    public String encodeSticky(String sourceStr) {
        return sourceStr;
    }

    public String decodeSticky(String encodedStr) {
        return encodedStr;
    }
}
