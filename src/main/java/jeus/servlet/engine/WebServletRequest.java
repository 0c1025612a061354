/*
 * Reads one HTTP request head and prepares the body stream. When the request header is not yet
 * parsed, the request line is read byte by byte into the header's growable buffer, split by
 * parseRequestLine into method, URI, protocol and query string, and then parseHeaders reads the
 * header lines into the same buffer and passes each to the request header. When parsing is already
 * done, only the header's stored error code is checked. Any positive error code is sent as an
 * error response and readRequest returns -1. On success the method picks the body stream: HTTP/2
 * data frames, chunked decoding, or a plain stream limited to Content-Length.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.io.ChunkedInputStream;
import jeus.servlet.engine.io.Http2DataFrameInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.NotAllowedRequestException;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * this class defines method to parse client http request and set HttpServletRequest fields
 * using parsed result;
 */
public class WebServletRequest extends HttpServletRequestImpl {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.http");
    /**
     * Used only to log the stored error code of a request header that was already parsed.
     */
    private static final JeusLogger httpListenerLogger = ServletLoggers.getLogger("jeus.servlet.listener.http");
    private static final int HEADER_BUFFER_SIZE = 1024;
    /**
     * Set only by setAsAbnormal; while true, clearPostData returns at once instead of calling the
     * superclass.
     */
    private boolean isAbnormal;

    public WebServletRequest(ThreadPoolManager manager, RequestHeader requestHeader) {
        super(manager, requestHeader);
    }

    @Override
    protected void clearPostData() throws IOException {
        if (isAbnormal) {
            return;
        }
        super.clearPostData();
    }

    @Override
    public int readRequest(int socketTimeout, int postdataReadTimeout) throws IOException, NotAllowedRequestException {
        // The request line is read one byte at a time up to and including the first '\n', so
        // headerLineOffset ends just past that '\n' and header parsing continues from there in the
        // same buffer.
        if (!requestHeader.isRequestParsingDone()) {
            byte[] headerLineBuf = requestHeader.getHeaderLineBuf(HEADER_BUFFER_SIZE);
            int headerLineOffset = 0;
            int b;
            do {
                b = servletInputStreamImpl.read();
                // End of stream before any byte means the client closed the connection without
                // sending a request, so no error response is sent.
                if (b == -1 && headerLineOffset == 0) {
                    setClientJustClosed(true);
                    return -1;
                }
                // When the buffer is full the header is asked to grow it. On a 414 result the loop
                // stops before storing the byte, so the stored line does not end in '\n' and
                // parseRequestLine reports 414. Otherwise the buffer is fetched again so later
                // writes go into the resized array.
                if (headerLineBuf.length == headerLineOffset) {
                    int result = requestHeader.resizeHeaderLineBuf();
                    if (result == 414) break;
                    headerLineBuf = requestHeader.getHeaderLineBuf(HEADER_BUFFER_SIZE);
                }
                headerLineBuf[headerLineOffset++] = (byte) b;
            } while (b != '\n');

            ErrorCodeAndMessage errorCode = parseRequestLine(headerLineBuf, headerLineOffset, requestHeader, tpoolManager);

            if (errorCode.getCode() > 0) {
                response.sendError(errorCode.getCode(), errorCode.getMessage());
                return -1;
            }

            errorCode = parseHeaders(headerLineBuf, headerLineOffset);

            if (errorCode.getCode() > 0) {
                response.sendError(errorCode.getCode(), errorCode.getMessage());
                return -1;
            }
        } else {
            // The stored error code is logged with the header's hash code before it is checked.
            int errorCode = requestHeader.getErrorCode();
            if (httpListenerLogger.isLoggable(JeusMessage_WebContainer0._1614_LEVEL)) {
                httpListenerLogger.log(JeusMessage_WebContainer0._1614_LEVEL, JeusMessage_WebContainer0._1614, requestHeader.hashCode(), errorCode);
            }
            if (errorCode > 0) {
                response.sendError(errorCode, requestHeader.getErrorMessage());
                return -1;
            }
        }

        processCommonRequest(requestHeader.getOriginalRequestURIBytes());

        if (logger.isLoggable(JeusMessage_WebContainer2._3263_LEVEL)) {
            StringBuilder builder = new StringBuilder();
            builder.append("\tmethod       : ").append(requestHeader.getMethodBytes()).append(StringUtil.lineSeparator);
            builder.append("\tprotocol     : ").append(requestHeader.getProtocolBytes()).append(StringUtil.lineSeparator);
            builder.append("\tcontext-path : ").append(requestURI.contextPath()).append(StringUtil.lineSeparator);
            builder.append("\trequest-uri  : ").append(requestHeader.getOriginalRequestURIBytes()).append(StringUtil.lineSeparator);
            builder.append("\tquery-string : ").append(requestHeader.getQueryStringBytes()).append(StringUtil.lineSeparator);
            builder.append("\tcontent-len  : ").append(getHeader("Content-Length")).append(StringUtil.lineSeparator);
            builder.append(requestHeader.getHeadersAsStringBuilder());
            logger.log(JeusMessage_WebContainer2._3263_LEVEL, JeusMessage_WebContainer2._3263, this, builder.toString());
        }

        // A positive post-data timeout replaces the socket read timeout for reading the body. A
        // SocketException is ignored, which leaves the previous timeout in place.
        if (postdataReadTimeout > 0) {
            try {
                socket.setSoTimeout(postdataReadTimeout);
            } catch (SocketException ignore) {

            }
        }

        InputStream inputStream = servletInputStreamImpl.getInputStream();
        // An HTTP/2 stream gets this request and a read timeout. For example, a post-data timeout
        // of 0 with a socket timeout of 30000 gives 30000.
        if (inputStream instanceof Http2DataFrameInputStream) {
            ((Http2DataFrameInputStream)inputStream).setRequest(this);
            ((Http2DataFrameInputStream)inputStream).setReadTimeout(postdataReadTimeout > 0 ? postdataReadTimeout : socketTimeout);
            servletInputStreamImpl = (Http2DataFrameInputStream)inputStream;
        } else if (requestHeader.isChunkedTransferEncoding()) {
            servletInputStreamImpl = new ChunkedInputStream(inputStream, this);
        } else {
            // getContentLengthLong returns -1 when the length is unknown. Any value of 0 or less
            // sets a limit of 0, so body reads end at once.
            long contentlength = getContentLengthLong();
            if (contentlength > 0) {
                servletInputStreamImpl.setLimit(contentlength);
            } else {
                servletInputStreamImpl.setLimit(0);
            }
        }

        return 1;
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char. The Java platform must support this charset,
     * so the fallback to the default charset is not expected to run.
     */
    public static String makeISOString(byte[] bytes, int off, int len) {
        String line;

        try {
            line = new String(bytes, off, len, "ISO-8859-1");
        } catch (UnsupportedEncodingException ue) {
            line = new String(bytes, off, len);
        }
        return line;
    }

    /**
     * Parses the request line and sets the method, the request URI, the protocol
     * and the query string on the request header.
     * @param buf the buf
     * @param lineLen the line len
     * @param requestHeader the request header
     * @param tpoolManager the tpool manager
     * @return the error code, message
     */
    public static ErrorCodeAndMessage parseRequestLine (byte[] buf, int lineLen, RequestHeader requestHeader, ThreadPoolManager tpoolManager) {
        // Index roles: end is where the method starts after leading spaces; length is the line end
        // after trailing whitespace is trimmed; firstSpace is the space after the method;
        // lastSpace is the next single space, before the protocol; requestSpaceStart is the index
        // just before the URI; requestSpaceEnd is the space after the URI; mark is the '?'. For
        // "GET /a?b=1 HTTP/1.1\r\n" these are 0, 19, 3, 10, 3, 10 and 6.
        int     firstSpace  = -1;
        int     requestSpaceStart = -1;
        int lastSpace = -1;
        int requestSpaceEnd = -1;
        int mark = -1;
        int end = 0;
        int length = lineLen;
        int error = 0;
        String requestURI = null;
        MessageBytes method = requestHeader.getMethodBytes();
        MessageBytes protocol = requestHeader.getProtocolBytes();
        // need to check finished if received request line
        if (buf[lineLen - 1] == '\n') {
            // Trim leading whitespace. (Shouldn't this be an error)
            if (buf[0] == ' ') {
                for (int i = 0; i < length; i++) {
                    if (buf[i] == ' ' && buf[i + 1] != ' ') {
                        end = i + 1;
                        break;
                    }
                }
            }

            // Trim trailing whitespace (should it be an error too?)
            if ((int) buf[length - 1] <= 0x20) {
                // Backs up to the last non-whitespace byte. In the example, '\n' at 20 and '\r' at
                // 19 are dropped, giving length 19.
                for (int i = length - 1; i > end; i--) {
                    if ((int) buf[i] <= 0x20 && (int) buf[i - 1] > 0x20) {
                        length = i;
                        break;
                    }
                }
            }

            for (int i = end; i < length; i++) {
                if (buf[i] == ' ' && buf[i + 1] != ' ') {
                    firstSpace = i;
                    break;
                }
            }

            for (int i = firstSpace + 1; i < length; i++) {
                if (buf[i] == ' ' && buf[i + 1] != ' ') {
                    lastSpace = i;
                    break;
                }
            }

            // a too short line or a slash inside the method is rejected
            if (length < 2) {
                error = 400;
            } else {
                for (int i = end; i < firstSpace; i++) {
                    if (buf[i] == '/') {
                        error = 400;
                        break;
                    }
                }
            }

            if (firstSpace != -1) {
                for (int i = firstSpace; i + 1 < length; i++) {
                    if (buf[i + 1] == '*') {
                        requestSpaceStart = i;
                        break;
                    } else if (buf[i + 1] == '/' && buf[i] != ':' && buf[i - 1] != ':') {
                        requestSpaceStart = i;
                        break;
                    }
                }
            }

            if (lastSpace != -1) {
                // Walks back from lastSpace to the first space that follows a non-space byte,
                // which marks the end of the URI. When there is no second space, the URI runs to
                // the trimmed line end.
                for (int i = lastSpace; i > requestSpaceStart && i > 0; i--) {
                    if (buf[i] == ' ' && buf[i - 1] != ' ') {
                        requestSpaceEnd = i;
                        break;
                    }
                }
            } else {
                requestSpaceEnd = length;
            }

            for (int i = requestSpaceStart + 1; i < requestSpaceEnd; i++) {
                if (buf[i] == '?') {
                    mark = i;
                    break;
                }
            }

            if (error == 0) {
                // empty request uri
                if (requestSpaceStart == -1) {
                    error = 400;
                    requestSpaceStart = firstSpace;
                }
                // the end of the request uri must follow its start
                else if (requestSpaceEnd <= requestSpaceStart) {
                    error = 400;
                }
                // request uri must not contain spaces
                else {
                    for (int i = requestSpaceStart + 1; i < requestSpaceEnd; i++) {
                        if (buf[i] == ' ') {
                            error = 400;
                            break;
                        }
                    }
                }
            }

            // set method bytes, request uri bytes, and protocol bytes
            boolean useRequestURI = false;
            boolean useProtocol = false;

            // Without a second space the line has no protocol. Without any space, the whole
            // trimmed line becomes the method.
            if ((firstSpace != -1) && (lastSpace != -1)) {
                useRequestURI = true;
                useProtocol = true;
            } else if (firstSpace != -1 && lastSpace == -1) {
                useRequestURI = true;
            } else if (firstSpace == -1) {
                lastSpace = length;
                firstSpace = length;
            }

            // the method is trimmed
            method.setString(makeISOString(buf, end, firstSpace -end).trim());
            // Protocol length is length-1-lastSpace. In the example that is 19-1-10 = 8, giving
            // "HTTP/1.1" from index 11. The URI ends before the '?', giving "/a" (length 6-1-3 =
            // 2).
            protocol.setString(useProtocol ? makeISOString(buf, lastSpace+1, length-1-lastSpace) : null);
            requestURI = (useRequestURI && requestSpaceEnd > requestSpaceStart) ? makeISOString(buf, requestSpaceStart+1, mark == -1 ? requestSpaceEnd-1-requestSpaceStart : mark-1-requestSpaceStart) : null;

            String protocolString = protocol.getString();

            // a given protocol has to start with "http/"
            if( (protocolString != null) && !(StringUtil.toLowerCase(protocolString).startsWith("http/"))) {
                requestURI = requestURI + " " + protocolString;
                error = 400;
                protocol.setString(null);
            }
        } else {
            // the request line did not end within the buffer
            error = 414;
            // This branch covers a line that stopped without '\n', which readRequest produces when
            // the buffer cannot grow.
            protocol.setString(ProtocolVersion.HTTP10.getString());
        }

        // On error only the code is returned, with no message; the URI and query string are stored
        // on the header only when the line is valid.
        if (error != 0) {
            return new ErrorCodeAndMessage(error, null);
        } else {
            MessageBytes requestUriBytes = requestHeader.getOriginalRequestURIBytes();
            requestUriBytes.setString(requestURI);
            // check query length, make query string if there's query string
            if (mark != -1) {
                // In the example, lenQuery = 10-1-6 = 3, so "b=1" is taken from index 7. A maximum
                // of 0 or less turns off the length check.
                int lenQuery = requestSpaceEnd-1 - mark;
                int maxQueryStringSize = tpoolManager.getConnectionDescriptor().getMaxQueryStringSize();
                if (maxQueryStringSize > 0 && lenQuery > maxQueryStringSize) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3813_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3813_LEVEL, JeusMessage_WebContainer2._3813,
                                lenQuery, maxQueryStringSize, requestURI);
                    }
                    return new ErrorCodeAndMessage(400, JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3813,
                            new Object[]{lenQuery, maxQueryStringSize, requestURI}));
                }

                MessageBytes queryString = requestHeader.getQueryStringBytes();
                queryString.setString(makeISOString(buf, mark+1,  lenQuery));
            }
        }

        return ErrorCodeAndMessage.OK;
    }

    private ErrorCodeAndMessage parseHeaders(byte[] headerLineBuf, int headerLineOffset) throws IOException, NotAllowedRequestException {
        // Each header line is read into the buffer right after the previous one. start marks the
        // beginning of the current line and off its end.
        int off = headerLineOffset;
        int start;
        int len;
        ErrorCodeAndMessage errorCodeAndMessage;
        do {
            start = off;
            do {
                // readLine is given only the space left in the buffer. A line longer than that
                // space arrives in several reads, and the buffer is grown between them.
                len = headerLineBuf.length - off;
                if (len > 0) {
                    len = servletInputStreamImpl.readLine(headerLineBuf, off, len);
                    if (len == -1) {
                        // the stream ended before the header block was complete
                        return new ErrorCodeAndMessage(400, null);
                    }
                }
                off += len;

                int maxHeaderSize = tpoolManager.getConnectionDescriptor().getMaxHeaderSize();

                // The limit applies to each header line on its own (off - start), not to the whole
                // header block.
                if (maxHeaderSize > 0 && off - start > maxHeaderSize) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3803_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3803_LEVEL, JeusMessage_WebContainer2._3803, len, maxHeaderSize);
                    }
                    return new ErrorCodeAndMessage(400, JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer2._3803, new Object[]{len, maxHeaderSize}));
                }

                if ((len == 0) || (headerLineBuf[off - 1] == '\n')) {
                    break;
                }

                // full buffer
                if (headerLineBuf.length == off) {
                    int result = requestHeader.resizeHeaderLineBuf();
                    // A buffer that cannot grow is answered here with 400, not 414.
                    if (result == 414) {
                        return new ErrorCodeAndMessage(400, null);
                    }
                    headerLineBuf = requestHeader.getHeaderLineBuf(HEADER_BUFFER_SIZE);
                }
            } while (true);

            // Drops the '\n' and then a '\r' before it. For "Host: a\r\n" read at start 21, off
            // falls from 30 to 28, so the line passed on is 7 bytes long.
            if (--off > start && headerLineBuf[off - 1] == '\r') {
                --off;
            }

            // An empty line (a bare "\r\n") ends the header block successfully.
            if (off == start) {
                return ErrorCodeAndMessage.OK;
            }

            // Header lines are parsed one by one until parseHeaderLine returns a positive code,
            // and that code ends the whole read.
            errorCodeAndMessage = requestHeader.parseHeaderLine(headerLineBuf, start, off - start, tpoolManager);
        } while (errorCodeAndMessage.getCode() <= 0);

        return errorCodeAndMessage;
    }

    /**
     * Lets clearPostData skip its work for this request from then on.
     */
    public void setAsAbnormal() {
        this.isAbnormal = true;
    }
}
