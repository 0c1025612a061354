/*
 * Turns WJP messages read from a web server connection into servlet requests. The socket input is
 * wrapped in a WJP stream when the configured WJP version is above 1, and in a plain servlet
 * stream otherwise. readRequest reads fixed-size headers and answers pings in place. It returns at
 * once with the message type for system messages; for HTTP messages it passes the stream and this
 * request to the header's readHttpRequest. The declared content length is checked against the
 * configured maximum post size and then becomes the stream's read limit. SSL attributes and client
 * certificate text are held aside and merged into the attribute map only when an SSL attribute is
 * first asked for.
 */
package jeus.servlet.engine;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import jeus.annotation.Published;
import jeus.servlet.connection.SSLSupport;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.engine.io.ExtendedBufferedInputStream;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WJPInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.NotAllowedRequestException;
import jeus.servlet.webtob.WebtoBConnection;
import jeus.util.StringUtil;
import jeus.util.message.JeusMessageBundles;
import jeus.util.trace.GID;

/**
 * Descendant class of HttpServletRequestImpl supporting WJP and WebtoB.
 */
public class WebtoBServletRequest extends HttpServletRequestImpl {
    private final WebtoBConnectionManager connectionManager;
    private final WebtoBThreadPoolManager threadPoolManager;
    private final int wjpVersion;
    /**
     * Header of the last message read; it is null until readRequest has run, so the WJP accessors
     * below require a prior read.
     */
    private WJPHeader wjpHeader;
    private WebtoBConnection webtobConnection;
    private WebtoBSocketInfo webtobSocketInfo;
	/**
	 * Set only through setWebServerPort and reported by getInnerServerPort.
	 */
	private int webServerPort;
    /**
     * Limits the SSL merge in getAttribute to once per request object.
     */
    private boolean isSSLAttributeProcessed;
    /**
     * Certificate chain as text; it is parsed into X509Certificate objects on the first SSL
     * attribute lookup.
     */
    private String clientCertificates;
    /**
     * Held apart from the regular attributes until an SSL attribute is first requested.
     */
    private final Map<String, Object> sslAttributes = new HashMap<>();

    /**
     * The WJP version is read once from the pool's connection descriptor, which must be a
     * WebtoBConnectionDescriptor, and fixes the header and stream types for this request's
     * lifetime.
     */
    WebtoBServletRequest(ThreadPoolManager tpoolManager, WebtoBConnectionManager connectionManager,
                         RequestHeader requestHeader) {
        super(tpoolManager, requestHeader);
        this.threadPoolManager = (WebtoBThreadPoolManager)tpoolManager;
        WebtoBConnectionDescriptor connectionDescriptor =
                (WebtoBConnectionDescriptor)threadPoolManager.getConnectionDescriptor();
        this.wjpVersion = connectionDescriptor.getWjpVersion();
        this.connectionManager = connectionManager;
    }

    /**
     * Each call wraps the socket input in a new buffered stream, so nothing buffered by an earlier
     * wrapper is carried over; copySocket is the path that keeps the existing stream.
     */
    public void setSocket(Socket s) throws IOException {
        this.socket = s;

        BufferedInputStream bufInput = new ExtendedBufferedInputStream(s.getInputStream());
        this.makeWJPInputStream(bufInput);
    }

    private void makeWJPInputStream(InputStream bufInput) {
        if (wjpVersion > 1)
            this.servletInputStreamImpl = new WJPInputStream(bufInput, this);
        else
            this.servletInputStreamImpl = new ServletInputStreamImpl(bufInput, this);
    }

    /**
     * Reuses the socket and input stream of a previous request.
     * @param    srcReq : the previous request
     */
    public void copySocket(HttpServletRequestImpl srcReq) {
        // Reusing the underlying InputStream keeps any bytes already buffered from the connection;
        // only the servlet-level wrapper is rebuilt for this request.
        this.socket = srcReq.socket;

        InputStream in = srcReq.servletInputStreamImpl.getInputStream();
        this.makeWJPInputStream(in);
    }

    /**
     * Non-positive ports, including an unset 0, are reported as -1.
     */
    public int getRemotePort() {
        if (remotePort <= 0) {
            return -1;
        }
        return remotePort;
    }

    public String getRemoteHost() {
        return getRemoteHostOfWebServerClient();
    }

    /**
     * Returns the WJP message type. A non-negative connectionTimeout bounds the wait for the next
     * header (0 means no limit, as in Socket.setSoTimeout). A positive postdataTimeout replaces it
     * once the HTTP headers are read, so body reads use that value instead.
     */
    public int readRequest(int connectionTimeout, int postdataTimeout)
			throws IOException, NotAllowedRequestException, RequestBodyTooLargeException {
        if (connectionTimeout >= 0) {
            this.socket.setSoTimeout(connectionTimeout);
        }
        ServletInputStreamImpl in = this.servletInputStreamImpl;

        WJPHeader wjpHeader = null;
        if (wjpVersion == 1) {
            wjpHeader = new WJPV1Header();
        } else {
            wjpHeader = new WJPV2Header();
        }

        // Sized to exactly one header of the configured WJP version and reused across ping rounds.
        byte[] buffer = new byte[wjpHeader.getHeaderSize()];
        int headerSize = 0;
        int requestType;
        while (true) {
            // A short read is never parsed: a negative count and a partial count are logged with
            // different messages, and both raise IOException.
            headerSize = in.readFully(buffer);

            if (headerSize < buffer.length) {
                if (headerSize < 0) {
                    if(logger.isLoggable(JeusMessage_WebContainer2._3362_LEVEL)) {
                    	logger.log(JeusMessage_WebContainer2._3362_LEVEL, JeusMessage_WebContainer2._3362);
                    }
                    throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3362));
                } else {
                    if(logger.isLoggable(JeusMessage_WebContainer2._3360_LEVEL)) {
                    	logger.log(JeusMessage_WebContainer2._3360_LEVEL, JeusMessage_WebContainer2._3360, Integer.valueOf(headerSize));
                    }
                    throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3360,
                            new Object[]{Integer.valueOf(headerSize)}));
                }
            }

            // The connector decides whether the body length field may be read as a long value.
            wjpHeader.parseHeader(buffer, threadPoolManager.getConnector().isSupportLongTypeLengthBody());
            boolean hasShutdownReason = false;

            // With GID tracing on, every header read, pings included, starts a new GID on this
            // thread.
            if (GID.useGID) {
                GID gid = new GID();
                GID.setCurrentGID(gid);
            	GID.increaseSeqNumber();
            }

            requestType = wjpHeader.getMessageType();

            // A ping is answered by rewriting the same buffer as a pong and sending it back, and
            // the loop then reads the next header, so callers never receive pings.
            if (wjpHeader.isPing()) {
                wjpHeader.makePongMessage(buffer, false);
                OutputStream os = this.socket.getOutputStream();
                os.write(buffer);
                os.flush();

                if(logger.isLoggable(JeusMessage_WebContainer2._3265_LEVEL)) {
                	logger.log(JeusMessage_WebContainer2._3265_LEVEL, JeusMessage_WebContainer2._3265, Thread.currentThread().getName());
                }
            } else {
                break;
            }
        }

        // Stored before the system-message return, so checkIfRequestTypeNeedsToStop can inspect
        // it.
        this.wjpHeader = wjpHeader;

        if (wjpHeader.isSystemMessage()) {
            // A shutdown reason of 1 is recorded on the connection, which setWebtoBConnection must
            // already have supplied.
            if (wjpHeader != null && wjpHeader.getShutdownReason() == 1) {
                webtobConnection.setShutdownReason();
            }
            return requestType;
        }

        wjpHeader.readHttpRequest(in, this);

        // After readHttpRequest, read all http request info

        long contentLength = wjpHeader.getContentLength();
        long maxPostSize = tpoolManager.getConnectionDescriptor().getMaxPostSize();

        // The limit applies only when both values are positive. Example: with a max post size of
        // 1048576, a declared length of 2000000 is refused before any body byte is read, while
        // 500000 passes, as does any length when the max is 0.
        if (contentLength > 0 && maxPostSize > 0 && contentLength > maxPostSize) {
            if(logger.isLoggable(JeusMessage_WebContainer2._3809_LEVEL)) {
            	logger.log(JeusMessage_WebContainer2._3809_LEVEL, JeusMessage_WebContainer2._3809, contentLength, maxPostSize);
            }
            throw new RequestBodyTooLargeException("");
        }

        setContentLengthLong(contentLength);
        // The limit stops servlet reads at the declared body length, so they cannot run into the
        // next WJP header.
        in.setLimit(contentLength);

        this.processCommonRequest(requestHeader.getOriginalRequestURIBytes());

        if (logger.isLoggable(JeusMessage_WebContainer2._3264_LEVEL)) {
            StringBuilder sb = new StringBuilder();
            sb.append("\tmethod       : ").append(requestHeader.getMethodBytes()).append(StringUtil.lineSeparator);
            sb.append("\tprotocol     : ").append(requestHeader.getProtocolBytes()).append(StringUtil.lineSeparator);
            sb.append("\tcontext-path : ").append(this.requestURI.contextPath()).
                    append(StringUtil.lineSeparator);
            sb.append("\trequest-uri  : ").append(requestHeader.getOriginalRequestURIBytes()).
                    append(StringUtil.lineSeparator);
            sb.append("\tquery-string : ").append(requestHeader.getQueryStringBytes()).
                    append(StringUtil.lineSeparator);
            sb.append("\tcontent-len  : ").append(getContentLengthLong()).
                    append(StringUtil.lineSeparator);
            sb.append(requestHeader.getHeadersAsStringBuilder());
            logger.log(JeusMessage_WebContainer2._3264_LEVEL, JeusMessage_WebContainer2._3264, this, sb.toString());
        }

        // From here on, body reads wait up to postdataTimeout instead of the header timeout set
        // above.
        if (postdataTimeout > 0) {
            this.socket.setSoTimeout(postdataTimeout);
        }

        return requestType;
    }

    @Published
    public int getWebtobSequenceNumber() {
        return wjpHeader.getRequestSequenceNumber();
    }

    public int getRequestSequenceNumber() {
        return wjpHeader.getRequestSequenceNumber();
    }

    @Published
    public int getWebtobClientId() {
        return wjpHeader.getClientId();
    }

    public int getWebtobSvciFlags() {
        return wjpHeader.getSvciFlags();
    }
    
    public int getWebtobEtc() {
        return wjpHeader.getEtcFlag();
    }
    
    public int getWebtobSvciCd() {
        return wjpHeader.getSvciCd();
    }

    public WJPHeader getWjpHeader() {
        return wjpHeader;
    }

    public void setWebtoBConnection(WebtoBConnection webtobConnection) {
        this.webtobConnection = webtobConnection;
    }

    @Published
    public int getWJPConnectionId() {
        // Requires setWebtoBConnection to have been called first.
        return webtobConnection.getConnectionId();
    }

    protected void returnConnection() {
        this.threadPoolManager.createThread();

        this.connectionManager.returnConnection(webtobConnection);

        if (this.asyncLogger.isLoggable(JeusMessage_WebContainer2._3176_LEVEL)) {
            this.asyncLogger.log(JeusMessage_WebContainer2._3176_LEVEL, JeusMessage_WebContainer2._3176, Thread.currentThread().getName(),
                    webtobConnection);
        }
    }

    /**
     * After closing, the connection's own request is resubmitted to the manager so that a
     * replacement is requested; the closed object is still named in the log.
     */
    protected void closeConnection() {
        this.webtobConnection.close();
        this.connectionManager.requestConnection(webtobConnection.getConnectionRequest());

        if (this.asyncLogger.isLoggable(JeusMessage_WebContainer2._3175_LEVEL)) {
            this.asyncLogger.log(JeusMessage_WebContainer2._3175_LEVEL, JeusMessage_WebContainer2._3175, Thread.currentThread().getName(),
                    webtobConnection);
        }
    }

    public WebtoBThreadPoolManager getThreadPoolManager() {
        return threadPoolManager;
    }

    /**
     * Uses the same version test as isBiggerThanWJPv1 and the stream choice in makeWJPInputStream.
     */
    public boolean supportMessageStyleBody() {
        return wjpVersion > 1;
    }
    
    /**
     * The first lookup of any SSL attribute copies the held SSL attributes into the attribute map
     * and parses any certificate text into an X509Certificate array under
     * javax.servlet.request.X509Certificate; later lookups go straight to the superclass.
     */
    public Object getAttribute(String name) {
        if (!isSSLAttributeProcessed && SSLSupport.isSSLAttribute(name)) {
            super.attributes.putAll(sslAttributes);
            
            if (clientCertificates != null) {
                // String.getBytes uses the platform default charset.
                byte[] certChain = this.clientCertificates.getBytes();
                X509Certificate[] jsseCerts = makeX509CertificateFromByteArray(certChain, 0, certChain.length);
                     
                this.attributes.put("javax.servlet.request.X509Certificate", jsseCerts);
            }
            isSSLAttributeProcessed = true;
        }
        return super.getAttribute(name);
    }

    /**
     * On a secure request, listing the names first forces the SSL merge, so SSL attributes are
     * listed even if none was looked up by name.
     */
    public Enumeration<String> getAttributeNames() {
        if (!isSSLAttributeProcessed && isSecure()) {
            getAttribute("javax.servlet.request.X509Certificate");
        }
        return super.getAttributeNames();
    }

    protected int getInnerServerPort() {
		return webServerPort;
	}

	public boolean supportNonblockingIO() {
        return false;
    }
    
    /**
     * This limit and the two below fall back to 0 when the request has no pool manager.
     */
    int getMaxQueryStringSize() {
        if (tpoolManager != null) {
            return tpoolManager.getConnectionDescriptor().getMaxQueryStringSize();
        }    
        return 0;
    }
    
    int getMaxHeaderSize() {
        if (tpoolManager != null) {
            return tpoolManager.getConnectionDescriptor().getMaxHeaderSize();
        }    
        return 0;
    }
    
    int getMaxHeaderCount() {
        if (tpoolManager != null) {
            return tpoolManager.getConnectionDescriptor().getMaxHeaderCount();
        }    
        return 0;
    }

    void setServerName(String serverName) {
        this.serverName = serverName;
    }

    void setOriginalRequestURI(String requestURI) {
        // The URI and query string are written into the request header's byte holders, which
        // readRequest later passes to processCommonRequest and the debug log.
        this.requestHeader.getOriginalRequestURIBytes().setString(requestURI);
    }

    void setQueryString(String queryString) {
        this.requestHeader.getQueryStringBytes().setString(queryString);
    }

    void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    void setWebServerPort(int localPort) {
        this.webServerPort = localPort;
    }

    void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Returns the live map, so entries added by a caller are what getAttribute later merges.
     */
    Map<String, Object> getSSLAttributes() {
        return sslAttributes;
    }

    void setClientCertificates(String clientCertBlock) {
        this.clientCertificates = clientCertBlock;
    }

    void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }

    public boolean isBiggerThanWJPv1() {
        return wjpVersion > 1;
    }
}
