/*
 * Contract for encoding a sticky value to a string and back.
 */
package jeus.servlet.session.stickyrouter.stickyEncoder;

public interface StickyEncoder {
    public String encodeSticky(String sourceStr);
    public String decodeSticky(String encodedStr);
}
