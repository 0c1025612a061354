/*
 * Turns a TMAX message into a servlet request for the web container; the header and body arrive
 * through setHeader and setBody. readRequest0 reads the message type from the header. A ping gets
 * an answer built from a copied header, sent through the stream handler. An unregister message
 * goes to TmaxUtil together with the response output stream. Any other message has its body
 * wrapped in a byte stream, and for HTTP gateway traffic that body starts with a 96-byte WebtoB
 * header and a run of length-prefixed fields, parsed into request data before the web context is
 * looked up; the remaining bytes are the request content.
 */
package jeus.servlet.connector.protocol.tmax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletInputStream;

import jeus.io.impl.StreamHandlerImpl;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connector.WebConnector;
import jeus.servlet.engine.HttpRequestHeader;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxHeaderVer3;
import jeus.servlet.engine.io.TmaxHeaderVer4;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.tcp.TmaxServletRequest;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.ErrorMsgManager;
import jeus.util.StringUtil;

@Deprecated
public class TMAXServletRequestImpl extends TmaxServletRequest {
    /**
     * Shared by every instance; its offsets locate the message type, sizes and flags in the TMAX
     * header, both for reading requests and for building replies.
     */
    private final static TmaxHeader tmaxHeader = new TmaxHeaderVer4();

    /**
     * Output stream of the bound response, cached by setResponse; the unregister branch of
     * readRequest0 writes through it, so setResponse must run before a message of type 108
     * arrives.
     */
    private OutputStream out;
    /**
     * Only reported by getRequestInfo; set from outside through setHeaderLength.
     */
    protected int headerLength;

    TMAXWebConnector tmaxWebConnector;

    /**
     * Wall-clock milliseconds taken once the 96-byte WebtoB header has been read, before its magic
     * value is checked.
     */
    public long startTime;

    /**
     * Values copied from the WebtoB header by parseWebtobHeader: the type decides whether field
     * parsing runs, the body size bounds the field area, and the rest are handed out by the
     * getters.
     */
    private int webtobMessageType;
    private int webtobBodySize;
    private int webtobSequenceNumber;
    private int webtobClientId;
    private int webtobEtc;
    private int webtobSvciFlags;
    private int webtobSvciCd;
    private int webtobQcount;

    /**
     * Whether the body carries a WebtoB gateway message; seeded from the connector manager in
     * setWebConnector and, for version 3 headers, recomputed per message in processRequest.
     */
    public boolean isHttpGW = false;

    public TMAXServletRequestImpl(
            WebContainerManager webContainerMngr,
            ThreadPoolManager manager) {
        // The request header object starts empty and is filled later by the R, M, P and header
        // fields of webtobReadRequest.
        super(manager, null, new HttpRequestHeader());
    }

    @Override
    public void setResponse(HttpServletResponseImpl resp) {
        this.response = resp;
        // Caching the stream here lets the unregister branch of readRequest0 write without going
        // back through the response.
        this.out = ((HttpServletResponseImpl) response).getOutputStream();
    }

    @Override
    public int readRequest(int readTimeout, int postdataReadTimeout) {
        // Reading is driven by readRequest0 with a stream handler instead; this override performs
        // no read and reports 0.
        return 0;
    }

    public int readRequest0(StreamHandlerImpl streamHandler) throws IOException, InterruptedException {
        // The header array must already be set through setHeader; the message type selects between
        // answering a ping, unregistering the connection, or handling a request.
        int msgtype = TmaxUtil.readInt(header, tmaxHeader.MSGTYPE_OFFSET());
        if (msgtype == 203) {
            // Type 203 is answered through the stream handler with a copied header whose type is
            // changed to 1203, and 203 is returned to the caller.
            processAsyncPingRequest(header, streamHandler);
            return 203;
        } else if (msgtype == 108) {
            try {
                // A failure while unregistering is ignored, so the caller still receives type 108.
                TmaxUtil.unregisterConnection(tmaxHeader, out, servletInputStreamImpl, false, -1);
            } catch (IOException e) {
            }
            return msgtype;
        } else {
            // setup input stream
            return processRequest();
        }
    }

    ByteArrayInputStream bodyAsStream = null;

    /**
     * Wraps the body as a stream and, for HTTP gateway requests, parses the WebtoB request.
     *
     * @return the status of request.
     * @throws IOException          if any i/o fail occurs.
     */
    private int processRequest() throws IOException, InterruptedException {
        // Requires setBody first; the WebtoB parse and getInputStream all consume this one stream,
        // so the parse must finish before content is read.
        bodyAsStream = new ByteArrayInputStream(body);

        if (tmaxHeader instanceof TmaxHeaderVer3) {
            // With a version 3 header the gateway flag is decided per message: an XID sequence
            // field equal to 100 marks a WebtoB gateway request.
            int gw = TmaxUtil.readInt(header, tmaxHeader.XID_SEQNO_OFFSET());
            if (gw == 100) {
                isHttpGW = true;
                webtobReadRequest();
            } else {
                isHttpGW = false;
            }
        } else if (isHttpGW) {
            // For other header types the flag set by setWebConnector decides whether the body is
            // parsed.
            webtobReadRequest();
        }

        // Status 1 is returned for every handled request whatever the WebtoB message type was.
        return 1;
    }

    private void processPingRequest(byte[] header) throws IOException {
        TmaxUtil.writeInt(header, 1203, tmaxHeader.MSGTYPE_OFFSET());
        out.write(header);
        out.flush();
    }

    public void processAsyncPingRequest(byte[] header, StreamHandlerImpl streamHandler) throws IOException {
        // Working on a copy keeps the request's own header unchanged while the reply type is
        // written in.
        byte[] copyHeader = new byte[header.length];
        System.arraycopy(header, 0, copyHeader, 0, header.length);
        TmaxUtil.writeInt(copyHeader, 1203, tmaxHeader.MSGTYPE_OFFSET());
        streamHandler.write(copyHeader);
    }

    public void processAsyncRequest(StreamHandlerImpl streamHandler) throws IOException {
        byte[] copyHeader = new byte[header.length];
        System.arraycopy(header, 0, copyHeader, 0, header.length);

        /* copyHeader msgtype = 1xxx (1000 + reqmsgtype) */
        int msgtype = TmaxUtil.readInt(copyHeader, tmaxHeader.MSGTYPE_OFFSET());
        // Reply type is the request type plus 1000; for example a request of type 200 is answered
        // with type 1200.
        TmaxUtil.writeInt(copyHeader, msgtype + 1000, tmaxHeader.MSGTYPE_OFFSET());

        /* sizes and rcode are 0 */
        TmaxUtil.writeInt(copyHeader, 0, tmaxHeader.ASIZE_OFFSET());
        TmaxUtil.writeInt(copyHeader, 0, tmaxHeader.SVCILEN_OFFSET());
        TmaxUtil.writeInt(copyHeader, 0, tmaxHeader.RCODE_OFFSET());
        // The reply's service flags are set to 4, replacing whatever the request carried.
        TmaxUtil.writeInt(copyHeader, 4, tmaxHeader.SVCIFLAGS_OFFSET());

        streamHandler.write(copyHeader);
    }

    private boolean isSystemMessage() {
        // These WebtoB types are treated as control messages: webtobReadRequest returns their type
        // before checking the body size or parsing any fields.
        switch (webtobMessageType) {
            case 2105:
            case 1105:
            case 108:
            case 1124:
            case 140:
                return true;
            default:
                return false;
        }
    }

    public int webtobReadRequest() throws IOException {
        // Reset so that, if reading the WebtoB header fails, these fields are zero rather than
        // left over from an earlier message on this object.
        webtobMessageType = 0;
        webtobBodySize = 0;
        webtobQcount = 0;
        parseWebtobHeader();

        {
            // This log runs before the fields are parsed, so the paths and URI it prints are the
            // values held before this message's fields; only the content length is already new.
            if (logger.isLoggable(JeusMessage_WebContainer1._2401_LEVEL)) {
                StringBuilder buf = new StringBuilder();
                buf.append("\tcontext-path : ").append(contextPath).append(StringUtil.lineSeparator);
                buf.append("\tservlet-path : ").append(servletPath).append(StringUtil.lineSeparator);
                buf.append("\tpath-info    : ").append(pathInfo).append(StringUtil.lineSeparator);
                buf.append("\trequest-uri  : ").append(httpRequestHeader.getOriginalRequestURIBytes()).append(StringUtil.lineSeparator);
                buf.append("\tcontent-len  : ").append(contentLength).append(StringUtil.lineSeparator);
                logger.log(JeusMessage_WebContainer1._2401_LEVEL, JeusMessage_WebContainer1._2401, buf.toString());
            }
        }

        if (isSystemMessage()) return webtobMessageType;

        // A non-system message must carry a positive body size, since the field area is derived
        // from it.
        if (webtobBodySize <= 0) {
            throw new IOException(ErrorMsgManager.getLocalizedString(9767, new String[]{String.valueOf(webtobBodySize)}));
        }

        // The field area is the WebtoB body size less the content length: with a body size of 300
        // and a content length of 100, 200 bytes of fields are read and 100 content bytes stay in
        // the stream. The area may be neither negative nor larger than what remains after the
        // 96-byte header.
        long headerSizeValue = webtobBodySize - contentLength;
        if (headerSizeValue < 0 || headerSizeValue > bodyAsStream.available()) {
            throw new IOException("[HttpGW-TmaxRequest] [E] invalid header size : " + headerSizeValue);
        }
        int httpHeaderSize = (int) headerSizeValue;
        byte[] buf = new byte[httpHeaderSize];
        int size = bodyAsStream.read(buf, 0, httpHeaderSize);
        // A short read is rejected rather than parsing a partial field area.
        if (size != httpHeaderSize) {
            throw new IOException("[HttpGW-TmaxRequest] [E] read size not equal to message size (" + size + ", " + httpHeaderSize + ")");
        }
        int mark = 0;
        int fieldSize = 0;

        // Each field is four ASCII digits giving its length, one id byte, then that many bytes of
        // text; the bytes "0003MGET" give size 3, id M and text GET, moving mark from 0 to 8. The
        // loop stops at a size of 0000 or when mark reaches the end of the area.
        while (true) {
            if (mark < httpHeaderSize) {
                // Fewer than four bytes left for a length prefix means the area is truncated.
                if (mark + 4 > httpHeaderSize) {
                    throw new IOException(ErrorMsgManager.getLocalizedString(9764));
                }
                fieldSize = (buf[mark++] - '0') * 1000 +
                        (buf[mark++] - '0') * 100 +
                        (buf[mark++] - '0') * 10 +
                        (buf[mark++] - '0');
                // Characters below '0' in the prefix can make the computed size negative, which is
                // rejected here.
                if (fieldSize < 0) {
                    throw new IOException("[HttpGW-TmaxRequest] [E] invalid message size : " + fieldSize);
                }
                if (fieldSize == 0) break;
            } else {
                break;
            }
            // The id byte plus the text must fit inside the field area.
            if ((long) mark + 1 + fieldSize > httpHeaderSize) {
                throw new IOException(ErrorMsgManager.getLocalizedString(9764));
            }
            byte id = buf[mark++];

            String str = null;
            try {
                // ISO-8859-1 maps each byte to one char, so string lengths and indexes match byte
                // counts; the fallback uses the platform charset.
                str = new String(buf, mark, fieldSize, "ISO-8859-1");
            } catch (UnsupportedEncodingException uee) {
                str = new String(buf, mark, fieldSize);
            }
            mark += fieldSize;

            switch (id) {
                case 'Q':
                    scheme = str.toLowerCase();
                    break;
                case 'C':
                    // A size of 0 ends the loop, so the text has at least one character to drop;
                    // "/app/" becomes "/app".
                    contextPath = str.substring(0, str.length() - 1);
                    contextPath = contextPath.trim();
                    break;
                case 'S':
                    // Only a name containing a dot after its first character replaces the server
                    // name; otherwise the existing value stays.
                    if (str != null && str.indexOf(".") > 0) {
                        serverName = str;
                    }
                    break;
                case 'V':
                    try {
                        // A port that does not parse is ignored and the previous port kept.
                        serverPort = Integer.parseInt(str);
                    } catch (Exception e) {
                    }
                    break;
                case 'R':
                    MessageBytes decodedRequestURIBytes = httpRequestHeader.getDecodedRequestURIBytes();
                    // Text is split at the first '?': "/a/b?x=1" sets the URI to "/a/b" and the
                    // query string to "x=1"; without '?' the whole text is the URI.
                    int indexQ = str.indexOf("?");
                    int rLen = str.length();
                    if (indexQ > -1 && indexQ < rLen) {
                        decodedRequestURIBytes.setString(str.substring(0, indexQ));
                        httpRequestHeader.getQueryStringBytes().setString(str.substring(indexQ + 1, rLen));
                    } else {
                        decodedRequestURIBytes.setString(str);
                    }
                    break;
                case 'M':
                    httpRequestHeader.getMethodBytes().setString(str);
                    break;
                case 'P':
                    httpRequestHeader.getProtocolBytes().setString(str);
                    break;
                case 'X':
                    // Header text is name, tab, value; a field with no tab or with a leading tab
                    // is skipped.
                    int pos = str.indexOf("\t");
                    if (pos > 0) {
                        String name = str.substring(0, pos);
                        String value = str.substring(pos + 1);
                        addHeader(name, value, true);
                    }
                    break;
                case 'H':
                    // Same name-tab-value layout as X fields, added the same way.
                    pos = str.indexOf("\t");
                    if (pos > 0) {
                        String name = str.substring(0, pos);
                        String value = str.substring(pos + 1);
                        addHeader(name, value, true);
                    }
                    break;
                case 'E':
                    pos = str.indexOf("\t");
                    if (pos > 0) {
                        String name = str.substring(0, pos);
                        String value = str.substring(pos + 1);
                        // Selected variable names override the client address, host, port, scheme
                        // or auth type; other names are ignored.
                        if (name.equals("REMOTE_ADDR")) {
                            remoteAddr = value;
                        } else if (name.equals("REMOTE_HOST")) {
                            remoteHost = value;
                        } else if (name.equals("SERVER_PORT")) {
                            this.serverPort = Integer.parseInt(value);
                        } else if (name.equals("REMOTE_USER")) {
                        } else if (name.equals("REQUEST_SCHEME")) {
                            this.scheme = value.toLowerCase();
                        } else if (name.equals("AUTH_TYPE")) {
                            if (!value.equals("")) {
                                // Basic and digest are normalized to upper case whatever case
                                // arrives; any other non-empty value is kept as sent.
                                if (value.equalsIgnoreCase("basic")) authType = "BASIC";
                                else if (value.equalsIgnoreCase("digest")) authType = "DIGEST";
                                else authType = value;
                            }
                        }
                    }
                    break;
                default:
                    // An unknown id byte aborts the parse, reported by its numeric value.
                    throw new IOException(ErrorMsgManager.getLocalizedString(9763, new String[]{new Byte(id).toString()}));
            }
        }

        if (mark > httpHeaderSize) {
            throw new IOException(ErrorMsgManager.getLocalizedString(9764));
        }


        MessageBytes decodedRequestURI = httpRequestHeader.getDecodedRequestURIBytes();
        // The URI is decoded only after all fields are read, so the context lookups below use the
        // decoded form.
        decodedRequestURI.setString(decodeRequestURI(decodedRequestURI.getString()));

        // Without a context path field the context is found from the full decoded URI and its path
        // adopted; otherwise the context is looked up by the given path. A failed URI lookup
        // leaves context null and the context path unchanged.
        if (contextPath.length() == 0) {
            context = webContainerMngr.getContextByPath(this.getServerName(), decodedRequestURI.getString(), null);
            if (context != null) contextPath = context.getContextPath();
        } else {
            context = webContainerMngr.getContextByPath(this.getServerName(), contextPath, null);
        }
        {
            if (logger.isLoggable(JeusMessage_WebContainer1._2401_LEVEL)) {
                StringBuilder builder = new StringBuilder();
                builder.append("\theader length  : ").append(httpHeaderSize).append(StringUtil.lineSeparator);
                builder.append("\tcontent length : ").append(this.contentLength).append(StringUtil.lineSeparator);
                builder.append("\tcontent type   : ").append(this.getContentType()).append(StringUtil.lineSeparator);
                builder.append("\tserver name    : ").append(this.getServerName()).append(StringUtil.lineSeparator);
                builder.append("\trequest uri    : ").append(decodedRequestURI).append(StringUtil.lineSeparator);
                builder.append("\tquery string   : " + this.httpRequestHeader.getQueryStringBytes()).append(StringUtil.lineSeparator);
                builder.append("\tcontext path   : ").append(this.contextPath).append(StringUtil.lineSeparator);
                builder.append("\tcontext name   : ").append(this.context != null ? this.context.getContextName() : null).append(StringUtil.lineSeparator);
                logger.log(JeusMessage_WebContainer1._2401_LEVEL, JeusMessage_WebContainer1._2401, builder.toString());
            }
        }
        return webtobMessageType;
    }

    private void parseWebtobHeader() throws IOException {
        // The body must start with a full 96-byte WebtoB header; a short read fails before any
        // field is assigned.
        byte[] header = new byte[96];
        int size = bodyAsStream.read(header, 0, 96);
        if (size < 96) {
            throw new IOException(ErrorMsgManager.getLocalizedString(9765, String.valueOf(size)));
        }
        startTime = System.currentTimeMillis();

        // Fields are big-endian ints at fixed offsets; all are assigned before the magic value is
        // checked, so a bad magic still leaves them overwritten.
        int magic = byteArrayToInt(header, 0);
        webtobQcount = byteArrayToInt(header, 20);
        webtobBodySize = byteArrayToInt(header, 84);

        webtobMessageType = byteArrayToInt(header, 16);
        webtobSequenceNumber = byteArrayToInt(header, 4);
        webtobClientId = byteArrayToInt(header, 24);
        webtobEtc = byteArrayToInt(header, 28);

        webtobSvciFlags = byteArrayToInt(header, 88);
        webtobSvciCd = byteArrayToInt(header, 92);

        // This content length is what separates the field area from the content in
        // webtobReadRequest.
        contentLength = byteArrayToInt(header, 32);

        if (magic != 9999) {
            throw new IOException(ErrorMsgManager.getLocalizedString(9766, new String[]{String.valueOf(magic)}));
        }
    }

    /**
     * Combines four bytes big-endian, lifting negative bytes into 0 to 255 first: bytes 0x00 0x00
     * 0x01 0xFF give 256 + 255 = 511. Four bytes must be available from offset.
     */
    private int byteArrayToInt(byte[] array, int offset) {
        int ch1 = (array[offset] >= 0) ? array[offset] : 256 + array[offset];
        int ch2 = (array[offset + 1] >= 0) ? array[offset + 1] : 256 + array[offset + 1];
        int ch3 = (array[offset + 2] >= 0) ? array[offset + 2] : 256 + array[offset + 2];
        int ch4 = (array[offset + 3] >= 0) ? array[offset + 3] : 256 + array[offset + 3];

        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
    }

    public int getWebtobSequenceNumber() {
        return webtobSequenceNumber;
    }

    public int getWebtobClientId() {
        return webtobClientId;
    }

    public int getWebtobSvciFlags() {
        return webtobSvciFlags;
    }

    public int getWebtobEtc() {
        return webtobEtc;
    }

    public int getWebtobSvciCd() {
        return webtobSvciCd;
    }

    public TmaxHeader getTmaxHeader() {
        return tmaxHeader;
    }

    @Override
    public void clearing() {
        // Dropping the message arrays before the superclass clears the rest means a cleared
        // request no longer holds this message's bytes.
        this.header = null;
        this.body = null;

        super.clearing();
    }


    @Override
    public String getRequestInfo() {
        String servletName = "unknown";

        // The servlet name falls back to unknown when no wrapper has been assigned.
        if (this.wrapper != null) {
            servletName = this.wrapper.getClassName();
        }
        return "request from " + this.getRemoteAddr() + ":" + this.getRemotePort() + ". servlet = " + servletName + ", hdrlen = " + headerLength + ", bodylen = " + contentLength;
    }

    public void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public void finish() {

    }

    public void setWebConnector(WebConnector connector) {
        tmaxWebConnector = (TMAXWebConnector) connector;
        // The connector manager decides whether bodies of non-version-3 messages are parsed as
        // WebtoB gateway messages.
        isHttpGW = tmaxWebConnector.getConnectorManager().isHttpGW();
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call wraps the same body stream, so returned streams share one read position; after
        // gateway parsing only the content bytes remain.
        return new ServletInputStreamImpl(bodyAsStream);
    }

    @Override
    public String getServerGroupName() {
        return tmaxWebConnector.getServerGroupName();
    }
}
