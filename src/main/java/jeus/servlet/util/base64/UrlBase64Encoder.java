package jeus.servlet.util.base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * The "base64url" encoding of RFC 4648 (URL and file name safe alphabet), as used by the {@code HTTP2-Settings}
 * header. Padding is optional when decoding.
 */
public class UrlBase64Encoder {

    /**
     * Decodes base64url text and writes the bytes to a stream.
     *
     * @return the number of bytes written
     * @throws IOException if the text is not base64url, or writing fails
     */
    public int decode(String data, OutputStream out) throws IOException {
        byte[] bytes;
        try {
            // The JDK URL decoder takes input with or without '=' padding; trim drops whitespace
            // around the text, such as a header value's.
            bytes = Base64.getUrlDecoder().decode(data.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid base64url data: " + e.getMessage(), e);
        }
        // Decoding completes before this write, so malformed text throws and nothing reaches the
        // stream.
        out.write(bytes);
        return bytes.length;
    }
}
