/*
 * Takes a servlet response's status, status line, headers, encoding, content length and the
 * configured custom headers when it is constructed, and renders them. processResponseHeader builds
 * a CRLF-delimited header block without Content-Length, and in full-buffered mode without a
 * chunked Transfer-Encoding. It then puts Content-Length back on the response.
 * getResponseHeadersAsList returns names and values as alternating list entries, with the custom
 * headers split into such pairs.
 */
package jeus.servlet.engine.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.StatusLine;

public class ResponseHeaderInfo {
    private static final String TRANSFER_ENCODING_STRING = "Transfer-Encoding";

    private final HttpServletResponseImpl response;
    private final Map<String, List<String>> headers;
    private final String customHeader;
    private final List<String> customHeaderList;
    private final boolean isStaticResource;

    final String encoding;
    final int status;
    final StatusLine statusLine;

    long contentLength;
    /**
     * Remains null until processResponseHeader runs.
     */
    StringBuilder responseHeader;

    public ResponseHeaderInfo(HttpServletResponseImpl response, WebContainerManager webContainerManager) {
        this.response = response;
        this.status = response.getStatus();
        this.statusLine = response.getStatusLine();
        this.headers = response.getHeaders();
        this.customHeader = webContainerManager.getSerializedCustomHeaders();
        // The serialized custom headers are split on CRLF for getResponseHeadersAsList; the list
        // is null when there are no custom headers.
        this.customHeaderList = customHeader != null ? Arrays.asList(customHeader.split("\r\n")) : null;
        this.contentLength = response.getContentLengthLong();
        this.encoding = response.getCharacterEncoding();
        ExecutionWrapper executionWrapper = response.getRequest().getExecutionWrapper();
        // This is true only when an execution wrapper exists and is a resource servlet.
        this.isStaticResource = executionWrapper != null && executionWrapper.isResourceServlet();
    }

    void setHeader(String name, String value) {
        response.setHeaderInternal(name, value);
    }

    void processResponseHeader(boolean isFullBufferedMode) {
        StringBuilder headersSB = new StringBuilder();
        // Content-Length is removed before the header loop and added back after it, so the loop
        // runs while the response has no such header.
        List<String> removed = response.removeHeader("Content-Length");
        if (isFullBufferedMode) {
            Collection<String> headerValues = response.getHeaders(TRANSFER_ENCODING_STRING);
            String removeCandidate = null;
            // Only the first chunked value is removed, matched without regard to case. For
            // example, "gzip, chunked" becomes "gzip", while a lone "chunked" empties the list and
            // the whole header is dropped.
            for (String value : headerValues) {
                if (value.equalsIgnoreCase("chunked")) {
                    removeCandidate = value;
                    break;
                }
            }
            if (removeCandidate != null) {
                headerValues.remove(removeCandidate);
                if (headerValues.isEmpty()) {
                    response.removeHeader(TRANSFER_ENCODING_STRING);
                }
            }
        }

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            for (String value : values) {
                headersSB.append(key).append(": ").append(value).append("\r\n");
            }
        }

        if (removed != null) {
            for (String value : removed) {
                response.addHeaderInternal("Content-Length", value);
            }
        }

        // The custom headers are appended in their serialized form, already separated by CRLF.
        if (customHeader != null) {
            headersSB.append(customHeader);
        }

        responseHeader = headersSB;
    }

    public List<String> getResponseHeadersAsList() {
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            for (String value : values) {
                // Each value adds a name entry and then a value entry, so a header with two values
                // appears twice.
                result.add(key);
                result.add(value);
            }
        }
        if (customHeaderList != null) {
            for (String field : customHeaderList) {
                // A position above zero skips entries that have no colon or start with one. For
                // example, "X-Foo: bar" yields "X-Foo" and "bar".
                int pos = field.indexOf(":");
                if (pos > 0) {
                    String name = field.substring(0, pos);
                    String value = field.substring(pos + 1);
                    // Custom header entries are "name: value" strings; trim both parts.
                    name = name.trim();
                    value = value.trim();
                    result.add(name);
                    result.add(value);
                }
            }
        }
        return result;
    }

    public int getStatus() {
        return status;
    }

    public long getContentLength() {
        return contentLength;
    }

    public boolean isStaticResource() {
        return isStaticResource;
    }

    public HttpServletResponseImpl getResponse() {
        return response;
    }
}
