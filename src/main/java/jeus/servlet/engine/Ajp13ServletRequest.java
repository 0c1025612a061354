/*
 * Reads an AJP13 forward-request packet sent by a web server and fills in this servlet request
 * from it. setSocket or copySocket must run first, because they create the Ajp13InputStream that
 * readRequest and parse read from and link it to the Ajp13OutputStream given to the constructor.
 * readRequest hands header parsing to that stream, then bounds the body by the content length.
 * parse decodes the fixed fields, then the headers, then the attribute list in wire order, and
 * rejects a request that breaks the connection descriptor's header-count, header-size, post-size
 * or query-string limits. SSL values are held in sslAttributes and certificates and copied into
 * the request attributes only on the first SSL attribute lookup.
 */
package jeus.servlet.engine;

import static jeus.servlet.logger.message.JeusMessage_WebContainer2.*;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.SSLSupport;
import jeus.servlet.engine.io.Ajp13InputStream;
import jeus.servlet.engine.io.Ajp13OutputStream;
import jeus.servlet.util.NotAllowedRequestException;
import org.apache.tomcat.util.buf.ByteChunk;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class Ajp13ServletRequest extends HttpServletRequestImpl {

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.ajp");

    /**
     * Indexed from 1 by the method code byte of the packet, so code 2 gives METHOD_ARRAY[1],
     * "GET".
     */
    public static final String[] METHOD_ARRAY = {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE",
            "TRACE", "PROPFIND", "PROPPATCH", "MKCOL", "COPY",
            "MOVE", "LOCK", "UNLOCK", "ACL", "REPORT", "VERSION-CONTROL",
            "CHECKIN", "CHECKOUT", "UNCHECKOUT", "SEARCH", "MKWORKSPACE",
            "UPDATE", "LABEL", "MERGE", "BASELINE-CONTROL", "MKACTIVITY"};

    /**
     * Indexed from 1 by the low byte of a coded header name, so 0xA00B gives HEADER_ARRAY[10],
     * "host".
     */
    public static final String[] HEADER_ARRAY = {"accept", "accept-charset",
            "accept-encoding", "accept-language", "authorization",
            "connection", "content-type", "content-length", "cookie",
            "cookie2", "host", "pragma",
            "referer", "user-agent"};

    /**
     * Set by setSocket or copySocket, not by the constructor; until then the read methods have no
     * stream.
     */
    private Ajp13InputStream ajp13in;
    private Ajp13OutputStream ajp13out;


    /**
     * Name and port of the web server as sent in the packet; the port backs getInnerServerPort.
     */
    private String webServerName;
    private int webServerPort;

    /**
     * Codes of the attribute list that follows the headers; parse switches on them, and
     * SC_A_ARE_DONE ends the list.
     */
    public static final byte SC_A_CONTEXT = 1;
    public static final byte SC_A_SERVLET_PATH = 2;
    public static final byte SC_A_REMOTE_USER = 3;
    public static final byte SC_A_AUTH_TYPE = 4;
    public static final byte SC_A_QUERY_STRING = 5;
    public static final byte SC_A_JVM_ROUTE = 6;
    public static final byte SC_A_SSL_CERT = 7;
    public static final byte SC_A_SSL_CIPHER = 8;
    public static final byte SC_A_SSL_SESSION = 9;
    public static final byte SC_A_SSL_KEY_SIZE = 11;
    public static final byte SC_A_SECRET = 12;
    public static final byte SC_A_STORED_METHOD = 13;
    public static final byte SC_A_REQ_ATTRIBUTE = 10;
    /**
     * Name of the request attribute whose value is parsed into remotePort rather than stored as an
     * attribute.
     */
    public static final String SC_A_REQ_REMOTE_PORT = "AJP_REMOTE_PORT";

    public static final byte SC_A_ARE_DONE = (byte) 0xFF;

    /**
     * Becomes true once the staged SSL values are copied into attributes, so the copy and the
     * certificate conversion run at most once.
     */
    private boolean isSSLAttributeProcessed;

    /**
     * Raw certificate bytes from SC_A_SSL_CERT; they are turned into X509Certificate objects only
     * when an SSL attribute is first asked for.
     */
    private final MessageBytes certificates = MessageBytes.newInstance();
    private final Map<String, Object> sslAttributes = new HashMap<>();

    Ajp13ServletRequest(ThreadPoolManager p, Ajp13OutputStream o, RequestHeader requestHeader) {
        super(p, requestHeader);

        ajp13out = o;
    }

    @Override
    public int readRequest(int readTimeout, int postdataReadTimeout) throws IOException, NotAllowedRequestException, RequestBodyTooLargeException {
        // The input stream is given this request so that it can fill it in.
        ajp13in.parseRequestHeader(this);
        processCommonRequest(requestHeader.getOriginalRequestURIBytes());

        long clen = getContentLengthLong();
        // A length of zero or less, including a request with no body, sets the limit to -1.
        if (clen > 0) {
            servletInputStreamImpl.setLimit(clen);
        } else {
            servletInputStreamImpl.setLimit(-1);
        }

        if (logger.isLoggable(_3260_LEVEL)) {
            StringBuilder builder = new StringBuilder();
            builder.append("\tmethod       : ").append(requestHeader.getMethodBytes()).append(StringUtil.lineSeparator);
            builder.append("\tprotocol     : ").append(requestHeader.getProtocolBytes()).append(StringUtil.lineSeparator);
            builder.append("\tcontext-path : ").append(this.requestURI.contextPath()).append(StringUtil.lineSeparator);
            builder.append("\trequest-uri  : ").append(requestHeader.getOriginalRequestURIBytes()).append(StringUtil.lineSeparator);
            builder.append("\tquery-string : ").append(requestHeader.getQueryStringBytes()).append(StringUtil.lineSeparator);
            builder.append("\tcontent-len  : ").append(clen).append(StringUtil.lineSeparator);
            builder.append(this.requestHeader.getHeadersAsStringBuilder());
            logger.log(_3260_LEVEL, _3260, this, builder.toString());
        }

        // From here on, reads on the socket use the post-data timeout; a failure to set it is
        // ignored and the old timeout stays.
        if (postdataReadTimeout > 0) {
            try {
                socket.setSoTimeout(postdataReadTimeout);
            } catch (SocketException ignore) {
            }
        }
        return 1;
    }

    public void parse() throws IOException, NotAllowedRequestException, RequestBodyTooLargeException {
        // Each get call on ajp13in takes the next field from buf, so the reads below must follow
        // the field order of the forward-request packet exactly.
        int httpHeaderSize = ajp13in.getPayloadLength() - 1;
        byte[] buf = new byte[httpHeaderSize];
        servletInputStreamImpl.readFully(buf, 0, httpHeaderSize, false);

        byte methodCode = ajp13in.getByte(buf);
        // For any other code, a method code of 3 sets the method to "HEAD".
        if (methodCode != (byte) 0xFF) { // 0xFF: the method is sent as the attribute SC_A_STORED_METHOD
            requestHeader.getMethodBytes().setString(METHOD_ARRAY[methodCode - 1]);
        }
        requestHeader.getProtocolBytes().setString(ajp13in.getString(buf));
        MessageBytes originalRequestURIBytes = requestHeader.getOriginalRequestURIBytes();
        originalRequestURIBytes.setString(ajp13in.getString(buf, "ISO-8859-1"));
        remoteAddr = ajp13in.getString(buf);
        remoteHost = ajp13in.getString(buf);
        webServerName = ajp13in.getString(buf);
        webServerPort = ajp13in.getShort(buf);
        boolean isSSL = ajp13in.getBool(buf);

        // The scheme comes only from the SSL flag byte, not from the port.
        if (isSSL) {
            scheme = "https";
        } else {
            scheme = "http";
        }

        // Read the header values
        int hcnt = ajp13in.getShort(buf);
        for (int i = 0; i < hcnt; i++) {
            MessageBytes value = MessageBytes.newInstance();

            // The name is peeked first: if its high byte is 0xA0 it is a two-byte code; otherwise
            // it is a length-prefixed string and must be left unread for getString.
            int isc = ajp13in.peekShort(buf);
            int hid = isc & 0xFF;

            isc = isc & 0xFF00;

            String name;
            if (isc == 0xA000) {
                ajp13in.getShort(buf); // To advance the input stream
                name = HEADER_ARRAY[hid - 1];
            } else {
                name = ajp13in.getString(buf, "ISO-8859-1");
            }

            ajp13in.getBytes(buf, value);
            checkHeaderLength(name, value);
            // The header is added before the count check, so the header that breaks the limit is
            // already in the request when the exception is thrown.
            addHeader(name, value, true);

            // check the count of max header
            int maxHeaderCount = tpoolManager.getConnectionDescriptor().getMaxHeaderCount();
            // With a maximum of 50, the check passes for i = 0..49 and throws on the 51st header
            // (i = 50, 51 > 50); a maximum of 0 or less means no limit.
            if (maxHeaderCount > 0 && i + 1 > maxHeaderCount) {
                if (logger.isLoggable(_3801_LEVEL)) {
                    logger.log(_3801_LEVEL, _3801, maxHeaderCount, originalRequestURIBytes.toString());
                }

                if (logger.isLoggable(_3816_LEVEL)) {
                    Enumeration<String> names = getHeaderNames();
                    while (names.hasMoreElements()) {
                        String headerName = names.nextElement();
                        String headerValue = getHeader(headerName);
                        logger.log(_3816_LEVEL, _3816, "Ajp13ServletRequest", headerName, headerValue);
                    }
                }

                throw new NotAllowedRequestException(JeusMessageBundles.getMessage(_3802));
            }
        }

        // check for the max allowed post size for data.
        long contentLength = getContentLengthLong();
        long maxPostSize = tpoolManager.getConnectionDescriptor().getMaxPostSize();
        // Both values must be positive. For example, a content length of 2048 with a maximum of
        // 1024 throws, while a missing or zero length is never checked here.
        if (contentLength > 0 && maxPostSize > 0) {
            if (contentLength > maxPostSize) {
                if (logger.isLoggable(_3809_LEVEL)) {
                    logger.log(_3809_LEVEL, _3809, contentLength, maxPostSize);
                }

                throw new RequestBodyTooLargeException("");
            }
        }

        byte attributeCode;
        // Attributes are read until the terminator byte; each case must consume exactly the fields
        // that follow its code so that the next code is read at the right place.
        while ((attributeCode = ajp13in.getByte(buf)) != SC_A_ARE_DONE) {
            String s;
            switch (attributeCode) {
                // These codes are skipped without reading a value.
                case SC_A_CONTEXT:
                case SC_A_SERVLET_PATH:
                    break;

                case SC_A_REMOTE_USER:
                    s = ajp13in.getString(buf);
                    // only replace the value when a non-empty one is sent
                    if (s != null && !s.isEmpty())
                        remoteUser = s;
                    break;

                case SC_A_AUTH_TYPE:
                    s = ajp13in.getString(buf);
                    // only replace the value when a non-empty one is sent
                    if (s != null && !s.isEmpty())
                        authType = s;
                    break;

                case SC_A_QUERY_STRING:
                    String qStr = ajp13in.getString(buf, "ISO-8859-1");

                    // check for the max allowed size for query string
                    int lenQuery = qStr.getBytes().length;
                    int maxQueryStringSize = tpoolManager.getConnectionDescriptor().getMaxQueryStringSize();
                    // The limit is applied only when both the size and the maximum are positive;
                    // with a maximum of 10, the 11-byte string "a=1&b=2&c=3" is rejected.
                    if (maxQueryStringSize > 0 && lenQuery > 0) {
                        if (lenQuery > maxQueryStringSize) {
                            if (logger.isLoggable(_3813_LEVEL)) {
                                logger.log(_3813_LEVEL, _3813, lenQuery, maxQueryStringSize, originalRequestURIBytes.getString());
                            }

                            throw new NotAllowedRequestException(JeusMessageBundles.getMessage(_3814));
                        }
                    }
                    requestHeader.getQueryStringBytes().setString(qStr);
                    break;

                case SC_A_JVM_ROUTE:
                    ajp13in.getString(buf);
                    break;

                case SC_A_SSL_CERT:
                    ajp13in.getBytes(buf, certificates);
                    break;

                // The cipher, session and key size go into sslAttributes, not attributes, and stay
                // out of sight until getAttribute copies them.
                case SC_A_SSL_CIPHER:
                    String cipher = ajp13in.getString(buf);
                    sslAttributes.put("javax.servlet.request.cipher_suite", cipher);
                    break;

                case SC_A_SSL_SESSION:
                    String sslSession = ajp13in.getString(buf);
                    sslAttributes.put("javax.servlet.request.ssl_session", sslSession);
                    break;

                case SC_A_SSL_KEY_SIZE:
                    sslAttributes.put("javax.servlet.request.key_size", ajp13in.getShort(buf));
                    break;

                case SC_A_REQ_ATTRIBUTE:
                    String attrName = ajp13in.getString(buf);
                    String attrValue = ajp13in.getString(buf);
                    // The port name is matched without regard to case; a value that does not parse
                    // as an integer leaves remotePort unchanged.
                    if (SC_A_REQ_REMOTE_PORT.equalsIgnoreCase(attrName)) {
                        try {
                            remotePort = Integer.parseInt(attrValue);
                        } catch (NumberFormatException ignore) {
                            /*no-op*/
                        }
                    } else if (attrName != null && (!attrName.startsWith("javax.servlet.") || attrName.startsWith("javax.servlet.request."))) {
                        setAttribute(attrName, attrValue);
                    }
                    break;

                // The value is read only to move past it and is not stored.
                case SC_A_SECRET:
                    ajp13in.getString(buf);
                    break;

                // Overrides any method taken from METHOD_ARRAY; this is how the method arrives
                // when the method code byte is 0xFF.
                case SC_A_STORED_METHOD:
                    requestHeader.getMethodBytes().setString(ajp13in.getString(buf));
                    break;

                default:
                    // An unknown code is assumed to carry one string, which is read and discarded.
                    ajp13in.getString(buf);
            }
        }
    }

    /**
     * Throws when one header is too large. The length counted is the name's bytes plus the value
     * length plus 1, so "host" with a 10-byte value counts as 15. A maximum of 0 or less turns the
     * check off.
     */
    private void checkHeaderLength(String name, MessageBytes value) throws NotAllowedRequestException {
        // check for the max allowed size for header.
        int maxHeaderSize = tpoolManager.getConnectionDescriptor().getMaxHeaderSize();
        if (maxHeaderSize > 0) {
            int headerLength = name.getBytes().length + value.getLength() + 1;
            if (headerLength > maxHeaderSize) {
                if (logger.isLoggable(_3803_LEVEL)) {
                    logger.log(_3803_LEVEL, _3803, headerLength, maxHeaderSize, requestHeader.getOriginalRequestURIBytes().toString());
                }

                throw new NotAllowedRequestException(JeusMessageBundles.getMessage(_3804));
            }
        }
    }

    @Override
    public void setSocket(Socket soc) throws IOException {
        socket = soc;
        // The new stream is both the servlet input stream and ajp13in, so the body and the AJP
        // fields are read through one object.
        servletInputStreamImpl = new Ajp13InputStream(soc.getInputStream(), this);
        ajp13in = (Ajp13InputStream) servletInputStreamImpl;
        ajp13in.setOutputStream(ajp13out);
    }

    @Override
    public void copySocket(HttpServletRequestImpl copy) {
        // Shares the socket, the raw input stream and the output stream of copy, but wraps them in
        // a new Ajp13InputStream bound to this request.
        Ajp13ServletRequest copyAjp13Req = (Ajp13ServletRequest) copy;
        //copy ajp13in
        socket = copy.socket;
        //no buffered input stream, so create Ajp13InputStream with orig InputStream.
        servletInputStreamImpl = new Ajp13InputStream(copy.servletInputStreamImpl.getInputStream(), this);
        ajp13in = (Ajp13InputStream) servletInputStreamImpl;
        ajp13in.setOutputStream(copyAjp13Req.ajp13out);
    }

    @Override
    public int getRemotePort() {
        // A port of zero or less, also the value when no AJP_REMOTE_PORT attribute set it, is
        // reported as -1.
        if (remotePort <= 0) {
            return -1;
        } else {
            return remotePort;
        }
    }

    @Override
    public String getRemoteHost() {
        // Answers through getRemoteHostOfWebServerClient rather than returning the remoteHost
        // field read in parse.
        return getRemoteHostOfWebServerClient();
    }

    @Override
    protected boolean needToCloseConnection() {
        // The connection is to be closed when getRemainedLength reports more than zero.
        return getRemainedLength() > 0;
    }

    @Override
    public Object getAttribute(String name) {

        // The first lookup of any SSL attribute name moves the staged SSL values and the converted
        // certificate chain into attributes; lookups of other names never trigger this.
        if (!isSSLAttributeProcessed && SSLSupport.isSSLAttribute(name)) {
            attributes.putAll(sslAttributes);

            if (!certificates.isNull()) {
                ByteChunk certData = certificates.getByteChunk();
                X509Certificate jsseCerts[] = makeX509CertificateFromByteArray(certData.getBytes(),
                        certData.getStart(), certData.getLength());
                attributes.put("javax.servlet.request.X509Certificate", jsseCerts);
            }

            isSSLAttributeProcessed = true;
        }

        return super.getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {

        // On a secure request, the SSL setup is forced here so that the SSL attribute names appear
        // in the enumeration.
        if (!isSSLAttributeProcessed && isSecure()) {
            // Request some SSL attribute to force it's setup
            getAttribute("javax.servlet.request.X509Certificate");
        }

        return super.getAttributeNames();
    }

    @Override
    protected int getInnerServerPort() {
        return webServerPort;
    }

    @Override
    public boolean supportNonblockingIO() {
        return false;
    }
}
