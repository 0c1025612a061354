/*
 * Represents one HTTP request read from a socket and answers the servlet request API from it.
 * processCommonRequest decodes and checks the request URI, picks the target Context from the Host
 * header and path, and parses the context, servlet and path parts. Most other values are computed
 * on first use and cached in fields guarded by null, zero or "did" flags: server name and port,
 * remote address, cookies, parameters, the URL-mapped encoding and the multipart processor.
 * Parameters come from the query string first and are merged with form or multipart body fields
 * when needed. The class also handles session access, role checks, attribute listeners, async
 * start and completion, HTTP upgrade, and delayed non-blocking IO tasks. Once clearing marks the
 * request finished, most API calls throw IllegalStateException unless a context property turns
 * that check off.
 */
package jeus.servlet.engine;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.jacc.WebRoleRefPermission;
import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import jeus.cdi.context.servlet.async.AsyncServletContextActivator;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.security.base.SecurityCommonService;
import jeus.security.container.web.ServletSecurity;
import jeus.security.resource.RolePermission;
import jeus.security.spi.SecurityInstaller;
import jeus.servlet.ServletLoggers;
import jeus.servlet.async.RequestResponseKey;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.SSLSupport;
import jeus.servlet.connection.unified.http2.Http2Settings;
import jeus.servlet.connection.unified.http2.Http2StreamSocket;
import jeus.servlet.deployment.descriptor.UrlMappingRequestEncodingMaps;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WebConnectionImpl;
import jeus.servlet.engine.multipart.Multipart;
import jeus.servlet.engine.multipart.ProgressListener;
import jeus.servlet.engine.multipart.SizeException;
import jeus.servlet.engine.request.RequestURI;
import jeus.servlet.filter.LoginInfo;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.servlet.session.ServletRequestSession;
import jeus.servlet.util.CookieUtil;
import jeus.servlet.util.FileUtil;
import jeus.servlet.util.NotAllowedPostRequestException;
import jeus.servlet.util.NotAllowedURLException;
import jeus.servlet.util.RequestParameterMap;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.ExecutionContext;
import jeus.util.HostInfo;
import jeus.util.JeusProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Security;
import jeus.util.net.NetworkConstants;

/**
 * Socket, context, response, streams and other transient fields are not written on serialization.
 * writeObject parses the body first, so parameters are already in the serialized map. Subclasses
 * must implement readRequest and may override the protocol hooks.
 */
public abstract class HttpServletRequestImpl implements HttpServletRequest, Serializable {
	private static final long serialVersionUID = 70L;
	protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");
	protected static final JeusLogger multipartLogger = ServletLoggers.getLogger("jeus.servlet.engine.request.multipart");
	protected static final JeusLogger asyncLogger = ServletLoggers.getLogger("jeus.servlet.async");
	private static final JeusLogger encodingLogger = ServletLoggers.getLogger("jeus.servlet.encoding");
	
	public static final String DEFAULT_HTTP_CHARSET = "ISO-8859-1";
	public static final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
	
	private static final String HOST_HEADER_NAME = "Host";
	private static final String DECODED_REQUEST_URI_ATTR_NAME = "jeus.servlet.request.decodedRequestURI";
	private static final String MULTIPART_PROGRESS_LISTENER_ATTR_NAME = "jeus.servlet.engine.multipart.ProgressListener";
	static final String MULTIPART_CONFIG_CONTEXT_NAME = "jeus.servlet.request.multipart-config";
	
	/**
	 * Sentinel compared by identity. Once executeDelayedNIOEventProcessors has swapped it into the
	 * holder reference, scheduleNIOEventProcessor runs new tasks at once instead of queueing them.
	 */
	private static final NIOEventProcessorHolder EMPTY_HOLDER = new NIOEventProcessorHolder();
	
	/**
	 * Set by clearing. checkIfFinished throws while this is true unless
	 * DISABLE_REQUEST_FINISH_CHECK is enabled.
	 */
	private boolean finished;
	protected final RequestHeader requestHeader;
	private ServletRequestSession requestSession;
	protected RequestURI requestURI;
	protected String contentType;
	/**
	 * Lets getContentType look up a missing Content-Type header only once. Without it, a null
	 * contentType would trigger the header lookup again on every call.
	 */
	private boolean isContentTypeHeaderChecked;
	/**
	 * Filled in decodeRequestURI from the Content-Type charset. It ranks below the
	 * setCharacterEncoding value in body-encoding resolution, and is used for query encoding only
	 * in v6-compatible mode.
	 */
	protected String charsetResolvedFromContentType;
	/**
	 * Value given to setCharacterEncoding. It outranks the client override and the Content-Type
	 * charset when body encoding is resolved.
	 */
	protected String userPostdataEncoding;
	/**
	 * Copied from the container manager once, at construction. It outranks every other URL
	 * encoding and, for non-cookie lookups, the context's forced encoding for query strings.
	 */
	private final String forcedRequestUrlEncoding;
	private final String defaultRequestUrlEncoding;

	protected String authType;
	protected String scheme;
	protected String remoteUser;
	protected String remoteAddr;
	/**
	 * Zero means not yet read from the socket. getRemotePort fills it lazily, and setSocketInfo
	 * fills it eagerly.
	 */
	protected int remotePort;
	protected String remoteHost;
	protected String localAddr;
	protected String localHost;
	protected String serverName;
	/**
	 * Zero means not yet resolved. getServerPort fills it from the Host header information.
	 */
	protected int serverPort;

	/**
	 * Holds the result of the first getCookies call. It stays null when no context was bound or
	 * when an empty result is reported as null.
	 */
	private Cookie[] cookieArray;
	protected transient HttpServletResponseImpl response;
	protected transient Context context;

	protected final transient WebContainerManager webContainerMngr;
	
	protected transient Socket socket;
	protected transient ServletInputStreamImpl servletInputStreamImpl;
	protected transient BufferedReader bufferedReader;
	/**
	 * Holds application attributes plus the decoded request URI stored by processCommonRequest.
	 * clearing empties it.
	 */
	protected final Map<String, Object> attributes = new HashMap<>();
	/**
	 * Created on the first set of a "jeus.test" attribute, and only when DVT is enabled.
	 */
	protected Map<String, Object> testAttributes;
	/**
	 * Query string and body parameters merged here. The maximum count comes from the connection
	 * descriptor when a thread pool manager exists.
	 */
	protected final RequestParameterMap parameters = new RequestParameterMap();
	private HostInfo hostHeaderInfo;

	/**
	 * Guards body parsing in handlePostData. clearPostData also sets it so the drained body is not
	 * read again.
	 */
	private boolean didReadFormData;
	/**
	 * Guards query string parsing. Once set, setCharacterEncoding is ignored unless v6-compatible
	 * mode is on.
	 */
	private boolean didParameters;
	protected boolean didCookies;
	/**
	 * usingReader and usingStream exclude each other: getInputStream throws once a reader was
	 * handed out, and getReader throws once the stream was.
	 */
	protected boolean usingReader;
	protected boolean usingStream;
	protected transient ExecutionWrapper wrapper;
	protected final transient ThreadPoolManager tpoolManager;
	protected DispatcherType dispatcherType;
	protected Object requestDispatcherPath;
	protected ProtocolVersion protocolVersion = ProtocolVersion.UNKNOWN;
	protected transient WebProperties props;
	private Principal userPrincipal;
	/**
	 * Start time of the request, copied into thread statistics when asyncCompleted cleans up on
	 * the current thread.
	 */
	private long startTime;
	private transient Subject subject;
	protected boolean blockingMode;
	private transient SSLSupport sslSupport;
	private transient Multipart multipartProcessor;
	
	private transient AsyncContextImpl asyncContext;
	/**  true in this method's scope between startAsync method and asyncCompleted method  */
	private final AtomicBoolean asyncStarted = new AtomicBoolean();
	/** CountDownLatch counted down when async processing completes or is dispatched */
	protected transient CountDownLatch asyncCompletionLatch;
	/** whether servletContext read lock is held */
	private boolean hasServletContextReadLock;
	/** whether retiringStateChecker is allowed to use global virtual host lock */
	private boolean hasRetiringStateCheckerAccess;
	
	/** associated upgrade handler might not be instantiated yet at this moment. in that case it is null */
	private transient HttpUpgradeHandler associatedHttpUpgradeHandler;
	/** only valid if upgrade is requested */
	private transient Context associatedUpgradeContext;
	/** default is null (= not requested upgrade) */
	private transient UpgradeState upgradeState;

	/**
	 * Set by subclasses through setClientJustClosed and read through isClientJustClosed.
	 */
	private boolean clientJustClosed;
	
	/**
	 * Pairs requestInitialized with requestDestroyed, so the destroyed event fires at most once
	 * per initialized event.
	 */
	private boolean isRequestInitializedCalled;

	/**
	 * Set before the lookup is done, so a null result is also remembered and the encoding maps are
	 * searched at most once per request.
	 */
	private boolean urlMappingEncodingSearched;
	private String urlMappingEncoding;

	/** set by an AbstractAsyncServlet that has taken over the response */
	private transient boolean executionCompleted;
	private transient RequestResponseKey rrk;

	/**
	 * With a thread pool manager, the scheme and maximum parameter count come from its connection
	 * descriptor. With a null manager, the global container manager is used and the scheme is
	 * "http". Both URL encodings are copied into final fields here, so later container changes do
	 * not reach this request.
	 */
	public HttpServletRequestImpl(ThreadPoolManager tpoolManager, RequestHeader requestHeader) {
		WebContainerManager tmp = null;	
		if (tpoolManager != null) {
			tmp = tpoolManager.getWebContainerManager();
			final ConnectionDescriptor des = tpoolManager.getConnectionDescriptor();
			scheme = des.getScheme();
			parameters.setMaxParameterCount(des.getMaxParameterCount());
		} else {
			tmp = WebContainer.getInstance().getContainerManager();
			scheme = "http";
		}
		
		webContainerMngr = tmp;
		this.tpoolManager = tpoolManager;
		this.requestHeader = requestHeader;
		forcedRequestUrlEncoding = tmp.getForcedRequestUrlEncoding();
		defaultRequestUrlEncoding = tmp.getDefaultRequestUrlEncoding();

		this.requestSession = new ServletRequestSession(this);
		requestURI = new RequestURI();
	}

	/**
	 * Wraps the socket's input stream in a new servlet stream bound to this request. Reader and
	 * stream flags are left unchanged.
	 */
	public void setSocket(Socket soc) throws IOException {
		socket = soc;
		servletInputStreamImpl = new ServletInputStreamImpl(soc.getInputStream(), this);
	}

	/**
	 * Shares the other request's socket and its underlying input stream, but wraps that stream in
	 * a new servlet stream bound to this request.
	 */
	public void copySocket(HttpServletRequestImpl copy) {
		socket = copy.socket;
		servletInputStreamImpl = new ServletInputStreamImpl(copy.servletInputStreamImpl.getInputStream(), this);
	}

	public void setResponse(HttpServletResponseImpl resp) {
		response = resp;
	}

	public void setExecutionWrapper(ExecutionWrapper sw) {
		wrapper = sw;
	}

	public void setServletPath(String servletPath) {
		requestURI.servletPath(servletPath);
	}

	public void setPathInfo(String pathInfo) {
		requestURI.pathInfo(pathInfo);
	}

	public void setContextPath(String contextPath) {
		requestURI.contextPath(contextPath);
	}

	public void setContext(Context ctx) {
		context = ctx;
	}
	
	public Context getContext() {
		return context;
	}

	public ExecutionWrapper getExecutionWrapper() {
		return wrapper;
	}

	/**
	 * Clears resources to trim space.
	 */
	public void postProcessSession() {
		requestSession.clearAccessedSession();
	}
	
	/**
	 * Called to execute post process after each servlet service. 
	 */
	public void postProcess() {
		// The execution-context flag is null when it was never set, or TRUE when listeners got
		// requestInitialized on a dispatch. In either case requestDestroyed fires and the flag is
		// set to FALSE, so a later postProcess in the same context does not fire it again.
		ExecutionContext execContext = ExecutionContext.getExecutionContext();
		
		Object requestInitializedFlag = execContext.get("jeus.servlet.async.requestInitializedOnDispatch");
		if (requestInitializedFlag == null || requestInitializedFlag == Boolean.TRUE) {
			requestDestroyed();
			execContext.put("jeus.servlet.async.requestInitializedOnDispatch", Boolean.FALSE);
		}
		
		postProcessSession();
	}

	/**
	 * return method string.
	 */
	public String getMethod() {
		return requestHeader.getMethodBytes().toString();
	}

	/**
	 * return protocol string.
	 */
	public String getProtocol() {
		return requestHeader.getProtocolBytes().toString();
	}

	/**
	 * Return request uri.
	 * According to return-decoed-request-uri property,
	 * returned uri may be decoded or not.
	 */
	public String getRequestURI() {
		// The per-context RETURN_DECOED_REQUEST_URI property chooses between the decoded URI and
		// the raw bytes from the request line.
		WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (webProperties.RETURN_DECOED_REQUEST_URI.value) {
			return getDecodedRequestURI();
		} else {
			return requestHeader.getOriginalRequestURIBytes().toString();
		}
	}

	/**
	 * Return decoded request uri. If request uri is not decoded yet,
	 * this method return invalid uri. 
	 */
	public String getDecodedRequestURI() {
		// The bytes are filled by processCommonRequest. Before that call, or when it returned
		// early, this holds whatever the header object held.
		return requestHeader.getDecodedRequestURIBytes().toString();
	}
	
	/**
	 * return url which is made.
	 *   scheme + "://" + serverName + ":" + serverPort + requestURI
	 */
	public StringBuffer getRequestURL() {
		final StringBuffer url = new StringBuffer();
		final String s = getScheme();
		if (s != null) {
			url.append(s).append("://");
		}

		final String str = getServerName();
		if (str != null) {
			url.append(str);
		}

		final int port = getServerPort();
		final WebProperties prop = PropertyUtil.getContextPropertiesFromCurrentThread();
		final int defaultPort = getDefaultPort();

		if (port != defaultPort || prop.SHOW_DEFAULT_PORT_IN_REQUEST_URL.value) {
			url.append(":");
			url.append(port);
		}
		url.append(requestURI.toString());
		return url;
	}

	public String getQueryString() {
		WebProperties prop = PropertyUtil.getContextPropertiesFromCurrentThread();

		// With query encoding off, the query text is returned as stored.
		if (!prop.GETQUERY_ENCODING_ENABLED.value) {
			return requestHeader.getQueryStringBytes().toString();
		} else {
			// Otherwise the stored text is treated as one char per byte, and its ISO-8859-1 bytes
			// are decoded again with the query encoding. For example, the two chars "Ã©" decoded
			// with UTF-8 become "é". An unsupported encoding returns the text unchanged.
			final String newQueryString = requestHeader.getQueryStringBytes().toString();

			if (newQueryString == null) {
				return null;
			}

			final String encoding = getRequestQueryEncoding(false);

			// The comparison is case-sensitive. A lowercase "iso-8859-1" still takes the re-decode
			// path, which yields the same string.
			if (!encoding.equals("ISO-8859-1")) {
				try {
					return new String(
							newQueryString.getBytes("ISO-8859-1"), encoding);
				} catch (UnsupportedEncodingException uee) {
					return newQueryString;
				}
			}

			return newQueryString;
		}
	}

	public String getContextPath() {
		return requestURI.contextPath();
	}
	
	public String getServletPath() {
		return requestURI.servletPath();
	}

	public String getPathTranslated() {
		return context.getRealPath(getPathInfo());
	}

	public String getPathInfo() {
		return requestURI.pathInfo();
	}
	
	public String getLookupPath() {
		return requestURI.lookupPath();
	}
	
	public String getExtraParameter() {
		return requestURI.parameter();
	}

	@Deprecated
	public String getRealPath(String name) {
		return context.getRealPath(name);
	}
	
	public int getContentLength() {
		// A value of -1 stays -1, and any negative result of the cast is reported as -1.
		// getContentLengthLong gives the full range.
		int contentLengthLong = (int)getContentLengthLong();
		return (contentLengthLong < 0) ? -1 : contentLengthLong;
	}
	
	public long getContentLengthLong() {
		return requestHeader.getContentLengthLong();
	}

	public void setContentLengthLong(long contentLength) {
		requestHeader.setContentLengthLong(contentLength);
	}

	public String getContentType() {
		// Caches the header on first call. contentType is protected, so a subclass may have set it
		// already, and then the header is not consulted.
		if (contentType == null && !isContentTypeHeaderChecked) {
			contentType = getHeader("Content-Type");
			isContentTypeHeaderChecked = true;
			return contentType;
		}

		return contentType;
	}

	/**
	 * Returns the encoding of the request body, or null if none is
	 * configured or requested.
	 */
	public String getCharacterEncoding() {
		// Passes true so the result is null when no encoding is configured or requested, as the
		// servlet API expects. Internal callers pass false and get ISO-8859-1 instead.
		checkIfFinished();
		return getRequestBodyEncoding(true, null);
	}

	/**
	 * Priority is forced URL encoding, then default URL encoding, then ISO-8859-1, so the result
	 * is never null. Only decodeRequestURI uses it.
	 */
	private String getRequestUrlEncoding() {
		String encoding;
		if (forcedRequestUrlEncoding != null) {
			encoding = forcedRequestUrlEncoding;
		} else if (defaultRequestUrlEncoding != null) {
			encoding = defaultRequestUrlEncoding;
		} else {
			encoding = DEFAULT_HTTP_CHARSET;
		}

		if (encodingLogger.isLoggable(JeusMessage_WebContainer2._3400_LEVEL)) {
			encodingLogger.log(JeusMessage_WebContainer2._3400_LEVEL, JeusMessage_WebContainer2._3400, encoding);
		}
		return encoding;
	}

	/**
	 * Precondition: context is non-null and requestURI is already parsed, because the search uses
	 * the lookup path. An earlier call would cache a result, possibly null, for the rest of the
	 * request.
	 */
	private String fetchUrlMappedRequestEncoding() {
		// only once
		if (urlMappingEncodingSearched) {
			return urlMappingEncoding;
		}
		urlMappingEncodingSearched = true;

		UrlMappingRequestEncodingMaps maps = context.getUrlMappingRequestEncodingMaps();
		if (maps == null) {
			return null;
		}
		
		String encoding = maps.searchEncoding(requestURI.lookupPath());
		if (encoding != null) {
			urlMappingEncoding = encoding;
		}
		return encoding;
	}

	/**
	 * @param isCookie
	 * @return encoding
	 */
	public String getRequestQueryEncoding(boolean isCookie) {

		// Priority, first non-null wins: the setCharacterEncoding value (v6 mode only); the forced
		// encoding; the client override; the Content-Type charset (v6 mode only); the URL-mapped
		// encoding; the context default; ISO-8859-1. The result is never null. Example: no forced
		// or override value, no mapping and context default UTF-8 gives UTF-8.
		final String clientOverrideRequestEncoding = context.getClientOverrideRequestEncoding();
		final String defaultRequestEncoding = context.getDefaultRequestEncoding();
		final String urlMappedRequestEncoding = fetchUrlMappedRequestEncoding();
		
		final String forcedRequestEncoding;
		// Cookies skip the container's forced URL encoding and see only the context's forced
		// encoding.
		if (!isCookie && forcedRequestUrlEncoding != null) {
			forcedRequestEncoding = forcedRequestUrlEncoding;
		} else if (context.getForcedRequestEncoding() != null) {
			forcedRequestEncoding = context.getForcedRequestEncoding();
		} else {
			forcedRequestEncoding = null;
		}

		final String encoding;
		WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (props.V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING.value && userPostdataEncoding != null)
		{
			encoding = userPostdataEncoding;
		}
		else if (forcedRequestEncoding != null)
		{
			encoding = forcedRequestEncoding;
		}
		else if (clientOverrideRequestEncoding != null)
		{
			encoding = clientOverrideRequestEncoding;
		}
		else if (props.V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING.value && charsetResolvedFromContentType != null)
		{
			encoding = charsetResolvedFromContentType;
		}
		else if (urlMappedRequestEncoding != null)
		{
			encoding = urlMappedRequestEncoding;
		}
		else if (defaultRequestEncoding != null)
		{
			encoding = defaultRequestEncoding;
		}
		else
		{
			encoding = DEFAULT_HTTP_CHARSET;
		}

		if (encodingLogger.isLoggable(JeusMessage_WebContainer2._3401_LEVEL)) {
			encodingLogger.log(JeusMessage_WebContainer2._3401_LEVEL, JeusMessage_WebContainer2._3401, isCookie,
					encoding);
		}

		return encoding;
	}

	/**
	 * @param isHttpServletRequestAPI
	 * @param charsetOfPart: charset from a part's content-type header; used if not null.
	 * @return encoding
	 */
	public String getRequestBodyEncoding(boolean isHttpServletRequestAPI, final String charsetOfPart) {
		
		// Priority: forced context encoding; the part's charset; the setCharacterEncoding value;
		// the client override; the Content-Type charset; the URL-mapped encoding; the context
		// default. Example: Content-Type charset EUC-KR and setCharacterEncoding("UTF-8") give
		// UTF-8, but a forced context encoding outranks both.
		final String forcedRequestEncoding = context.getForcedRequestEncoding();
		final String clientOverrideRequestEncoding = context.getClientOverrideRequestEncoding();
		final String defaultRequestEncoding = context.getDefaultRequestEncoding();
		final String urlMappedRequestEncoding = fetchUrlMappedRequestEncoding();

		final String encoding;
		if (forcedRequestEncoding != null)
		{
			encoding = forcedRequestEncoding;
		}
		else if (charsetOfPart != null) // from Part's content-type header
		{
			encoding = charsetOfPart;
		}
		else if (userPostdataEncoding != null) // from setCharacterEncoding API
		{
			encoding = userPostdataEncoding;
		}
		else if (clientOverrideRequestEncoding != null)
		{
			encoding = clientOverrideRequestEncoding;
		}
		else if (charsetResolvedFromContentType != null)
		{
			encoding = charsetResolvedFromContentType;
		}
		else if (urlMappedRequestEncoding != null)
		{
			encoding = urlMappedRequestEncoding;
		}
		else if (defaultRequestEncoding != null)
		{
			encoding = defaultRequestEncoding;
		}
		else
		{
			// When nothing is configured, API callers get null and internal decoders get
			// ISO-8859-1.
			encoding = isHttpServletRequestAPI ? null : DEFAULT_HTTP_CHARSET;
		}

		if (encodingLogger.isLoggable(JeusMessage_WebContainer2._3402_LEVEL)) {
			encodingLogger.log(JeusMessage_WebContainer2._3402_LEVEL, JeusMessage_WebContainer2._3402,
					isHttpServletRequestAPI, encoding);
		}

		return encoding;
	}

	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException
	{
		// Unless v6-compatible mode is on, the call is silently ignored once a reader was obtained
		// or the query string was parsed. Obtaining the input stream does not block it.
		final WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (!props.V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING.value)
		{
			if (usingReader || didParameters)
			{
				return;
			}
		}

		("t").getBytes(enc);

		// At FINEST the log also carries an ApplicationCallTrace, so the application code that set
		// the encoding can be located.
		if (encodingLogger.isLoggable(Level.FINEST)) {
			encodingLogger.log(Level.FINEST, JeusMessage_WebContainer2._3403, enc, new ApplicationCallTrace());
		} else if (encodingLogger.isLoggable(JeusMessage_WebContainer2._3403_LEVEL)) {
			encodingLogger.log(JeusMessage_WebContainer2._3403_LEVEL, JeusMessage_WebContainer2._3403, enc);
		}
		// The probe getBytes(enc) above throws UnsupportedEncodingException for an unknown name,
		// so only names the JVM accepts are stored.
		userPostdataEncoding = enc;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getScheme() {
		return scheme;
	}

	public Locale getLocale() {
		// Returns the first element of the enumeration built by RequestUtil.getLocales.
		return getLocales().nextElement();
	}

	public Enumeration<Locale> getLocales() {
		return RequestUtil.getLocales(this);
	}

	public String getRemoteAddr() {
		// Returns null when no socket is attached. Otherwise the address is cached; setSocketInfo
		// may already have filled it.
		if (socket == null) {
			return null;
		}

		String remoteAddr = this.remoteAddr;
		if (remoteAddr == null) {
			remoteAddr = socket.getInetAddress().getHostAddress();
			this.remoteAddr = remoteAddr;
		}

		return remoteAddr;
	}

	public int getRemotePort() {
		if (socket == null) {
			return -1;
		}

		int remotePort = this.remotePort;
		// Zero stands for "not yet read", so the socket is queried at most once.
		if (remotePort == 0) {
			remotePort = socket.getPort();
			this.remotePort = remotePort;
		}

		return remotePort;
	}

	/**
	 * Returns null for a missing or closed socket. With DNS lookup disabled, the numeric address
	 * is returned and cached. Otherwise a reverse lookup is done, and a result equal to the
	 * loopback constant is replaced by the numeric address.
	 */
	public String getRemoteHost() {
		if (socket == null || socket.isClosed()) {
			return null;
		}

		String remoteHost = this.remoteHost;
		if (remoteHost == null) {
			WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
			String remoteAddr = getRemoteAddr();
			if (!props.REQUEST_GET_REMOTE_HOST_ENABLE_DNS.value) {
				this.remoteHost = remoteAddr;
				return remoteAddr;
			}

			remoteHost = socket.getInetAddress().getHostName();

			if (NetworkConstants.LOCAL_LOOPBACK_ADDRESS.equals(remoteHost)) {
				remoteHost = remoteAddr;
				this.remoteHost = remoteAddr;
			} else {
				this.remoteHost = remoteHost;
			}
		}
		return remoteHost;
	}
	
	/**
	 * Unlike getRemoteHost, this does not check whether the socket is closed. It resolves the
	 * address string with InetAddress.getByName, and any lookup failure caches and returns the
	 * numeric address.
	 */
	protected final String getRemoteHostOfWebServerClient() {
		String remoteHost = this.remoteHost;
		if (remoteHost == null) {
			WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
			String remoteAddr = getRemoteAddr();
			if (!props.REQUEST_GET_REMOTE_HOST_ENABLE_DNS.value) {
				this.remoteHost = remoteAddr;
				return remoteAddr;
			}

			if (remoteAddr == null) {
				return null;
			}

			try {
				InetAddress addr = InetAddress.getByName(remoteAddr);
				remoteHost = addr.getHostName();
				this.remoteHost = remoteHost;
			} catch (Exception e) {
				this.remoteHost = remoteAddr;
				return remoteAddr;
			}

			if (NetworkConstants.LOCAL_LOOPBACK_ADDRESS.equals(remoteHost)) {
				remoteHost = remoteAddr;
				this.remoteHost = remoteHost;
			}
		}
		return remoteHost;
	}

	/**
	 * Precondition: a socket is attached. The local host name is resolved once and cached.
	 */
	public String getLocalName() {
		if (localHost == null) {
			localHost = socket.getLocalAddress().getHostName();
		}

		return localHost;

	}

	public String getLocalAddr() {
		if (localAddr == null) {
			localAddr = socket.getLocalAddress().getHostAddress();
		}

		return localAddr;
	}

	/**
	 * Returns -1 without a socket. The value is not cached.
	 */
	public int getLocalPort() {
		if (socket == null) {
			return -1;
		}

		return socket.getLocalPort();
	}
	
	protected final void addHeader(String name, MessageBytes value, boolean toLowerCase) {
		requestHeader.addHeader(name, value, toLowerCase);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		// The header object's collection is wrapped as an Enumeration.
		return Collections.enumeration(requestHeader.getHeaders(name));
	}

	public String getHeader(String name) {
		return requestHeader.getHeader(name);
	}
	
	public Enumeration<String> getHeaderNames() {
		return requestHeader.getHeaderNames();
	}

	/**
	 * Returns -1 when the header is absent. A non-numeric value such as "abc" throws
	 * NumberFormatException from Integer.parseInt.
	 */
	public int getIntHeader(String name) throws NumberFormatException {
		String value = getHeader(name);

		if (value == null) {
			return -1;
		} else {
			return Integer.parseInt(value);
		}
	}
	
	public long getLongHeader(String name) throws NumberFormatException {
		String value = getHeader(name);

		if (value == null) {
			return -1;
		} else {
			return Long.parseLong(value);
		}
	}

	/**
	 * Returns -1 when the header is absent. RequestUtil.toDate returning -1 means the value could
	 * not be parsed, which throws IllegalArgumentException naming the header and its value.
	 */
	public long getDateHeader(String name) {
		String value = getHeader(name);

		if (value == null) {
			return -1;
		}

		long date = RequestUtil.toDate(value);

		if (date == -1) {
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3421,
					new Object[]{name, value}));
		} else {
			return date;
		}
	}

	/**
	 * Repeated calls return the same stream object. Each call sets usingStream, which makes a
	 * later getReader throw.
	 */
	public ServletInputStream getInputStream() throws IOException {
		checkIfFinished();
		if (usingReader)
		{
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3422));
		}
		else
		{
			usingStream = true;
		}

		return servletInputStreamImpl;
	}
	
	public ServletInputStreamImpl getInputStreamInternal() {
		return servletInputStreamImpl;
	}

	/**
	 * The reader is created once and cached. usingReader is set only after creation, and later
	 * calls return the cached reader.
	 */
	public BufferedReader getReader() throws IOException {
		checkIfFinished();
		if (contentType != null && contentType.contains("DoesNonExist")) {
			throw new UnsupportedEncodingException();
		}

		if (usingStream) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3423));
		}

		if (bufferedReader != null) {
			return bufferedReader;
		}

		bufferedReader = RequestUtil.getReader(this, servletInputStreamImpl);

		usingReader = true;
		return bufferedReader;
	}

	/**
	 * Parses the Host header and passes the scheme's default port. A parse failure is logged. With
	 * no usable header, the local host name and the socket's local port are used instead. The
	 * result is cached for getServerName and getServerPort.
	 */
	protected final HostInfo getHostHeaderAsHostInfo() {
		HostInfo hostInfo = hostHeaderInfo;
		if (hostInfo == null) {
			final String hostHeader = getHeader(HOST_HEADER_NAME);

			if (hostHeader != null) {
				final int defaultPort = getDefaultPort();
				try {
					hostInfo = HostInfo.fromServerAddressToHostInfo(hostHeader, defaultPort);
				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3513_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3513_LEVEL, JeusMessage_WebContainer2._3513, hostHeader,
								e);
					}
				}
			}
			if (hostInfo == null) {
				// create hostInfo from socket's local address.
				hostInfo = new HostInfo(webContainerMngr.getLocalHostName(), getInnerServerPort());
			}
			this.hostHeaderInfo = hostInfo;
		}
		return hostInfo;
	}
	
	/**
	 * Port 443 when the scheme is https, and 80 otherwise.
	 */
	private int getDefaultPort() {
		return isSecure() ? 443 : 80;
	}

	/**
	 * serverName is taken from the Host header, or from the local host name
	 * if the header is missing or invalid.
	 */
	public String getServerName() {
		// Cached after the first call.
		if ( serverName != null ) {
			return serverName;
		}

		final HostInfo info = getHostHeaderAsHostInfo();
		serverName = info.getQualifiedHostName();
		return serverName;
	}

	@Override
	public final int getServerPort() {
		// Final and cached. Zero means not yet resolved from the Host header information.
		if ( serverPort == 0 ) {
			final HostInfo info = getHostHeaderAsHostInfo();
			serverPort = info.getPort();
		}

		return serverPort;
	}
	
	/**
	 * Used for the fallback host information. Subclasses may override it when the socket's local
	 * port is not the port to report.
	 */
	protected int getInnerServerPort() {
		return socket.getLocalPort();
	}

	public String getRequestedSessionId() {
		checkIfFinished();
		// Several session ids can be requested at once; the first one in the list is reported.
		List<String> ids = requestSession.getRequestedSessionIds();
		if (ids.isEmpty()) {
			return null;
		}
		return ids.get(0);
	}

	/**
	 * Throws IllegalStateException without a bound context. The result is true only when the
	 * session manager finds the id and that session's validate() returns true.
	 */
	public boolean isRequestedSessionIdValid() {
		Context ctx = context;

		if (ctx == null) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3137));
		}

		String requestedSessionId = getRequestedSessionId();
		if (requestedSessionId == null || requestedSessionId.isEmpty()) {
			return false;
		}

		WebSessionManager webSessionManager = ctx.getWebSessionManager();
		WebSession findSession = webSessionManager
				.getSession(requestedSessionId);

		if (findSession != null && findSession.validate()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isRequestedSessionIdFromCookie() {
		return requestSession.isSessionFromCookie();
	}

	public boolean isRequestedSessionIdFromURL() {
		return requestSession.isSessionFromURL();
	}

	public boolean forceURLRewriting() {
		return context.isEnabledSessionTrackingByUrlRewriting();
	}

	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return isRequestedSessionIdFromURL();
	}

	public Cookie[] getCookies() {
		checkIfFinished();
		if (!didCookies) {
			didCookies = true;
			Context context = this.context;
			if (context == null) {
				return null;
			}

			String cookieCharsetEncoding = CookieUtil.getCookieCharsetEncoding(context.getContextDescriptor(),
					getRequestQueryEncoding(true));

			boolean cookieUrlDecode = context.getContextDescriptor().getCookieValueApplyEncodingRule();

			List<Cookie> cookies = new ArrayList<>();
			RequestUtil.processCookies(this, cookies, cookieCharsetEncoding, cookieUrlDecode);

			if (cookies.isEmpty()) {
				WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
				if (props.RETURN_EMPTY_COOKIE_ARRAY.value) {
					cookieArray = new Cookie[0];
					return cookieArray;
				} else {
					return null;
				}
			}
			cookieArray = cookies.toArray(new Cookie[cookies.size()]);
		}

		return cookieArray;
	}

	/**
	 * An existing session is returned whatever create is. A new session is made only when create
	 * is true, and checkSessionCount runs before createSession.
	 */
	public HttpSession getSession(boolean create) {
		WebSession webSession = requestSession.getSession();
		if (webSession != null)
			return webSession.getHttpWrapper();

		if (!create)
			return null;

		requestSession.checkSessionCount();
		return requestSession.createSession().getHttpWrapper();
	}
	
	void accessSession() {
		WebSession webSession = requestSession.getSession(true);
		requestSession.accessSession(webSession);
	}

	void accessSession(WebSession webSession) {
		requestSession.accessSession(webSession);
	}

	public String getCreatedSessionId() {
		return requestSession.getCreatedSessionId();
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	public String changeSessionId() {
		return requestSession.changeSessionId();
	}
	
	// get a session which is used in current request
	public HttpSession getUsedSession() {
		WebSession webSession = requestSession.getSession();
		if ( webSession != null && !webSession.isExpired()) {
			return webSession.getHttpWrapper();
		} else {
			return null;
		}
	}

	/**
	 * Exact, case-sensitive match on the scheme set at construction.
	 */
	public boolean isSecure() {
		return scheme.equals("https");
	}

	/**
	 * The principal's name is cached. logout resets it to null.
	 */
	public String getRemoteUser() {
		if (remoteUser == null) {
			Principal p = getUserPrincipal();
			if (p != null)
				remoteUser = p.getName();
		}

		return remoteUser;
	}

	/**
	 * A null role or "*" always gives false. "**" means any authenticated user unless the
	 * application declares a role named "**": with a remote user it returns true, and otherwise
	 * the permission checks below still run. The context and wrapper come from the current thread,
	 * not from this.context.
	 */
	public boolean isUserInRole(String role) {
		checkIfFinished();
		if (role == null) {
			return false;
		}
		
		role = role.trim();
		if (role.equals("*")) {
			return false;
		}

		Context context = WebAppContextSwitch.getCurrentWebContext();
		if (role.equals("**") && !context.isRoleDeclared("**")) {
			if (getRemoteUser() != null) {
				return true;
			}
		}

		boolean userInRole = false;
		ExecutionWrapper wrapper = WebAppContextSwitch.getCurrentExecutionWrapper();
		// A subject saved in the session by form login is logged in for the check. Only when this
		// call logged it in is it logged out again in the finally block.
		boolean login = loginFromSession(context.getContextName(), wrapper.getName());

		ServletSecurity.setServletSecurityContext(context.getPolicyID(), this);
		try {
			// The RolePermission is tried first, then the servlet-scoped WebRoleRefPermission when
			// the wrapper has a name.
			userInRole = isUserInRole(new RolePermission(role), context.getContextName(), wrapper);
			if (!userInRole && (wrapper.getName() != null)) {
				userInRole = isUserInRole(new WebRoleRefPermission(wrapper.getName(), role), context.getContextName(), wrapper);
			}
		} finally {
			ServletSecurity.clearServletSecurityContext();
			if (login) {
				try {
					ServletSecurity.logoutServletCaller();
				} catch (Throwable e) {
					// ignored.
				}
			}
		}
		return userInRole;
	}

	/**
	 * Cached once found. Otherwise the principal is taken from the subject of the session's
	 * form-login record. With no session, setUserPrincipal(null) runs, which under a security
	 * manager removes any earlier principal from the subject.
	 */
	public Principal getUserPrincipal() {
		checkIfFinished();
		if (userPrincipal != null)
			return userPrincipal;

		HttpSession session = getSession(false);

		if (session == null)
			setUserPrincipal(null);
		else if (userPrincipal == null) {
			LoginInfo info = (LoginInfo) session.getAttribute("j_security_check");
			if (info != null && info.subject != null) {
				setUserPrincipal(info.subject.getPrincipal());
			}
		}

		return userPrincipal;
	}

	/**
	 * Returns true only when it actually logged the session subject in, so the caller knows a
	 * logout is needed. A failed login is logged and returns false.
	 */
	private boolean loginFromSession(String contextName, String servletName) {
		HttpSession session = getSession(false);

		if (session == null)
			return false;

		LoginInfo info = (LoginInfo) session.getAttribute("j_security_check");
		if (info == null || info.subject == null) {
			return false;
		}

		try {
			ServletSecurity.loginServletCaller(info.subject);
			return true;
		} catch (Throwable th) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3600_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3600_LEVEL, JeusMessage_WebContainer2._3600, contextName,
						servletName, th);
			}
			return false;
		}
	}

	/**
	 * Servlets with a run-as role use the run-as check. Any Throwable from either check is logged
	 * and means "not in role".
	 */
	private boolean isUserInRole(Permission permission, String contextName,
			ExecutionWrapper wrapper) {
		boolean runAs;

		if (wrapper instanceof ServletWrapper) {
			ServletWrapper servletWrapper = (ServletWrapper) wrapper;

			runAs = servletWrapper.getRunAsRole() != null;
		} else {
			runAs = false;
		}
		try {
			if (runAs) {
				ServletSecurity.checkServletRunasUserInRole(permission);
			} else {
				ServletSecurity.checkServletUserInRole(permission);
			}
			return true;
		} catch (Throwable th) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3600_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3600_LEVEL, JeusMessage_WebContainer2._3600, contextName,
						wrapper.getName(), th);
			}
			return false;
		}
	}

	@Override
	public String getParameter(String name) {
		checkIfFinished();
		handleQueryString();

		// search in query string
		String value = parameters.getFirstValue(name);
		if (value != null) {
			return value;
		}

		handlePostData();

		return parameters.getFirstValue(name);
	}

	@Override
	public String[] getParameterValues(String name) {
		handleParameters();
		return parameters.getValues(name);
	}

	public Enumeration<String> getParameterNames() {
		handleParameters();
		return Collections.enumeration(parameters.keySet());
	}

	public Map<String, String[]> getParameterMap() {
		handleParameters();
		// Returns a cloned map built from the parameter map rather than the map itself.
		return parameters.clonedMap();
	}

	/**
	 * The ISO-8859-1 round trip below treats each char from simpleDecodeUrl as one byte. Example:
	 * "%ED%95%9C" becomes three Latin-1 chars, which decode with UTF-8 to one Hangul syllable. An
	 * empty re-decoded string keeps the Latin-1 form.
	 */
	protected String decodeRequestURI(String uri) {
		String decodedUri = RequestUtil.simpleDecodeUrl(uri, false);

		// This is where charsetResolvedFromContentType gets its value, so body-encoding resolution
		// depends on processCommonRequest having run.
		charsetResolvedFromContentType = RequestUtil.getCharsetFromContentType(getContentType());

		String encoding = getRequestUrlEncoding();
		if (logger.isLoggable(JeusMessage_WebContainer2._3602_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3602_LEVEL, JeusMessage_WebContainer2._3602, encoding);
		}

		if (encoding != null && !encoding.equalsIgnoreCase(DEFAULT_HTTP_CHARSET)) {
			try {
				String tempUri = new String(decodedUri.getBytes(DEFAULT_HTTP_CHARSET), encoding);
				if (tempUri.length() != 0) {
					decodedUri = tempUri;
				}
			} catch (UnsupportedEncodingException uee) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3434_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3434_LEVEL, JeusMessage_WebContainer2._3434, encoding);
				}
			}
		}

		WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
		// In "replace" mode the path is made canonical and ".." segments are removed, instead of
		// being rejected as in "not_allowed" mode.
		if (props.RELATIVE_PATH_IN_URL.value.equals("replace"))
		{
			String path = RequestUtil.canonicalPath(decodedUri);
			return RequestUtil.removeDotDotInURI(path, true);
		}
		return decodedUri;
	}

	private void handleParameters() {
		checkIfFinished();
		handleQueryString();
		handlePostData();
	}

	/**
	 * didParameters is set before the null check, so even a request without a query string counts
	 * as parsed and blocks later setCharacterEncoding calls.
	 */
	private void handleQueryString() {
		// check to see if we already did this.
		if (didParameters) {
			return;
		}
		didParameters = true;

		String requestQueryEncoding = getRequestQueryEncoding(false);
		String query = requestHeader.getQueryStringBytes().toString();
		if (query == null) {
			return;
		}

		byte[] queryBytes;
		try {
			// ISO-8859-1 bytes recover the raw bytes behind the stored chars, so
			// processQueryString can decode them with the query encoding.
			queryBytes = query.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			queryBytes = query.getBytes();
		}

		if (logger.isLoggable(JeusMessage_WebContainer2._3762_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3762_LEVEL, JeusMessage_WebContainer2._3762, query, DEFAULT_HTTP_CHARSET,
					requestQueryEncoding);
		}

		RequestUtil.processQueryString(queryBytes, requestQueryEncoding, parameters);
	}

	/**
	 * The flag is set first, so a failed read is not retried. An IOException while reading form
	 * data is logged, and the request goes on with query parameters only.
	 */
	private void handlePostData() {
		if (didReadFormData) {
			return;
		}
		didReadFormData = true;

		String requestBodyEncoding = getRequestBodyEncoding(false, null);

		if (logger.isLoggable(JeusMessage_WebContainer2._3603_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3603_LEVEL, JeusMessage_WebContainer2._3603, requestBodyEncoding);
		}

		RequestParameterMap postParameters = null;
		try {
			postParameters = RequestUtil.readFormData(this, servletInputStreamImpl, requestBodyEncoding, false);
		} catch (IOException e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3612_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3612_LEVEL, JeusMessage_WebContainer2._3612, e.toString());
			} else if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, JeusMessage_WebContainer2._3612, e.toString(), e);
			}
		}

		if (postParameters != null) {
			parameters.combine(postParameters);
		}

		// Multipart fields are merged only when the servlet has a multipart config in the
		// execution context. Without one, getMultipartProcessor(false) returns null.
		Multipart multipart = null;
		try {
			multipart = getMultipartProcessor(false);
		} catch (IOException e) {
			if (multipartLogger.isLoggable(JeusMessage_WebContainer2._3614_LEVEL)) {
				multipartLogger.log(JeusMessage_WebContainer2._3614_LEVEL, JeusMessage_WebContainer2._3614, e);
			}
		}

		if (multipart != null && multipart.isMultipart()) {
			try {
				multipart.getParts();
				parameters.combine(multipart.getParameterMap());
			} catch (NotAllowedPostRequestException nape) {
				throw nape;
			} catch (Throwable th) {
				// Since it can not be handled to caller program because of its
				// signature,
				// we will not continue same logic with the previous parsed
				// parts.
				if ( th instanceof ServletException || th.getCause() instanceof SizeException ) {
					throw new NotAllowedPostRequestException(th);
				} else {
					if (multipartLogger.isLoggable(JeusMessage_WebContainer2._3611_LEVEL)) {
						multipartLogger.log(JeusMessage_WebContainer2._3611_LEVEL, JeusMessage_WebContainer2._3611,
								getRequestURI(), th);
					}
				}
			}
		}
	}

	/**
	 * Marks form data as read before draining, so a later getParameter does not try to parse a
	 * body that is gone.
	 */
	protected void clearPostData() throws IOException {
		didReadFormData = true;
		servletInputStreamImpl.clearPostData();
	}

	/**
	 * Delegates to the servlet input stream.
	 */
	final long getRemainedLength() {
		return servletInputStreamImpl.getRemainedLength();
	}
	
	/**
	 * After an upgrade the finished check is skipped, so the upgrade handler can still read
	 * attributes. The two reserved names map to fields: the dispatcher type defaults to REQUEST,
	 * and the dispatcher path defaults to the lookup path. A null name fails on startsWith.
	 */
	public Object getAttribute(String name) {
		if (!isUpgraded()) {
			checkIfFinished();
		}
		final boolean isOurAttribute = name.startsWith("jeus.");
		if (isOurAttribute) {
			if (name.equals("jeus.servlet.filter.DISPATCHER_TYPE")) {
				return dispatcherType == null ? DispatcherType.REQUEST : dispatcherType;
			} else if (name.equals("jeus.servlet.filter.DISPATCHER_REQUEST_PATH")) {
				return requestDispatcherPath == null ? requestURI.lookupPath() : requestDispatcherPath.toString();
			} else if (JeusProperties.DVT_ENABLED && name.startsWith("jeus.test") && testAttributes != null) {
				return testAttributes.get(name);
			}
		}
		return attributes.get(name);
	}

	/**
	 * A null name is ignored, and a null value removes the attribute. The reserved names only
	 * update their fields and fire no events. Listeners hear only about names outside the "jeus."
	 * prefix: a replacement reports the old value, and a new attribute reports the new value.
	 */
	public void setAttribute(String name, Object value) {
		checkIfFinished();

		if (name == null) {
			return;
		}

		if (value == null) {
			removeAttribute(name);
			return;
		}

		final boolean isOurAttribute = name.startsWith("jeus.");
		if (isOurAttribute) {
			if (name.equals("jeus.servlet.filter.DISPATCHER_TYPE")) {
				dispatcherType = (DispatcherType)value;
				return;
			} else if (name.equals("jeus.servlet.filter.DISPATCHER_REQUEST_PATH")) {
				requestDispatcherPath = value;
				return;
			} else if (JeusProperties.DVT_ENABLED && name.startsWith("jeus.test")) {
				if (testAttributes == null) {
					testAttributes = new HashMap<String, Object>();
				}
				testAttributes.put(name, value);
				return;
			}
		}
		Object prevAttribute = attributes.put(name, value);

		final Context context = this.context;
		if (!isOurAttribute && context != null) {
			final ListenerManager listenerManager = context.getListenerManager();
			ServletRequestAttributeEvent srae;
			if (prevAttribute != null) {
				// attribute is replaced
				try {
					// Listener failures are logged and do not stop the request.
					srae = new ServletRequestAttributeEvent(context, this, name, prevAttribute);
					listenerManager.fireRequestAttributeReplacedEvent(srae);
				} catch (Throwable th) {
					// If listener throws an exception, ignores the exception
					// and writes an error log, continues request.
					if (logger.isLoggable(JeusMessage_WebContainer2._3605_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3605_LEVEL, JeusMessage_WebContainer2._3605, th);
					}
				}
			} else {
				// attribute is new
				try {
					srae = new ServletRequestAttributeEvent(context, this, name, value);
					listenerManager.fireRequestAttributeAddedEvent(srae);
				} catch (Throwable th) {
					// If listener throws an exception, ignores the exception
					// and writes an error log, continues request.
					if (logger.isLoggable(JeusMessage_WebContainer2._3606_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3606_LEVEL, JeusMessage_WebContainer2._3606, th);
					}
				}
			}
		}
	}

	/**
	 * When a context with a listener manager exists, the removed event fires even if the name was
	 * absent, carrying a null value. Names starting with "jeus." are not filtered here, unlike in
	 * setAttribute.
	 */
	public void removeAttribute(String name) {
		checkIfFinished();

		if (name == null)
			return;

		Object removedObj = attributes.remove(name);
		final Context context = this.context;

		if (context != null) {
			final ListenerManager listenerManager = context.getListenerManager();

			if (listenerManager != null) {
				try {
					final ServletRequestAttributeEvent srae = new ServletRequestAttributeEvent(context, this, name,
							removedObj);
					listenerManager.fireRequestAttributeRemovedEvent(srae);
				} catch (Exception e) {
					// If listener throws an exception, ignores the exception
					// and writes an error log, continues request.
					if (logger.isLoggable(JeusMessage_WebContainer2._3604_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3604_LEVEL, JeusMessage_WebContainer2._3604, e);
					}
				}
			}
		}
	}

	/**
	 * Does nothing without a bound context. The flag is set before the event, so requestDestroyed
	 * still fires if a listener throws.
	 */
	final void requestInitialized() {
		if (context == null) {
			return;
		}
		
		isRequestInitializedCalled = true;
		final ListenerManager listenerManager = context.getListenerManager();

		try {
			final ServletRequestEvent sre = new ServletRequestEvent(context, this);
			listenerManager.fireRequestInitializedEvent(sre);
		} catch (Throwable e) {
			// Listener exception should not affect request processing flow.
			if (logger.isLoggable(JeusMessage_WebContainer2._3607_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3607_LEVEL, JeusMessage_WebContainer2._3607, e);
			}
		}
	}

	/**
	 * The flag is reset before firing, so nested or repeated calls cannot fire the destroyed event
	 * twice.
	 */
	final void requestDestroyed() {
		if (!isRequestInitializedCalled) {
			return;
		}
		
		isRequestInitializedCalled = false;
		final ListenerManager listenerManager = context.getListenerManager();

		try {
			final ServletRequestEvent sre = new ServletRequestEvent(getContext(), this);
			listenerManager.fireRequestDestroyedEvent(sre);
		} catch (Throwable e) {
			// Listener exception should not affect request processing flow.
			if (logger.isLoggable(JeusMessage_WebContainer2._3608_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3608_LEVEL, JeusMessage_WebContainer2._3608, e);
			}
		}
	}

	/**
	 * Only the map is listed; the reserved dispatcher names and test attributes are not in it.
	 */
	public Enumeration<String> getAttributeNames() {
		checkIfFinished();
		
		return Collections.enumeration(attributes.keySet());
	}

	/**
	 * A relative path is joined to the current lookup path. During an include whose context path
	 * attribute names another context, the dispatcher comes from that context, and null is
	 * returned when no such context exists.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		checkIfFinished();

		if (path == null)
			return null;

		if (!path.startsWith("/")) {
			// path conversion (relative path to absolute path)
			path = FileUtil.catPath(requestURI.lookupPath(), path);
			if (path == null) {
				return null;
			}
		}

		String ctxPathAttr = (String) getAttribute(RequestDispatcher.INCLUDE_CONTEXT_PATH);
		if (ctxPathAttr != null && !ctxPathAttr.equals(requestURI.contextPath())) {
			ServletContext servletContext = context.getContext(ctxPathAttr);
			if (servletContext == null) {
				return null;
			} else {
				return servletContext.getRequestDispatcher(path);
			}
		} else {
			return context.getRequestDispatcher(path);
		}
	}

	/**
	 * Reads url and headers. Subclasses may treat it in different manner.
	 */
	public abstract int readRequest(int count, int startTimeOut) throws IOException, AbnormalRequestException;
	
	/**
	 * object recycle or release
	 */
	public void clearing() {
		context = null;
		associatedUpgradeContext = null;
		wrapper = null;
		attributes.clear();
		finished = true;
	}

	/**
	 * This must be done right after a servlet finish to process the request so
	 * that the servlet container can correctly output the state of the HTTP
	 * response to the client.
	 * 
	 * @throws IOException if an deletion error occurs while deleting uploaded files in tmp directory 
	 * 						or input stream error occurs while reading the data.
	 * @throws ServletException if delete part method is failed.
	 */
	public void finish() throws IOException, ServletException {
		try {
			// Deletes Parts if a multipart/form-data request.
			deleteParts();
			clearPostData();
		} finally {
			// clears limit even if upgrade is occurred
			servletInputStreamImpl.setLimit(-1L);
		}
	}

	/**
	 * Returns early unless parts were already parsed, so finish never parses a body just to delete
	 * it.
	 */
	private void deleteParts() throws IOException, ServletException {
		final Multipart multipart = getMultipartProcessor(false);
		if (multipart == null || !multipart.isMultipart()) {
			return;
		}
		
		// If parts are not processed yet, no need to getParts().delete()
		if (!multipart.isProcessed()) {
			return;
		}
		
		Collection<Part> parts = multipart.getParts();
		if (parts != null && !parts.isEmpty()) {
			if (multipartLogger.isLoggable(JeusMessage_WebContainer2._3617_LEVEL)) {
				multipartLogger.log(JeusMessage_WebContainer2._3617_LEVEL, JeusMessage_WebContainer2._3617, parts);
			}
			
			for (Part part : parts) {
				part.delete();
			}
		}
		parts = null;
	}
	
	/**
	 * Precondition: upgrade() set the handler and the upgrade context. The handler gets a new
	 * stream over the same underlying input that carries the non-blocking IO references, plus the
	 * response output stream. init runs under the upgrade context's loader, which is restored in
	 * the finally block. If init throws, the state stays UPGRADING.
	 */
	public void performUpgrade() {
		upgradeState = UpgradeState.UPGRADING;
		
		if (logger.isLoggable(JeusMessage_WebContainer2._3616_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3616_LEVEL, JeusMessage_WebContainer2._3616, getRequestURI(), associatedHttpUpgradeHandler.getClass());
		}
		
		ServletInputStreamImpl newInputStreamForUpgrade = new ServletInputStreamImpl(servletInputStreamImpl.getInputStream(), this);
		newInputStreamForUpgrade.copyReferencesForNonBlockingIO(servletInputStreamImpl);
		WebConnectionImpl webConnection = new WebConnectionImpl(
					newInputStreamForUpgrade, response.getOutputStream(), this);

		assert associatedUpgradeContext != null;
		WebAppContextSwitch.preContextSwitch(associatedUpgradeContext.getContextLoader());
		try {
			associatedHttpUpgradeHandler.init(webConnection);
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}

		upgradeState = UpgradeState.UPGRADED;
	}
	
	/**
	 * Parses the body before default serialization, because the input stream is transient and its
	 * data would otherwise be lost to the parameter map.
	 */
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		handlePostData();

		s.defaultWriteObject();
	}

	public void processCommonRequest(MessageBytes originalRequestURIBytes)
	{
		processCommonRequest(originalRequestURIBytes.toString());
	}
	
	/**
	 * Steps in order: reject "." or ".." patterns with a 403 exception in "not_allowed" mode;
	 * check the encoded URI; decode it; store the decoded form in the header; check the decoded
	 * URI; store it as an attribute; choose the context; parse the URI parts. Any early return
	 * leaves the context unset.
	 */
	private void processCommonRequest(String encodedRequestURI)
	{
		if (encodedRequestURI == null) {
			return;
		}
		
		final WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
		
		if (props.RELATIVE_PATH_IN_URL.value.equals("not_allowed")) {
			if (encodedRequestURI.contains("..") || encodedRequestURI.contains("/./")) {
				throw new NotAllowedURLException(HttpServletResponse.SC_FORBIDDEN, "Failed to execute request. " +
						"The URL contains '.' or '..' pattern.");
			}
		}
		
		if (webContainerMngr.isEncodedUriVulnerable(encodedRequestURI)) {
			return;	
		}
				
		String decodedRequestURI = decodeRequestURI(encodedRequestURI);
		if ( decodedRequestURI == null ) {
			return;
		}
		
		requestHeader.getDecodedRequestURIBytes().setString(decodedRequestURI);
		
		if (webContainerMngr.isDecodedUriVulnerable(decodedRequestURI)) {
			return;
		}
		attributes.put(DECODED_REQUEST_URI_ATTR_NAME, decodedRequestURI);

		// parameter allowed, because lookupPath may have parameter
		String reqStringWithoutParameter = removePathParameter(decodedRequestURI);
		Context ctx = webContainerMngr.getContextByPath(getHostHeaderAsHostInfo(), reqStringWithoutParameter, this);
		if ( ctx != null ) {
			this.context = ctx;
			requestURI.parse(decodedRequestURI, ctx.getContextPath());
			requestSession.setContext(ctx);
		}
	}
	
	/**
	 * Cuts at the first ';'. "/a;x/b" gives "/a", and a path without ';' is returned unchanged.
	 */
	private String removePathParameter(String path)
	{
		int index = path.indexOf(';');
		if (index == -1) {
			return path;
		} else {
			return path.substring(0, index);
		}
	}

	public ProtocolVersion getProtocolVersion()
	{
		return protocolVersion;
	}

	public void setProtocolVersion(ProtocolVersion proto)
	{
		this.protocolVersion = proto;
	}

	public Set<String> getConnectionHeaders() {
		return requestHeader.getConnectionHeaders();
	}
	
	public void addConnectionHeader(String connectionHeader) {
		requestHeader.addConnectionHeader(connectionHeader);
	}
	
	void clearConnectionHeaders() {
		requestHeader.clearConnectionHeaders();
	}
	
	public void setMethod(String method) {
		requestHeader.getMethodBytes().setString(method);
	}
	
	public void setProtocol(String protocol) {
		requestHeader.getProtocolBytes().setString(protocol);
	}
	
	/**
	 * Requires a connected socket, and caches its remote address and port at once. Unlike
	 * setSocket, it does not create a servlet input stream.
	 */
	public void setSocketInfo(Socket socket) throws IOException {
		if (socket != null) {
			if (!socket.isConnected()) {
				throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3140,
						new Object[]{socket}));
			}
			this.socket = socket;
			this.remoteAddr = socket.getInetAddress().getHostAddress();
			this.remotePort = socket.getPort();
		}
	}
	
	public HttpServletResponseImpl getResponse()
	{
		return response;
	}
	
	/**
	 * Uses the wrapper's class name, or "unknown" before a wrapper is set.
	 */
	public String getRequestInfo() {
		String servletName = "unknown";
		if (wrapper != null) {
			servletName = wrapper.getClassName();
		}
		return "request from " + getRemoteAddr() + ":" + getRemotePort() + ". servlet = " + servletName
				+ ", contentlen = " + getContentLength();
	}

	/**
	 * With a security manager installed, the session's "javax.security.auth.subject" attribute is
	 * kept in step. A null principal removes the previous one from the subject. A non-null
	 * principal is added to the existing subject, or a new Subject is made when the session lacks
	 * one, and the subject is stored in the session. Without a security manager only the field
	 * changes.
	 */
	public void setUserPrincipal(Principal userPrincipal) {
		if (System.getSecurityManager() != null) {
			if (userPrincipal == null) {
				if (this.userPrincipal != null && subject != null
						&& subject.getPrincipals().contains(this.userPrincipal)) {
					subject.getPrincipals().remove(this.userPrincipal);
				}
			} else {
				HttpSession session = getSession(false);
				if (subject != null && !subject.getPrincipals().contains(userPrincipal)) {
					subject.getPrincipals().add(userPrincipal);
				} else if (session != null && session.getAttribute("javax.security.auth.subject") == null) {
					subject = new Subject();
					subject.getPrincipals().add(userPrincipal);
				}

				if (session != null) {
					session.setAttribute("javax.security.auth.subject", subject);
				}
			}
		}
		this.userPrincipal = userPrincipal;
	}

	public WebContainerManager getWebContainerManager() {
		return webContainerMngr;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setExecutionCompleted(boolean executionCompleted) {
		this.executionCompleted = executionCompleted;
	}

	public void setRrk(RequestResponseKey rrk) {
		this.rrk = rrk;
	}
	
	public boolean isBlockingMode() {
		return blockingMode;
	}
	
	public SSLSupport getSslSupport()
	{
		return sslSupport;
	}

	public void setSslSupport(SSLSupport sslSupport)
	{
		this.sslSupport = sslSupport;
	}

	/**
	 * Built once and cached. The multipart config is put in the execution context before the
	 * servlet runs. With throwISE, as from getParts and getPart, a missing config throws
	 * IllegalStateException; internal callers pass false and get null.
	 */
	private Multipart getMultipartProcessor(boolean throwISE) throws IOException {
		// return once initialized processor
		if (multipartProcessor != null) {
			return multipartProcessor;
		}
		
		final ExecutionContext execContext = ExecutionContext.getExecutionContext();
		// execContext is expected to be set before a servlet is invoked
		assert(execContext != null);
		
		// check if MultipartConfig setting exists in wrapper descriptor
		MultipartConfigElement multipartConfigElement = (MultipartConfigElement) execContext
				.get(MULTIPART_CONFIG_CONTEXT_NAME);
		
		if (throwISE) {
			if (multipartConfigElement == null) {
				throw new IllegalStateException(
						JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3099));
			}
		}

		if (multipartConfigElement != null) {
			multipartProcessor = new Multipart(this, multipartConfigElement);
			
			// The progress listener attribute is read only when the processor is created, so it
			// must be set before the first multipart access.
			Object listener = attributes.get(MULTIPART_PROGRESS_LISTENER_ATTR_NAME);
			if (listener != null && listener instanceof ProgressListener) {
				multipartProcessor.setProgressListener((ProgressListener) listener);
			}
		}
		
		return multipartProcessor;
	}
	
	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		checkIfFinished();
		
		final Multipart multipart = getMultipartProcessor(true);
		if (multipart == null) {
			return Collections.emptyList();
		}
		
		return multipart.getParts();
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		checkIfFinished();
		
		final Multipart multipart = getMultipartProcessor(true);
		if (multipart == null) {
			return null;
		}
		
		return multipart.getPart(name);
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		checkIfFinished();
		
		if (associatedHttpUpgradeHandler != null) {
			return (T)associatedHttpUpgradeHandler;
		}

		if (!tpoolManager.getConnectionDescriptor().isUpgradeSupported()) {
			throw new ServletException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3181,
							new Object[]{tpoolManager.getListenerId()}));
		}

		getInputStream();
		ExecutionContext.getExecutionContext().put("jeus.servlet.response.checkWriterAndOutputStream", Boolean.TRUE);
		response.getOutputStream();

		final Context ctx = WebAppContextSwitch.getCurrentWebContext();
		final T upgradeHandler;
		try {
			upgradeHandler = (T) ctx.getManagedInstance(handlerClass);
		} catch (Throwable t) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3177,
					new Object[]{handlerClass}), t);
		}
		servletInputStreamImpl.setReferencesForNonBlockingIO(true);
		
		associatedHttpUpgradeHandler = upgradeHandler;
		associatedUpgradeContext = ctx;
		upgradeState = UpgradeState.UPGRADE_REQUESTED;
		return upgradeHandler;
	}
	
	/**
	 * Appends without locks. A null holder reference, or the EMPTY_HOLDER sentinel after a drain,
	 * runs the task at once. Otherwise a fresh holder with the old list plus the task is swapped
	 * in by compare-and-set, retrying on contention. Example: the holder has [A] and the task is
	 * B; if another thread swapped in [A,C] first, the CAS fails and the loop builds [A,C,B].
	 */
	public void scheduleNIOEventProcessor(NonblockingIOEventProcessor eventTask) {
		AtomicReference<NIOEventProcessorHolder> holderRef = servletInputStreamImpl.getNioEventProcessorHolderRef();
		if (holderRef == null) {
			// execute it immediately because there is no delayed task
			eventTask.executeItself();
			return;
		}

		NIOEventProcessorHolder newHolder = null;
		NIOEventProcessorHolder eventProcessorHolder;
		do 
		{
			eventProcessorHolder = holderRef.get();
			if (eventProcessorHolder == EMPTY_HOLDER) {
				// execute it immediately because the delayed tasks has been already run
				eventTask.executeItself();
				return;
			}
			
			// The new holder is allocated once and refilled on each retry, because the CAS
			// compares holder identity, not list contents.
			if (newHolder == null) {
				newHolder = new NIOEventProcessorHolder();
			}
			
			List<NonblockingIOEventProcessor> newProcessors = newHolder.processors;
			newProcessors.clear();
			newProcessors.addAll(eventProcessorHolder.processors);
			newProcessors.add(eventTask);
		} while (!holderRef.compareAndSet(eventProcessorHolder, newHolder));
	}
	
	/**
	 * Swaps in the sentinel atomically and runs the tasks taken out, so each queued task runs
	 * once. Tasks scheduled after the swap run at once in scheduleNIOEventProcessor. The
	 * sentinel's own list is never appended to in this class.
	 */
	public void executeDelayedNIOEventProcessors() {
		AtomicReference<NIOEventProcessorHolder> holderRef = servletInputStreamImpl.getNioEventProcessorHolderRef();
		if (holderRef == null) {
			return ;
		}
		
		NIOEventProcessorHolder eventProcessorHolder = holderRef.getAndSet(EMPTY_HOLDER);
		for (NonblockingIOEventProcessor eventProcessor : eventProcessorHolder.processors) {
			eventProcessor.executeItself();
		}
	}
	
	public DispatcherType getDispatcherType() {
		if (dispatcherType != null) {
			return dispatcherType;
		}
		return DispatcherType.REQUEST;
	}
	
	/**
	 * Login is handled for the wrapper on the current thread. An AuthException is wrapped in
	 * ServletException.
	 */
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		checkIfFinished();
		
		try {
			ExecutionWrapper wrapper = WebAppContextSwitch.getCurrentExecutionWrapper();
			return WebModuleSecurityUtil.processLogin(this, response, wrapper, true);
		} catch (AuthException e) {
			throw new ServletException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3142), e);
		}
	}
	
	/**
	 * Null credentials throw. When security is off the call returns without logging in. After a
	 * successful login, the form-login record is removed from the session so getUserPrincipal and
	 * isUserInRole stop using the old subject. Any failure is wrapped in ServletException.
	 */
	public void login(String username, String password) throws ServletException {
		checkIfFinished();

		if ((username == null) || (password == null)) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3974,
					new Object[]{username}));
		}

		Context context = WebAppContextSwitch.getCurrentWebContext();

		if (SecurityInstaller.isSecurityOff())
			return;

		try {
			WebModuleSecurityUtil.loginBasic(context.getSecurityDomain(), this, username, password);
			removeLoginInfoFromSession();
		} catch (Throwable e) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_Security._13,
					new Object[]{username}), e);
		}
	}

	private void removeLoginInfoFromSession() {
		HttpSession session = getSession(false);
		if (session != null) {
			try {
				session.removeAttribute("j_security_check");
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * If the security logout fails, ServletException is thrown before the session record and
	 * cached identity are cleared.
	 */
	public void logout() throws ServletException {
		checkIfFinished();
		try {
			SecurityCommonService.logoutWithRuntimeException();
		} catch (Exception e) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3143), e);
		}

		removeLoginInfoFromSession();

		remoteUser = null;
		userPrincipal = null;
		authType = null;
	}

	public Socket getSocket() {
		return socket;
	}

	@Override
	public ServletContext getServletContext() {
	    return context;
	}

	/**
	 * Throws until startAsync has run at least once on this request.
	 */
	@Override
	public AsyncContext getAsyncContext() {
		if (asyncContext == null) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3144));
		}
		
		return asyncContext;
	}

	public AsyncContext startAsync() throws IllegalStateException {
		return startAsync(this, response);
	}
	
	/**
	 * Starts asynchronous processing. If a reinitializable async context
	 * exists, a new context is created that takes over its listeners.
	 * 
	 * @return new or reinitialized async context
	 */
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
    	checkIfFinished();
    	
    	if (servletRequest == null || servletResponse == null) {
    		throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3145));
    	}
    	
    	if (!isAsyncSupported()) {
    		throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3146));

    	}
    	
    	if (response.isFinished()) {
    		throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3147));
    	}
    	
    	AsyncContextImpl newAsyncContext;
		final boolean isAsyncContextChanged;
		if (asyncContext != null) {
			// re-initialize first
			if (asyncContext.isReinitializable()) {
				// The new context takes over the old listeners, sends them START, then drops them,
				// so they must register again to receive later events.
				List<AsyncContextImpl.AsyncListenerWrapper> oldAsyncListenerList = asyncContext.getAsyncListenerList();
				newAsyncContext = new AsyncContextImpl(this, servletRequest, response, servletResponse);
				newAsyncContext.addAsyncListeners(oldAsyncListenerList);
				isAsyncContextChanged = true;
			} else {
				throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3148));
			}
		} else {
			newAsyncContext = new AsyncContextImpl(this, servletRequest, response, servletResponse);
			isAsyncContextChanged = false;
		}
		
		// Set before prepareProtocolAction, so the subclass hook already sees async as started.
		asyncStarted.set(true);
		prepareProtocolAction();
		
		this.asyncContext = newAsyncContext;
		
		// calls AsyncListener only if new context is reinitialized.
		if (isAsyncContextChanged) {
			newAsyncContext.callAsyncListener(AsyncContextImpl.AsyncEventType.START, null);
			newAsyncContext.clearAsyncListeners();	// removes previous async listeners after notifying START
		}

		this.context.addAsyncContextList(newAsyncContext);
		
		// A CDI application gets an activator so request-scoped context can be used on async
		// threads. Otherwise any earlier activator is cleared.
		if (context.getWebModuleDeployer().isCDIApplication() && servletRequest instanceof HttpServletRequest) {
			newAsyncContext.setAsyncServletContextActivator(new AsyncServletContextActivator(context.getWebModuleDeployer().getCDIBeanManager(), (HttpServletRequest)servletRequest));
		} else {
			newAsyncContext.setAsyncServletContextActivator(null);
		}
		
		return newAsyncContext;
    }
    
	/**
	 * do nothing in this implementation. override this in subclass.
	 */
	protected void prepareProtocolAction() {
	}

	/**
	 * Returns false if no async-supported value is set or any of them is false.
	 */
	public boolean isAsyncSupported() {
		final List<Object> values = ExecutionContext.getValuesInContextStacks("jeus.servlet.async.supported");
		if (values.isEmpty()) {
			return false;
		}
		for (Object value : values) {
			if (value != null && ((Boolean) value).booleanValue() == false) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isAsyncStarted() {
		return asyncStarted.get();
	}
	
	public boolean checkAsyncContext()
	{
		return asyncContext != null && asyncContext.checkAndDoAsynchronousJob();
	}

	/**
	 * Returns at once when no latch is set. Otherwise it blocks until asyncCompleted or
	 * asyncDispatched counts down. An interrupt is logged and ends the wait.
	 */
	public void awaitAsyncCompletion() {
		if (asyncCompletionLatch == null) {
			return;
		}
		
		if (asyncLogger.isLoggable(JeusMessage_WebContainer4._4006_LEVEL)) {
			asyncLogger.log(JeusMessage_WebContainer4._4006_LEVEL, JeusMessage_WebContainer4._4006,
					Thread.currentThread().getName(), getRequestURI(), asyncContext.getTimeout());
		}

		try {
			asyncCompletionLatch.await();
		} catch (InterruptedException e) {
			if (asyncLogger.isLoggable(JeusMessage_WebContainer4._4007_LEVEL)) {
				asyncLogger.log(JeusMessage_WebContainer4._4007_LEVEL, JeusMessage_WebContainer4._4007,
						Thread.currentThread().getName(), getRequestURI(), e);
			}
		}
	}
	
	/**
	 * Executes after the async context completes. If a completion latch is set,
	 * it is counted down; otherwise the request is cleaned up and the
	 * connection is returned or closed on the current thread.
	 */
	public void asyncCompleted()
	{
		// The started flag is cleared and the context is removed from the context's list before
		// either completion path runs.
		asyncStarted.set(false);
		context.removeAsyncContextList(asyncContext);
		
		// Without a latch, this thread does the full cleanup. A non-WebThread gets a fresh
		// statistic object so the same cleanup code can run.
		if (asyncCompletionLatch == null) {
			final Thread thread = Thread.currentThread();
			final WebThreadStatistic webThreadStatistic;
			final String threadName;
			if (thread instanceof WebThread) {
				WebThread webThread = (WebThread)thread;
				webThreadStatistic = webThread.getStatistic();
				threadName = webThread.getWebThreadName();
				webThreadStatistic.setStartTime(getStartTime());
				webThreadStatistic.initializeProcessingTime();
			} else {
				// care for a thread which is not WebThread
				threadName = thread.getName();
				webThreadStatistic = new WebThreadStatistic(threadName, getStartTime());
			}
			
			if (asyncLogger.isLoggable(JeusMessage_WebContainer2._3173_LEVEL)) {
				asyncLogger.log(JeusMessage_WebContainer2._3173_LEVEL, JeusMessage_WebContainer2._3173, threadName, this);
			}

			RequestCleanupResult cleanupStatus = RequestProcessor.cleanupRequest(webThreadStatistic, this, response, true, true,
							true, webContainerMngr.getContainerProperties().COLLECT_STATISTICS.value);
			
			boolean errorOccurred = false;
			switch (cleanupStatus.getValue()) {
			case IO_EXCEPTION:
				if (asyncLogger.isLoggable(JeusMessage_WebContainer4._4009_LEVEL)) {
					// For a closed socket only the error's text is logged, under message 4014;
					// otherwise the full throwable is logged under 4009.
					if (socket.isClosed()) {
						asyncLogger.log(JeusMessage_WebContainer4._4014_LEVEL, JeusMessage_WebContainer4._4014,
								threadName, socket.toString(), cleanupStatus.getError().toString());
					} else {
						asyncLogger.log(JeusMessage_WebContainer4._4009_LEVEL, JeusMessage_WebContainer4._4009,
								threadName, socket.toString(), cleanupStatus.getError());
					}
				}
				errorOccurred = true;
				break;
			case SYSTEM_ERROR:
				if (asyncLogger.isLoggable(JeusMessage_WebContainer4._4010_LEVEL)) {
					asyncLogger.log(JeusMessage_WebContainer4._4010_LEVEL, JeusMessage_WebContainer4._4010,
							threadName, socket.toString(), cleanupStatus.getError());
				}
				errorOccurred = true;
				break;
			default:
				break;
			}

			// The connection is returned or closed unless cleanup reports that it has taken the
			// connection over.
			if (cleanupStatus.getValue() != RequestCleanupResultValues.OKAY_BUT_DO_NOT_HANDLE_CONNECTION) {
				handleConnection(errorOccurred);
			}

			RequestProcessor.cleanupThread(true);
			
			if (asyncLogger.isLoggable(JeusMessage_WebContainer2._3174_LEVEL)) {
				asyncLogger.log(JeusMessage_WebContainer2._3174_LEVEL, JeusMessage_WebContainer2._3174, threadName, this);
			}
		} else {
			// With a latch, the thread waiting in awaitAsyncCompletion is released and does the
			// cleanup.
			asyncCompletionLatch.countDown();
		}
	}
	
	/**
	 * An upgraded connection is left open for its handler. The socket goes back to the pool only
	 * with no error, no close-on-exit, a persistent connection and no subclass demand to close;
	 * otherwise it is closed.
	 */
	public void handleConnection(boolean errorOccurred) {
		// if connection is upgraded, socket must not be freed or closed
		if (isUpgraded()) {
			return;
		}
		
		if (!errorOccurred && !response.isCloseOnExit() && response.hasPersistentConnection() && !needToCloseConnection()) {
			returnConnection();
		} else {
			closeConnection();
		}
	}
	
	protected void returnConnection() {
		tpoolManager.free(socket, true);
	}
	
	/**
	 * A failed close is ignored, because the connection is being discarded anyway.
	 */
	protected void closeConnection() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Subclass hook; returning true forces handleConnection to close the socket.
	 */
	protected boolean needToCloseConnection() {
		return false;
	}
	
	/**
	 * Clears the started flag and releases any waiting thread. Unlike asyncCompleted, it does not
	 * remove the async context from the context's list or clean up the request.
	 */
	void asyncDispatched()
	{
		asyncStarted.set(false);
		if (asyncCompletionLatch != null) {
			asyncCompletionLatch.countDown();
		}
	}

	public AsyncContextImpl getAsyncContextImpl() {
		return asyncContext;
	}

	public void setHasServletContextReadLock()
	{
		hasServletContextReadLock = true;
	}
	
	public boolean hasServletContextReadLock()
	{
		return hasServletContextReadLock;
	}

	public void setHasRetiringStateCheckerAccess(boolean b)
	{
		hasRetiringStateCheckerAccess = b;
	}
	
	public boolean hasRetiringStateCheckerAccess()
	{
		return hasRetiringStateCheckerAccess;
	}

	public boolean isRequestedFromAdminPurposeHttpListener()
	{
		return tpoolManager.getConnectionDescriptor().isAdminHttp();
	}
	
	/**
	 * Before a context is bound, the container-level access logger is used.
	 */
	public AccessLogger getAccessLogger() {
		if (context != null) {
			return context.getVirtualHost().getAccessLogger(true);
		} else {
			return webContainerMngr.getAccessLogger();
		}
	}
	
	/**
	 * Zero when no thread pool manager exists.
	 */
	public long getMaxPostSize() {
		if (tpoolManager != null) {
			return tpoolManager.getConnectionDescriptor().getMaxPostSize();
		} else {
			return 0;
		}
	}
	
	public int getMaxParameterCount() {
		if (tpoolManager != null) {
			return tpoolManager.getConnectionDescriptor().getMaxParameterCount();
		} else {
			return 0;
		}
	}
	
	/**
	 * Reads X.509 certificates one after another from the byte range, growing the array by one per
	 * certificate. It returns null when nothing parses. If a later certificate fails, the failure
	 * is logged and the certificates already read are returned.
	 */
	final X509Certificate[] makeX509CertificateFromByteArray(byte[] bytes, int offset, int length) {
		X509Certificate[] jsseCerts = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes, offset, length);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			while (bais.available() > 0) {
				X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
				if (jsseCerts == null) {
					jsseCerts = new X509Certificate[1];
					jsseCerts[0] = cert;
				} else {
					X509Certificate[] temp = new X509Certificate[jsseCerts.length + 1];
					
					System.arraycopy(jsseCerts, 0, temp, 0, jsseCerts.length);
					temp[jsseCerts.length] = cert;
					jsseCerts = temp;
				}
			}
		} catch (CertificateException e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3828_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3828_LEVEL, JeusMessage_WebContainer2._3828, requestURI.contextPath(), e);
			}
		}
		return jsseCerts;
	}
	
	public final String getCharsetResolvedFromContentType() {
		return charsetResolvedFromContentType;
	}

	protected void setClientJustClosed(boolean clientClosed) {
		clientJustClosed = clientClosed;
	}
	
	public boolean isClientJustClosed() {
		return clientJustClosed;
	}
	
	/**
	 * Called at the start of most API methods. The property is read from the current thread's
	 * context each time.
	 */
	protected final void checkIfFinished() {
		WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (!webProperties.DISABLE_REQUEST_FINISH_CHECK.value && finished) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3070));
		}
	}
	
	public ThreadPoolManager getThreadPoolManager()
	{
		return tpoolManager;
	}

	/**
	 * The upgrade state moves from null to UPGRADE_REQUESTED in upgrade, then to UPGRADING and
	 * UPGRADED in performUpgrade.
	 */
	public boolean isUpgradeRequested() {
		return upgradeState == UpgradeState.UPGRADE_REQUESTED;
	}
	
	public boolean isUpgrading() {
		return upgradeState == UpgradeState.UPGRADING;
	}
	
	public boolean isUpgraded() {
		return upgradeState == UpgradeState.UPGRADED;
	}
	
	public HttpUpgradeHandler getHttpUpgradeHandler() {
		return associatedHttpUpgradeHandler;
	}
	
	public boolean supportNonblockingIO() {
		return true;
	}
	
	public void prepareEmulatedBlockingRead(NIOStreamHandler nonBlockingModeStreamHandler) {
		servletInputStreamImpl.prepareEmulatedBlockingRead(nonBlockingModeStreamHandler);
	}
	
	public boolean isUsingReader() {
		return usingReader;
	}
	
	boolean hasExpect100ContinueHeader() {
		return requestHeader.hasExpect100ContinueHeader();
	}
	
	public final RequestHeader getRequestHeader() {
		return requestHeader;
	}
	
	public boolean supportMessageStyleBody() {
		return false;
	}
	
	public boolean isHttp2() {
		return protocolVersion == ProtocolVersion.HTTP20; 
	}
	
	/**
	 * Returns 1 in this class; subclasses may override it.
	 */
	public int getStreamId() {
		return 1;
	}

	public static final String[] PROTOCOL_ARRAY = new String[] { "", "HTTP/0.9", "HTTP/1.0", "HTTP/1.1", "HTTP/2" };
	
	/**
	 * Outside HTTP/2 a no-op DummyPushBuilder is returned and a message is logged. Under HTTP/2
	 * the socket is an Http2StreamSocket, and push is offered only when ENABLE_PUSH is 1 in both
	 * the client and server settings. For example, a client value of 0 gives the dummy builder.
	 */
	public PushBuilder getPushBuilder() {
		if (protocolVersion != ProtocolVersion.HTTP20) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3550_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3550_LEVEL, JeusMessage_WebContainer2._3550);
			}
			return new DummyPushBuilder();
		}

		Http2StreamSocket socket = (Http2StreamSocket)this.socket;
		final int clientEnablePush = socket.getClientSettings().getSetting(Http2Settings.ENABLE_PUSH);
		final int serverEnablePush = socket.getServerSettings().getSetting(Http2Settings.ENABLE_PUSH);
		
		if (clientEnablePush == 1 && serverEnablePush == 1) {
			return new PushBuilderImpl(this);
		} else {
			if (logger.isLoggable(JeusMessage_WebContainer2._3556_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3556_LEVEL, JeusMessage_WebContainer2._3556);
			}
			return new DummyPushBuilder();
		}
	}
}
