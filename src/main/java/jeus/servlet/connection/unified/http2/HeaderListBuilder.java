/*
 * Collects header name/value pairs, converted to bytes, in one flat list through chained calls.
 * Strings are encoded with the configured encoding, falling back to the platform default when none
 * is set or the encoding is unsupported. When debug mode is on, each pair is also appended as text
 * for logging. encoding() and debug() affect only header calls made after them.
 */
package jeus.servlet.connection.unified.http2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HeaderListBuilder {

    private String encoding;
    private boolean debug;
    private StringBuilder debugString;
    /**
     * Flat list alternating name and value, so two headers produce size 4, with names at even
     * indexes.
     */
    private List<byte[]> nameValueList = new ArrayList<byte[]>(32);

    public HeaderListBuilder encoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public HeaderListBuilder debug() {
        this.debug = true;
        this.debugString = new StringBuilder();
        return this;
    }

    public HeaderListBuilder header(byte[] name, byte[] value) {
        nameValueList.add(name);
        nameValueList.add(value);

        if (debug) {
            // Debug text is decoded with the platform charset, whatever encoding is set.
            debugString.append(new String(name)).append(": ").append(new String(value)).append("\r\n");
        }
        return this;
    }

    public HeaderListBuilder header(byte[] name, String value) {
        byte[] valueBytes;
        if (encoding != null) {
            try {
                // An unsupported encoding silently falls back to the platform default.
                valueBytes = value.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                valueBytes = value.getBytes();
            }
        } else {
            valueBytes = value.getBytes();
        }

        return header(name, valueBytes);
    }

    public HeaderListBuilder header(String name, String value) {
        byte[] nameBytes;
        byte[] valueBytes;
        if (encoding != null) {
            try {
                // Names are lowercased with Locale.US, so "Content-Type" becomes "content-type".
                // The byte[] name overloads keep names as given.
                nameBytes = name.toLowerCase(Locale.US).getBytes(encoding);
                valueBytes = value.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                nameBytes = name.toLowerCase(Locale.US).getBytes();
                valueBytes = value.getBytes();
            }
        } else {
            nameBytes = name.toLowerCase(Locale.US).getBytes();
            valueBytes = value.getBytes();
        }

        return header(nameBytes, valueBytes);
    }

    public List<byte[]> build() {
        // Returns the internal list itself, so later header calls still change it.
        return nameValueList;
    }

    public StringBuilder getDebugString() {
        // Null unless debug() was called.
        return debugString;
    }
}
