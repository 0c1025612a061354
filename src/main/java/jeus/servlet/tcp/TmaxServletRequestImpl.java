/*
 * Reads requests from a TCP connector socket whose messages are framed by a TmaxHeader, and turns
 * them into servlet request state. setSocket or copySocket must run first, because it supplies the
 * bin, out and servletInputStreamImpl streams that every later read and reply uses. readRequest
 * keeps receiving fixed-size headers and echoes back each message of type 203 through
 * processPingRequest. It returns right away for type 108, and otherwise hands off to
 * processRequest, which builds the URI from values the config extracts from the header. When the
 * header is a TmaxHeaderVer3 whose XID_SEQNO field reads 100, webtobReadRequest then reads a
 * 96-byte secondary header and a list of length-prefixed fields from the same input stream. Those
 * fields set the method, URI, query, headers, scheme, server and remote data, and the context.
 */
package jeus.servlet.tcp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.TmaxThreadPoolManager;
import jeus.servlet.engine.io.ExtendedBufferedInputStream;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxHeaderVer3;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.StringUtil;
import jeus.util.message.JeusMessageBundles;

/**
 * JEUS TCP Connector implementation class of HttpServletRequest interface.
 */

public class TmaxServletRequestImpl extends TmaxServletRequest {
    private OutputStream out;
    private BufferedInputStream bin;

    /**
     * Seeded from the connector in the constructor, then overwritten by processRequest for every
     * TmaxHeaderVer3 request; it selects the branch in clearPostData.
     */
    public boolean isHttpGW = false;
    protected int headerLength;
    /**
     * Set by parseWebtobHeader once the full 96-byte secondary header has been read; it is zero
     * until then.
     */
    public long startTime;

    // WebtoB specific field.
    private int webtobMessageType;
    /**
     * The following fields are filled from fixed offsets by parseWebtobHeader and exposed through
     * the getters below.
     */
    private long webtobBodySize;
    private int webtobSequenceNumber;
    private int webtobClientId;
    private int webtobEtc;
    private int webtobSvciFlags;
    private int webtobSvciCd;

    private int webtobQcount;

    private TmaxHeader tmaxHeader;

    public TmaxServletRequestImpl(ThreadPoolManager tpoolManager,
            TCPDispatcherConfig config, RequestHeader requestHeader) {
        super(tpoolManager, config, requestHeader);
        // The cast means tpoolManager must be a TmaxThreadPoolManager, otherwise a
        // ClassCastException is thrown before the null check.
        this.tmaxHeader = ((TmaxThreadPoolManager) tpoolManager)
                .getTmaxHeader();
        if (this.tmaxHeader == null) {
            throw new IllegalArgumentException(
                    JeusMessageBundles
                            .getMessage(JeusMessage_WebContainer2._3109));
        }
        // Records the fixed header size for getRequestInfo.
        headerLength = tmaxHeader.TMAX_HEADER_SIZE();
        isHttpGW = ((TmaxThreadPoolManager) tpoolManager).getConnector().isHttpGW();
    }

    public String getServerGroupName() {
        return tpoolManager.getConnectionDescriptor().getServerGroupName();
    }

    public void setSocket(Socket socket) throws IOException {
        this.socket = socket;
        // The socket input stream is wrapped only once; servletInputStreamImpl shares this buffer,
        // so header bytes and body bytes are consumed from one stream in order.
        bin = new ExtendedBufferedInputStream(socket.getInputStream());
        servletInputStreamImpl = new ServletInputStreamImpl(bin, this);
        this.remoteAddr = socket.getInetAddress().getHostAddress();
        this.remotePort = socket.getPort();

        this.out = socket.getOutputStream();
    }

    public void copySocket(HttpServletRequestImpl copy) {
        TmaxServletRequestImpl copyTmaxReq = (TmaxServletRequestImpl) copy;
        super.copySocket(copyTmaxReq);
        // Reuses the streams of another request on the same connection instead of wrapping the
        // socket again.
        this.out = copyTmaxReq.out;
        this.bin = copyTmaxReq.bin;
    }

    public int readRequest(int readTimeout, int postdataReadTimeout)
            throws IOException {
        int msgtype;

        // A negative readTimeout leaves the socket timeout as it was, and a SocketException here
        // is ignored so that the read still goes ahead.
        if (readTimeout >= 0) {
            try {
                socket.setSoTimeout(readTimeout);
            } catch (SocketException ignore) {
            }
        }

        // read ping request
        for (;;) {
            // Each type-203 message is answered and another header is read, so these messages are
            // never returned to the caller as requests.
            header = TmaxUtil.recvHeader(tmaxHeader, bin);
            msgtype = TmaxUtil.readInt(header, tmaxHeader.MSGTYPE_OFFSET());
            if (msgtype == 203) {
                processPingRequest(header);
                continue;
            }
            break;
        }

        // unregister request
        if (msgtype == 108) {
            try {
                // Any IOException while unregistering is swallowed, so the caller still receives
                // 108 as the result.
                TmaxUtil.unregisterConnection(tmaxHeader, out,
                        servletInputStreamImpl, false, -1);
            } catch (IOException ignore) {
            }

            return msgtype;
        }

        return processRequest(postdataReadTimeout);
    }

    private int processRequest(int postdataReadTimeout) throws IOException {
        // The method is fixed to GET here; for gateway requests an 'M' field read later by
        // webtobReadRequest can replace it.
        requestHeader.getMethodBytes().setString("GET");
        setContentLengthLong(config.getBodyLength(header));

        String contextPath = config.getContextPath(header);
        String servletPath = config.getServletPath(header);
        // Normalises a relative servlet path, so "svc" becomes "/svc".
        if (servletPath != null && !servletPath.startsWith("/")) {
            servletPath = "/" + servletPath;
        }
        String pathInfo = config.getPathInfo(header);

        MessageBytes originalRequestURIBytes = requestHeader
                .getOriginalRequestURIBytes();
        // Builds the original URI by concatenation, so contextPath "/app", servletPath "/svc" and
        // pathInfo "/x" give "/app/svc/x"; a servlet path of "/" adds nothing.
        originalRequestURIBytes.setString(contextPath);

        if (servletPath != null && !servletPath.equals("/")) {
            originalRequestURIBytes.setString(originalRequestURIBytes
                    .getString() + servletPath);
        }
        if (pathInfo != null) {
            originalRequestURIBytes.setString(originalRequestURIBytes
                    .getString() + pathInfo);
        }

        processCommonRequest(originalRequestURIBytes);

        // The servlet path and path info come from the config values and are assigned after
        // processCommonRequest has run.
        requestURI.servletPath(servletPath);
        requestURI.pathInfo(pathInfo);

        int clen = getContentLength();
        // A content length of zero or less sets the body limit to 0, so nothing is readable as
        // post data.
        if (clen > 0) {
            servletInputStreamImpl.setLimit(clen);
        } else {
            servletInputStreamImpl.setLimit(0L);
        }

        if (tmaxHeader instanceof TmaxHeaderVer3) {
            int gw = TmaxUtil.readInt(header, tmaxHeader.XID_SEQNO_OFFSET());

            // Gateway mode switches on only when this field holds 100; the value that
            // webtobReadRequest returns is not used here.
            if (gw == 100) {
            	isHttpGW = true;
                webtobReadRequest();
            } else {
            	isHttpGW = false;
            }
        }

        if (logger.isLoggable(JeusMessage_WebContainer1._2401_LEVEL)) {
            StringBuilder buf = new StringBuilder();

            buf.append("\tcontext-path : ").append(requestURI.contextPath())
                    .append(StringUtil.lineSeparator);
            buf.append("\tservlet-path : ").append(requestURI.servletPath())
                    .append(StringUtil.lineSeparator);
            buf.append("\tpath-info    : ").append(requestURI.pathInfo())
                    .append(StringUtil.lineSeparator);
            buf.append("\trequest-uri  : ").append(originalRequestURIBytes)
                    .append(StringUtil.lineSeparator);
            buf.append("\tcontent-len  : ").append(getContentLengthLong())
                    .append(StringUtil.lineSeparator);

            logger.log(JeusMessage_WebContainer1._2401_LEVEL, 
                    JeusMessage_WebContainer1._2401,
                    buf.toString());
        }

        // The post-data timeout replaces the read timeout only after header parsing is finished,
        // so it applies to the body reads that follow.
        if (postdataReadTimeout > 0) {
            try {
                socket.setSoTimeout(postdataReadTimeout);
            } catch (SocketException ignore) {
            }
        }

        // Every request that reaches this point reports 1 to the caller.
        return 1;
    }

    // answers a ping request with a ping reply
    private void processPingRequest(byte[] header) throws IOException {
        // Writes 1203 into the message-type slot of the header just received and sends the whole
        // header back; the flush pushes the reply out at once.
        TmaxUtil.writeInt(header, 1203, tmaxHeader.MSGTYPE_OFFSET());
        out.write(header);
        out.flush();
    }

    private boolean isSystemMessage() {
        boolean systemMessage;

        // For these five types webtobReadRequest returns straight after the fixed header and reads
        // no fields.
        switch (webtobMessageType) {
        case 2105:
        case 1105:
        case 108:
        case 1124:
        case 140:
            systemMessage = true;
            break;
        default:
            systemMessage = false;
            break;
        }

        return systemMessage;
    }

    public int webtobReadRequest() throws IOException {
        String contextPath = "";

        // These are reset before parsing, so values from an earlier request on a reused object
        // cannot leak into this one.
        webtobMessageType = 0;
        webtobBodySize = 0;
        webtobQcount = 0;

        parseWebtobHeader();
        if (isSystemMessage()) {
            return webtobMessageType;
        }

        if (webtobBodySize <= 0) {
            throw new IOException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3170, webtobBodySize));
        }

        // read encoded messages
        long headerSizeLong = webtobBodySize - (long) getContentLength();
        // Rejects a negative size, a size larger than the body, and any size that cannot be used
        // as an array length.
        if (headerSizeLong < 0 || headerSizeLong > webtobBodySize
                || headerSizeLong > Integer.MAX_VALUE) {
            throw new IOException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3170, webtobBodySize));
        }
        int httpHeaderSize = (int) headerSizeLong;
        byte[] buf = new byte[httpHeaderSize];

        int size = servletInputStreamImpl.readFully(buf, 0, httpHeaderSize,
                false);
        // A short read fails the request rather than parsing a partial header block.
        if (size != httpHeaderSize) {
            throw new IOException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3165, size, httpHeaderSize));
        }

        // set post data size to stream
        int clen = getContentLength();
        // The content length may have been changed by parseWebtobHeader, so the body limit is set
        // again from the current value.
        if (clen > 0) {
            servletInputStreamImpl.setLimit(clen);
        } else {
            servletInputStreamImpl.setLimit(0L);
        }

        int mark = 0;
        int fieldSize = 0;
        while (mark < httpHeaderSize) {
            // Each field starts with four ASCII decimal digits giving its length, then one id
            // byte, then the data; "0003MGET" yields length 3, id 'M' and value "GET".
            fieldSize = (buf[mark++] - '0') * 1000 //
                    + (buf[mark++] - '0') * 100 //
                    + (buf[mark++] - '0') * 10 //
                    + (buf[mark++] - '0');

            // check the size of the field
            if (fieldSize < 0) {
                throw new IOException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer2._3166, fieldSize));
            } else if (fieldSize == 0) {
                break;
            }

            // get id(category) of the field
            byte id = buf[mark++];

            String str = null;
            MessageBytes mb = MessageBytes.newInstance();

            // Header fields keep their raw bytes, with mb pointing into buf, while every other
            // field is decoded as ISO-8859-1 and uses the platform default charset only if that
            // encoding is unavailable.
            if (id == 'H' || id == 'X') {
                mb.setBytes(buf, mark, fieldSize);
            } else {
                // decode
                try {
                    str = new String(buf, mark, fieldSize, "ISO-8859-1");
                } catch (UnsupportedEncodingException uee) {
                    str = new String(buf, mark, fieldSize);
                }
            }

            mark += fieldSize;
            switch (id) {
            case 'M': // request method
                requestHeader.getMethodBytes().setString(str);
                break;
            case 'R': // request uri
                MessageBytes originalRequestURIBytes = requestHeader
                        .getOriginalRequestURIBytes();
                // Splits at the first '?', so "/a/b?x=1" becomes URI "/a/b" and query "x=1";
                // without a '?' the whole string is the URI.
                int indexQ = str.indexOf('?');
                int rLen = str.length();
                if (indexQ > -1 && indexQ < rLen) {
                    originalRequestURIBytes.setString(str.substring(0, indexQ));
                    requestHeader.getQueryStringBytes().setString(
                            str.substring(indexQ + 1, rLen));
                } else {
                    originalRequestURIBytes.setString(str);
                }
                break;
            case 'P': // protocol
                requestHeader.getProtocolBytes().setString(str);
                break;
            case 'Q': // scheme
                scheme = str.toLowerCase();
                break;
            case 'C': // context path (not standard in servlet...)
                // Drops the last character and trims, so "/app/" becomes "/app".
                contextPath = str.substring(0, str.length() - 1);
                contextPath = contextPath.trim();
                break;
            case 'X': // request header
                // The name is everything before the first tab and must not be empty (pos > 0); the
                // value is the rest of the bytes after the tab, taken without copying.
                int pos = mb.getByteChunk().indexOf('\t', 0);
                if (pos > 0) {
                    String name = null;
                    int offset = mb.getByteChunk().getOffset();
                    try {
                        name = new String(mb.getByteChunk().getBytes(), offset,
                                pos, "ISO-8859-1");
                    } catch (UnsupportedEncodingException uee) {
                        name = new String(mb.getByteChunk().getBytes(), offset,
                                pos);
                    }

                    MessageBytes value = MessageBytes.newInstance();
                    value.setBytes(mb.getByteChunk().getBytes(), offset + pos
                            + 1, mb.getLength() - pos - 1);
                    addHeader(name, value, true);
                }
                break;
            case 'H': // header, handled like 'X'
                pos = mb.getByteChunk().indexOf('\t', 0);
                if (pos > 0) {
                    String name = null;
                    int offset = mb.getByteChunk().getOffset();
                    try {
                        name = new String(mb.getByteChunk().getBytes(), offset,
                                pos, "ISO-8859-1");
                    } catch (UnsupportedEncodingException uee) {
                        name = new String(mb.getByteChunk().getBytes(), offset,
                                pos);
                    }

                    MessageBytes value = MessageBytes.newInstance();
                    value.setBytes(mb.getByteChunk().getBytes(), offset + pos
                            + 1, mb.getLength() - pos - 1);
                    addHeader(name, value, true);
                }
                break;
            case 'S': // server name
                // A server name is accepted only if it contains a '.' after its first character;
                // otherwise the previous value is kept.
                if (str.indexOf('.') > 0) {
                    serverName = str;
                }
                break;
            case 'V': // server port
                try {
                    // An unparsable port is ignored and the previous serverPort is kept.
                    serverPort = Integer.parseInt(str);
                } catch (Exception ignore) {
                }
                break;
            case 'E': // not standard in servlet
                // Environment-style entries have the form name, tab, value; only the names checked
                // below have any effect.
                pos = str.indexOf('\t');
                if (pos > 0) {
                    String name = str.substring(0, pos);
                    String value = str.substring(pos + 1);

                    if (name.equals("REMOTE_ADDR")) {
                        remoteAddr = value;
                    } else if (name.equals("REMOTE_HOST")) {
                        remoteHost = value;
                    } else if (name.equals("SERVER_PORT")) {
                        serverPort = Integer.parseInt(value);
                    } else if (name.equals("REMOTE_USER")) {
                        // ignored
                    } else if (name.equals("REQUEST_SCHEME")) {
                        scheme = value.toLowerCase();
                    } else if (name.equals("AUTH_TYPE") && !value.isEmpty()) {
                        // Basic and digest are normalised to upper case in any letter case; any
                        // other non-empty value is stored as given.
                        if (value.equalsIgnoreCase("basic")) {
                            authType = "BASIC";
                        } else if (value.equalsIgnoreCase("digest")) {
                            authType = "DIGEST";
                        } else {
                            authType = value;
                        }
                    }
                }
                break;

            default:
                // An id outside the cases above fails the whole request.
                throw new IOException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer2._3356, new Byte(id).toString()));
            }
        }
        // This catches a final field whose declared length runs past the end of the header block.
        if (mark > httpHeaderSize) {
            throw new IOException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3357));
        }

        MessageBytes originalRequestURIBytes = requestHeader
                .getOriginalRequestURIBytes();
        MessageBytes decodedRequestURI = requestHeader
                .getDecodedRequestURIBytes();
        decodedRequestURI.setString(decodeRequestURI(originalRequestURIBytes
                .getString()));

        // Without a 'C' field the context is found from the decoded URI, and its path is then used
        // when the URI is split; with a 'C' field, that path selects the context directly.
        if (contextPath.isEmpty()) {
            context = webContainerMngr
                    .getContextByPath(this.getHostHeaderAsHostInfo(),
                            decodedRequestURI.getString(), null);
            if (context != null) {
                contextPath = context.getContextPath();
            }
        } else {
            context = webContainerMngr
                    .getContextByPath(this.getHostHeaderAsHostInfo(),
                            contextPath, null);
        }

        // Splits the decoded URI into context path, servlet path and path info using the context
        // path just chosen.
        requestURI.parse(decodedRequestURI.getString(), contextPath);

        if (logger.isLoggable(JeusMessage_WebContainer1._2401_LEVEL)) {
            StringBuilder builder = new StringBuilder();
            builder.append("\theader length  : ").append(httpHeaderSize)
                    .append(StringUtil.lineSeparator);
            builder.append("\tcontent length : ")
                    .append(getContentLengthLong())
                    .append(StringUtil.lineSeparator);
            builder.append("\tserver name    : ").append(getServerName())
                    .append(StringUtil.lineSeparator);
            builder.append("\trequest uri    : ").append(decodedRequestURI)
                    .append(StringUtil.lineSeparator);
            builder.append("\tquery string   : ")
                    .append(requestHeader.getQueryStringBytes())
                    .append(StringUtil.lineSeparator);
            builder.append("\tcontext path   : ").append(contextPath)
                    .append(StringUtil.lineSeparator);
            builder.append("\tcontext-name : ")
                    .append(context == null ? "null" : context.getContextName())
                    .append(StringUtil.lineSeparator);

            logger.log(JeusMessage_WebContainer1._2401_LEVEL, 
                    JeusMessage_WebContainer1._2401,
                    builder.toString());
        }

        // Returns the WebtoB message type taken from the fixed header.
        return webtobMessageType;
    }

    private void parseWebtobHeader() throws IOException {
        final int TOB_HEADER_SIZE = 96;

        byte[] header = new byte[TOB_HEADER_SIZE];

        // Reads through servletInputStreamImpl, the same stream that later delivers the encoded
        // fields and the body.
        int size = servletInputStreamImpl.readFully(header, 0, TOB_HEADER_SIZE,
                false);
        if (size < TOB_HEADER_SIZE) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3360_LEVEL)) {
                logger.log(
                        JeusMessage_WebContainer2._3360_LEVEL, 
                        JeusMessage_WebContainer2._3171, 
                        size);
            }
            throw new IOException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3171, size));
        }

        this.startTime = System.currentTimeMillis();

        // All values are 4-byte big-endian integers at fixed offsets; the content length comes
        // from offset 32.
        int magic = byteArrayToInt(header, 0);
        webtobQcount = byteArrayToInt(header, 20);
        webtobBodySize = byteArrayToInt(header, 84);
        webtobMessageType = byteArrayToInt(header, 16);
        webtobSequenceNumber = byteArrayToInt(header, 4);
        webtobClientId = byteArrayToInt(header, 24);
        webtobEtc = byteArrayToInt(header, 28);
        webtobSvciFlags = byteArrayToInt(header, 88);
        webtobSvciCd = byteArrayToInt(header, 92);
        setContentLengthLong( byteArrayToInt(header, 32) );

        // The magic value is checked only after every field above has already been assigned.
        if (magic != 9999) {
            throw new IOException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3172, magic));
        }
    }

    private int byteArrayToInt(byte[] array, int offset) {
        // Java bytes are signed, so negative values get 256 added; bytes 00 00 01 FF read as 0, 0,
        // 1 and 255, which gives 256 + 255 = 511.
        int ch1 = (array[offset] >= 0) ? array[offset] : 256 + array[offset];
        int ch2 = (array[offset + 1] >= 0) ? array[offset + 1] : 256
                + array[offset + 1];
        int ch3 = (array[offset + 2] >= 0) ? array[offset + 2] : 256
                + array[offset + 2];
        int ch4 = (array[offset + 3] >= 0) ? array[offset + 3] : 256
                + array[offset + 3];

        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
    }

    // webtob data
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

    public final void clearPostData() throws IOException {
        // In gateway mode the superclass handling is used; otherwise nothing happens when a body
        // is already present, and clearBody runs only when there is none.
        if (isHttpGW) {
        	super.clearPostData();
        } else {
        	if (body != null)
        		return;

        	clearBody();
        }
    }

    // override
    public void clearing() {
        // Releases this request's header and body buffers before the shared state is reset.
        header = null;
        body = null;

        super.clearing();
    }

    public String getRequestInfo() {
        String servletName = "unknown";
        // Falls back to "unknown" when no servlet wrapper has been assigned yet.
        if (wrapper != null) {
            servletName = wrapper.getClassName();
        }
        return "request from " + getRemoteAddr() + ":" + getRemotePort()
                + ". servlet = " + servletName + ", hdrlen = " + headerLength
                + ", bodylen = " + getContentLength();
    }

    protected void prepareProtocolAction() {
        // A new latch with a count of one is created for each request.
        asyncCompletionLatch = new CountDownLatch(1);
    }
}
