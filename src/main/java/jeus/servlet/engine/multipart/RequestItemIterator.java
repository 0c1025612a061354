/*
 * Splits a multipart request body into parts while reading it once from the request stream. All
 * reading goes through one shared buffer whose unread bytes lie between head and tail. Header
 * parsing and each part's ItemInputStream both consume from that buffer. hasNext moves on by
 * closing the previous part's stream, which skips its unread rest up to the delimiter. It then
 * consumes the delimiter and the part headers, so a part's content must be read before the next
 * call to hasNext. The byte limits are checked in fill for the whole body and in ItemInputStream
 * for each part.
 */
package jeus.servlet.engine.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import jeus.servlet.engine.HttpServletRequestImpl;

/**
 * Reads the parts of a multipart/form-data request body (RFC 7578) one after another.
 * <p>
 * The size of the whole body is limited by the max-request-size of the multipart
 * configuration, and the size of each part by its max-file-size (-1: unlimited); a
 * larger body or part raises a {@link SizeException}. The progress listener of the
 * multipart, if any, is told how much of the body has been read.
 */
public class RequestItemIterator {
    private static final int BUFFER_SIZE = 8192;
    /**
     * Limits the header block of one part, including its closing CRLFCRLF, since readHeaders
     * stores those bytes too.
     */
    private static final int MAX_HEADER_SIZE = 10240;

    private static final byte CR = '\r';
    private static final byte LF = '\n';
    private static final byte DASH = '-';

    private final Multipart multipart;
    private final String headerEncoding;
    private final long contentLength;

    /**
     * Unread body bytes are buffer[head..tail); fill moves them to the front before reading more.
     */
    private final InputStream input;
    /** "\r\n--" followed by the boundary */
    private final byte[] delimiter;
    private final byte[] buffer;
    private int head;
    private int tail;
    /**
     * Counts only bytes taken from the input, not the two CRLF bytes seeded by the constructor.
     */
    private long bytesRead;

    /**
     * Counts the parts started so far and is reported to the progress listener.
     */
    private int itemNumber;
    /**
     * Closed by the next findNextItem call, which leaves head at the following delimiter.
     */
    private ItemInputStream currentStream;
    private RequestItem currentItem;
    private boolean started;
    /**
     * Set once the closing "--" after a delimiter or the end of parts is seen; hasNext then always
     * returns false.
     */
    private boolean eof;

    public RequestItemIterator(Multipart multipart, HttpServletRequestImpl requestImpl) throws IOException {
        this.multipart = multipart;

        final String contentType = requestImpl.getContentType();
        if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/")) {
            throw new IOException("the request is not a multipart request: " + contentType);
        }

        final String boundary = getParameter(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new IOException("the multipart request has no boundary: " + contentType);
        }

        this.contentLength = requestImpl.getContentLengthLong();
        final long maxRequestSize = multipart.getMaxRequestSize();
        // Rejects a declared length over the limit before anything is read, e.g. 1500 > 1000; an
        // unknown length of -1 never trips this check, so fill checks again as bytes arrive.
        if (maxRequestSize >= 0 && contentLength > maxRequestSize) {
            throw new SizeException("the request size " + contentLength + " exceeds the maximum "
                    + maxRequestSize);
        }

        this.headerEncoding = requestImpl.getRequestBodyEncoding(false, null);
        this.input = requestImpl.getInputStreamInternal();

        // ISO-8859-1 maps each boundary character to one byte, so the delimiter can be compared
        // byte by byte.
        final byte[] boundaryBytes = boundary.getBytes("ISO-8859-1");
        this.delimiter = new byte[boundaryBytes.length + 4];
        delimiter[0] = CR;
        delimiter[1] = LF;
        delimiter[2] = DASH;
        delimiter[3] = DASH;
        System.arraycopy(boundaryBytes, 0, delimiter, 4, boundaryBytes.length);

        // A boundary of 70 characters gives a delimiter of 74 bytes and 74*2+4 = 152, so 8192 is
        // used; the buffer must always hold a whole delimiter after the unread tail is moved to
        // the front.
        this.buffer = new byte[Math.max(BUFFER_SIZE, delimiter.length * 2 + 4)];
        // the first delimiter has no CRLF before it when there is no preamble
        buffer[0] = CR;
        buffer[1] = LF;
        // With the seeded CRLF, a body "--b\r\n..." reads as "\r\n--b\r\n...", so the delimiter
        // "\r\n--b" is found at index 0 just like every later one.
        head = 0;
        tail = 2;
    }

    /**
     * @return whether there is another part
     */
    public boolean hasNext() throws IOException {
        if (eof) {
            return false;
        }
        // The pending item is kept until next takes it, so repeated hasNext calls do not skip
        // parts.
        if (currentItem != null) {
            return true;
        }
        return findNextItem();
    }

    /**
     * @return the next part
     */
    public RequestItem next() throws IOException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final RequestItem item = currentItem;
        // Clearing it makes the following hasNext advance to the next part.
        currentItem = null;
        return item;
    }

    private boolean findNextItem() throws IOException {
        if (currentStream != null) {
            // skip what is left of the previous part
            currentStream.close();
            currentStream = null;
        }

        // An unlimited stream closed at once discards everything before the first delimiter and
        // leaves head on it.
        if (!started) {
            started = true;
            // discard the preamble
            final ItemInputStream preamble = new ItemInputStream(-1);
            preamble.close();
        }

        // Consumes the delimiter itself; false means the closing "--" was found.
        if (!readBoundaryEnd()) {
            eof = true;
            return false;
        }

        final Map<String, List<String>> headers = parseHeaders(readHeaders());
        final String disposition = getHeader(headers, "Content-Disposition");
        String fieldName = null;
        String fileName = null;
        // Without a form-data disposition, name and file name stay null, so the item counts as a
        // form field.
        if (disposition != null && disposition.toLowerCase(Locale.ENGLISH).startsWith("form-data")) {
            fieldName = getParameter(disposition, "name");
            fileName = getParameter(disposition, "filename");
        }

        // Incremented before the part's content is read, so progress updates carry the number of
        // the part being read.
        itemNumber++;
        // The part limit is max-file-size; -1 gives no limit.
        currentStream = new ItemInputStream(multipart.getMaxFileSize());
        currentItem = new RequestItem(headers, fieldName, fileName, getHeader(headers, "Content-Type"),
                currentStream);
        return true;
    }

    // ------------------------------------------------------------------
    // reading the body
    // ------------------------------------------------------------------

    /**
     * Reads more bytes of the body into the buffer, keeping the unread bytes.
     *
     * @return the number of bytes read, -1 at the end of the body
     */
    private int fill() throws IOException {
        // For example, head 6000 and tail 8192 move 2192 bytes to the front and leave tail at
        // 2192.
        if (head > 0) {
            System.arraycopy(buffer, head, buffer, 0, tail - head);
            tail -= head;
            head = 0;
        }

        // Returns 0 when the buffer is full, which callers treat as no progress and retry after
        // consuming bytes.
        final int n = input.read(buffer, tail, buffer.length - tail);
        if (n > 0) {
            tail += n;
            bytesRead += n;

            final long maxRequestSize = multipart.getMaxRequestSize();
            // The running total also catches bodies that have no declared length or that exceed
            // it.
            if (maxRequestSize >= 0 && bytesRead > maxRequestSize) {
                throw new SizeException("the request size exceeds the maximum " + maxRequestSize);
            }

            final ProgressListener listener = multipart.getProgressListener();
            if (listener != null) {
                listener.update(bytesRead, contentLength, itemNumber);
            }
        }
        return n;
    }

    private byte readByte() throws IOException {
        if (head == tail) {
            // Loops because fill may return 0; after compaction with head == tail there is always
            // room.
            while (true) {
                final int n = fill();
                if (n < 0) {
                    throw new IOException("the multipart request body ends unexpectedly");
                }
                if (n > 0) {
                    break;
                }
            }
        }
        return buffer[head++];
    }

    /**
     * Reads what follows a delimiter: "--" ends the body, CRLF starts a part.
     *
     * @return whether a part follows
     */
    private boolean readBoundaryEnd() throws IOException {
        // skip the delimiter that the previous item stream stopped at
        for (int i = 0; i < delimiter.length; i++) {
            // Precondition: head is exactly at the delimiter, as ItemInputStream.close leaves it.
            readByte();
        }

        byte b1 = readByte();
        if (b1 == DASH) {
            if (readByte() == DASH) {
                return false;
            }
            throw new IOException("the multipart request body has a malformed boundary");
        }

        // transport padding
        while (b1 == ' ' || b1 == '\t') {
            b1 = readByte();
        }
        // Any other byte after the delimiter and padding, or a CR without LF, makes the body
        // malformed.
        if (b1 == CR && readByte() == LF) {
            return true;
        }
        throw new IOException("the multipart request body has a malformed boundary");
    }

    private String readHeaders() throws IOException {
        final byte[] headerBytes = new byte[MAX_HEADER_SIZE];
        int size = 0;
        int matched = 0;
        final byte[] end = { CR, LF, CR, LF };

        // a part without headers starts right with CRLF
        while (matched < end.length) {
            final byte b = readByte();
            // Only checked at the first byte; a CRLF later ends a header line.
            if (size == 0 && b == CR) {
                if (readByte() == LF) {
                    return "";
                }
                throw new IOException("the multipart request body has malformed part headers");
            }

            if (b == end[matched]) {
                matched++;
            } else {
                // A mismatch restarts the match at 1 only if the byte is a CR, e.g.
                // "\r\n\r\r\n\r\n" still ends after its last four bytes.
                matched = (b == end[0]) ? 1 : 0;
            }

            // Checked before storing, so exactly MAX_HEADER_SIZE bytes fit and one more throws.
            if (size >= MAX_HEADER_SIZE) {
                throw new SizeException("the headers of a part exceed the maximum " + MAX_HEADER_SIZE);
            }
            headerBytes[size++] = b;
        }

        try {
            return new String(headerBytes, 0, size, headerEncoding);
        } catch (UnsupportedEncodingException e) {
            // Falls back to ISO-8859-1 when the request body encoding is not supported.
            return new String(headerBytes, 0, size, "ISO-8859-1");
        }
    }

    private static Map<String, List<String>> parseHeaders(String text) {
        // Case-insensitive keys let getHeader find "Content-Disposition" whatever case the client
        // sent.
        final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

        String lastName = null;
        for (String line : text.split("\r\n")) {
            if (line.isEmpty()) {
                continue;
            }
            // A line starting with a space or tab is joined to the last value of the previous
            // header with one space.
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && lastName != null) {
                // a folded header line continues the previous value
                final List<String> values = headers.get(lastName);
                final int last = values.size() - 1;
                values.set(last, values.get(last) + " " + line.trim());
                continue;
            }

            final int colon = line.indexOf(':');
            // Lines without a name before a colon are ignored, as are the empty lines left by the
            // CRLFCRLF terminator.
            if (colon <= 0) {
                continue;
            }
            final String name = line.substring(0, colon).trim();
            final String value = line.substring(colon + 1).trim();
            // A repeated header keeps all its values in order; getHeader returns only the first.
            List<String> values = headers.get(name);
            if (values == null) {
                values = new ArrayList<String>(1);
                headers.put(name, values);
            }
            values.add(value);
            lastName = name;
        }
        return headers;
    }

    private static String getHeader(Map<String, List<String>> headers, String name) {
        final List<String> values = headers.get(name);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    /**
     * Returns a parameter of a header value such as "form-data; name=\"a\"; filename=\"b\"".
     */
    static String getParameter(String headerValue, String name) {
        final int length = headerValue.length();
        // Parameters start after the first ';', so the leading value such as form-data is never
        // matched as a parameter.
        int i = headerValue.indexOf(';');
        while (i >= 0 && i < length) {
            i++;
            while (i < length && Character.isWhitespace(headerValue.charAt(i))) {
                i++;
            }

            final int equal = headerValue.indexOf('=', i);
            if (equal < 0) {
                return null;
            }
            final String paramName = headerValue.substring(i, equal).trim();

            int valueStart = equal + 1;
            while (valueStart < length && Character.isWhitespace(headerValue.charAt(valueStart))) {
                valueStart++;
            }

            String value;
            int next;
            // For "form-data; name=\"a\"; filename=\"b\"" asked for filename, the first pass reads
            // name with the quoted value a, moves to the next ';', and the second pass returns b.
            if (valueStart < length && headerValue.charAt(valueStart) == '"') {
                final StringBuilder quoted = new StringBuilder();
                int j = valueStart + 1;
                while (j < length && headerValue.charAt(j) != '"') {
                    char c = headerValue.charAt(j);
                    // Only a backslash before a quote is unescaped; other backslashes are kept.
                    if (c == '\\' && j + 1 < length && headerValue.charAt(j + 1) == '"') {
                        c = '"';
                        j++;
                    }
                    quoted.append(c);
                    j++;
                }
                value = quoted.toString();
                // Without a closing quote j reaches the end, next becomes -1 and the loop stops
                // after this parameter.
                next = headerValue.indexOf(';', j);
            } else {
                next = headerValue.indexOf(';', valueStart);
                value = (next >= 0 ? headerValue.substring(valueStart, next) : headerValue.substring(valueStart)).trim();
            }

            if (paramName.equalsIgnoreCase(name)) {
                return value;
            }
            i = next;
        }
        return null;
    }

    /**
     * The content of one part: the bytes up to the next delimiter.
     */
    private class ItemInputStream extends InputStream {
        private final long maxSize;
        private long size;
        private boolean closed;

        ItemInputStream(long maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * @return the number of bytes that can be returned from the buffer, 0 when the
         *         delimiter is at the head, -1 when more bytes must be read first
         */
        private int available0() {
            // With a 10-byte delimiter, head 0, tail 100 and no match, 91 bytes are returned and
            // the last 9 are kept, since they could begin the delimiter.
            final int delimiterIndex = indexOfDelimiter();
            if (delimiterIndex >= 0) {
                return delimiterIndex - head;
            }
            // the last bytes may be the beginning of the delimiter
            final int safe = tail - head - (delimiter.length - 1);
            return safe > 0 ? safe : -1;
        }

        private int indexOfDelimiter() {
            // Last start index at which a whole delimiter still fits in the unread bytes.
            final int last = tail - delimiter.length;
            outer:
            for (int i = head; i <= last; i++) {
                for (int j = 0; j < delimiter.length; j++) {
                    if (buffer[i + j] != delimiter[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        @Override
        public int available() {
            if (closed) {
                return 0;
            }
            final int available = available0();
            return available > 0 ? available : 0;
        }

        @Override
        public int read() throws IOException {
            final byte[] one = new byte[1];
            final int n = read(one, 0, 1);
            // Masks the byte to 0-255 so that 0xFF is not mistaken for -1.
            return n < 0 ? -1 : (one[0] & 0xff);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) {
                return -1;
            }
            if (len == 0) {
                return 0;
            }

            int available = available0();
            // Reads more until the delimiter is found or enough bytes are known not to start it;
            // an end of input before the delimiter is an error.
            while (available < 0) {
                if (fill() < 0) {
                    throw new IOException("the multipart request body ends unexpectedly");
                }
                available = available0();
            }
            if (available == 0) {
                // the delimiter is reached
                return -1;
            }

            final int n = Math.min(available, len);
            System.arraycopy(buffer, head, b, off, n);
            head += n;

            // The limit is checked after the copy, so the read that passes maxSize throws even
            // though head has advanced.
            size += n;
            if (maxSize >= 0 && size > maxSize) {
                throw new SizeException("the size of a part exceeds the maximum " + maxSize);
            }
            return n;
        }

        /**
         * Skips the rest of the part, up to the delimiter.
         */
        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            // Advances head over content without counting it against maxSize and stops with head
            // exactly on the delimiter.
            while (true) {
                int available = available0();
                if (available == 0) {
                    break;
                }
                if (available > 0) {
                    head += available;
                } else if (fill() < 0) {
                    throw new IOException("the multipart request body ends unexpectedly");
                }
            }
            // After closing, read returns -1 and available returns 0.
            closed = true;
        }
    }
}
