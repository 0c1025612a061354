package jeus.servlet.engine.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One part of a multipart/form-data request body, as it is read from the request:
 * its headers, the field name and file name of its Content-Disposition, its content
 * type, and a stream of its content. The stream is valid until the next part is read.
 */
public class RequestItem {
    private final Map<String, List<String>> headers;
    private final String fieldName;
    private final String fileName;
    private final String contentType;
    private final InputStream stream;

    RequestItem(Map<String, List<String>> headers, String fieldName, String fileName, String contentType,
                InputStream stream) {
        this.headers = headers;
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.contentType = contentType;
        this.stream = stream;
    }

    /**
     * @return the headers of the part, by case-insensitive name
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * @return the name of the form field
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return the file name given by the client, or null if the part is not a file
     */
    public String getName() {
        return fileName;
    }

    /**
     * @return the content type of the part, or null
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @return whether the part is a plain form field (not a file)
     */
    public boolean isFormField() {
        // A part counts as a file whenever a filename parameter is present, even an empty one;
        // only its absence makes it a form field.
        return fileName == null;
    }

    /**
     * Each call returns the same stream, which belongs to the iterator. Once the next part is
     * read, the stream is closed and returns -1.
     */
    public InputStream openStream() throws IOException {
        return stream;
    }
}
