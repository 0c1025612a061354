package jeus.servlet.engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.io.ServletOutputStreamWriter;
import jeus.servlet.engine.io.ServletPrintWriter;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.security.RedirectStrategy;
import jeus.servlet.util.CharsetMap;
import jeus.servlet.util.CookieUtil;
import jeus.servlet.util.JeusStackTraceWriter;
import jeus.util.ExecutionContext;
import jeus.util.HostInfo;
import jeus.util.JeusProperties;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

import org.apache.jasper.JasperException;

/**
 * The JEUS implementation of HttpServletResponse Interface. HttpServletResponseImpl keeps various response header
 * information.
 */
public class HttpServletResponseImpl implements HttpServletResponse, Serializable {
    private static final long serialVersionUID = 70L;
    // loggers
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");
    private static final JeusLogger encodingLogger = ServletLoggers.getLogger("jeus.servlet.encoding");

    /**
     * If set threshold is this value or over, a warning message will be shown. (only if warning msg is loggable) This
     * value is in bytes.
     */
    private static final int SET_BUFFER_SIZE_WANRING_THRESHOLD =
            Integer.getInteger("jeus.servlet.engine.SET_BUFFER_SIZE_WANRING_THRESHOLD", 10 * 1024 * 1024);

    private static final Locale jvmDefaultLocale = Locale.getDefault();
    private static final String CHARSET_STRING = "charset=";
    private static final char PARAMETER_IN_HEADER_VALUE_SEPARATOR = ';';
    private static final String CHARSET_STRING_WITH_SEPARATOR =
            PARAMETER_IN_HEADER_VALUE_SEPARATOR + CHARSET_STRING;
    public static final String CONTENT_TYPE_STRING = "Content-Type";
    public static final String CONTENT_LENGTH_STRING = "Content-Length";
    private static final String SET_COOKIE_STRING = "Set-Cookie";
    public static final String DEFAULT_HTTP_CHARSET = "ISO-8859-1";

    public static final String CHAR_CONVERSION_THRESHOLD_ATTR_NAME =
            "jeus.servlet.response.characterConversionSizeThreshold";

    public static final String TEST_FORCE_SELECTOR_TO_WRITE_ATTR_NAME = "jeus.test.servlet.forceSelectorToWrite";

    static final String CHECK_OUTPUT_STREAM_AND_WRITER_CONTEXT_NAME
            = "jeus.servlet.response.checkWriterAndOutputStream";

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance. US locale and
     * GMT give HTTP dates; for example, 0 formats as "Thu, 01 Jan 1970 00:00:00 GMT".
     */
    private static final ThreadLocal<SimpleDateFormat> tlResponseSdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

            sdf.setTimeZone(RequestUtil.GMT_TIMEZONE.get());
            return sdf;
        }
    };
    private final transient WebContainerManager webContainerMngr;
    // Request
    protected HttpServletRequestImpl request;
    // response headers
    private final Map<String, List<String>> headers = new HashMap<>();
    /**
     * Maps the lower-cased header name to the exact key used in headers, so lookups by any case
     * find the stored list. Every lookup by name goes through this map first, so a key present in
     * headers but missing here cannot be found by getHeader, getHeaders or containsHeader.
     */
    private final Map<String, String> lowerCaseHeaderNameToActualHeaderNameMap = new HashMap<>();
    private String contentType;
    private String forcedResponseEncoding;
    private String defaultResponseEncoding;
    private String characterEncoding;
    /**
     * -1 means no content length has been set.
     */
    private long contentLength = -1;
    /**
     * contains status codes and associated messages.
     */
    protected StatusLine statusLine;
    private Locale locale;

    // if the output is to be a binary stream.
    protected final transient WebServerOutputStream out;
    protected final transient ServletOutputStreamWriter cwriter;
    private boolean usingStream;

    // if the output is to be a charcter stream.
    private transient ServletPrintWriter writer;
    protected final transient ServletOutputStreamWriter swriter;
    private boolean usingWriter;

    protected boolean errorSent;

    protected boolean isErrorPage;

    private boolean finished;

    private transient Socket socket;

    // Auth related fields
    private transient MessageInfo messageInfo;
    private transient ServerAuthContext authContext;

    // if a redirect has been sent, further header and status changes are
    // ignored.
    protected boolean sendRedirected;

    // set when setContentType has changed the characterEncoding; setLocale
    // then no longer changes the character encoding.
    private boolean hasSetContentTypeChangedCharacterEncoding;
    private boolean isSetCharacterEncodingCalled;

    // flushedBuffer
    private boolean flushedBuffer;

    /**
     * Whether the encoding configuration of the request's context has been loaded.
     */
    private boolean characterEncodingConfigLoaded;

    private boolean hasPersistentConnection = true;

    private List<Cookie> cookies;

    public HttpServletResponseImpl(WebContainerManager webContainerMngr, WebServerOutputStream out) {
        this.webContainerMngr = webContainerMngr;
        this.out = out;
        cwriter = new ServletOutputStreamWriter(out);
        // Both writers write to the same output stream.
        swriter = new ServletOutputStreamWriter(out);
        forcedResponseEncoding = webContainerMngr.getForcedResponseEncoding();
        defaultResponseEncoding = webContainerMngr.getDefaultResponseEncoding();
        // A forced encoding takes precedence over the default one. Both may be null.
        if (forcedResponseEncoding != null) {
            characterEncoding = forcedResponseEncoding;
        } else {
            characterEncoding = defaultResponseEncoding;
        }

        locale = jvmDefaultLocale;
        cookies = new ArrayList<>();
        statusLine = new StatusLine(SC_OK, webContainerMngr.getDefaultHttpVersion());
    }

    public void setSocket(Socket socket) throws IOException {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Put request.
     */
    public void setRequest(HttpServletRequestImpl request) {
        this.request = request;
    }

    /**
     * Get request.
     */
    public HttpServletRequestImpl getRequest() {
        return request;
    }

    @Override
    public int getStatus() {
        return statusLine.status();
    }

    /********************* for HttpServletResponse interface method definitions *********************/

    /**
     * Methods guarded by <code>if(needToIgnore())</code> return immediately without doing anything if a redirect has
     * been sent, the response is already committed, or the content length is reached.
     *
     * @return true if the call should be ignored
     */
    private boolean needToIgnore() {
        // Header and status setters use this so they make no change after a redirect, after
        // commit, or once the declared length has been written.
        return (sendRedirected || isCommitted() || isContentLengthReached());
    }

    /**
     * Return the value of a header from the collection of headers in this response. If the named header does not exist,
     * this method will return null.
     *
     * @param name name of the header.
     * @return the value in string form contained in the header
     */
    @Override
    public String getHeader(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String actualName = lowerCaseHeaderNameToActualHeaderNameMap
                .get(StringUtil.toLowerCase(name));
        if (actualName == null) {
            return null;
        }
        List<String> values = headers.get(actualName);
        if (values != null && !values.isEmpty()) {
            return values.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the names of all headers of this response. The returned collection is backed by the header map of this
     * response.
     *
     * @return collection of header names
     */
    @Override
    public Collection<String> getHeaderNames() {
        // The returned set is the live key set of headers and holds names in their stored
        // spelling.
        return headers.keySet();
    }

    /**
     * Returns the header values associated with the given header name. If the given name not matches any, returns an
     * empty list. Otherwise a copy of the values is returned.
     *
     * @param name the header name.
     * @return the values of the header. Return not null.
     */
    @Override
    public Collection<String> getHeaders(String name) {
        if (name == null || name.isEmpty()) {
            return Collections.emptyList();
        }
        String actualName = lowerCaseHeaderNameToActualHeaderNameMap
                .get(StringUtil.toLowerCase(name));
        if (actualName == null) {
            return Collections.emptyList();
        } else {
            // A copy, so changes by the caller do not reach the response.
            return new ArrayList<>(headers.get(actualName));
        }
    }


    /**
     * Put the specified <code>value</code> to headers field with <code>name</code>.
     *
     * @param name
     * @param value
     */
    public void setHeaderInternal(String name, String value) {
        checkIfFinished();
        ArrayList<String> values = new ArrayList<>();
        values.add(value);
        // Only one spelling of a name is kept. Setting "content-type" after "Content-Type" removes
        // the old key and stores the list under the new spelling.
        String previousName = lowerCaseHeaderNameToActualHeaderNameMap.put(StringUtil.toLowerCase(name), name);
        if (previousName != null) {
            headers.remove(previousName);
        }
        headers.put(name, values);
    }

    /**
     * Sets a response header with the given name and value. If the header had already been set, the new value
     * overwrites the previous one. Content-Length and Content-Type headers are applied through
     * setContentLengthLong and setContentType.
     *
     * @param name  header name
     * @param value value
     */
    @Override
    public void setHeader(String name, String value) {
        if (name == null || name.isEmpty() || value == null) {
            return;
        }
        if (needToIgnore()) {
            return;
        }

        // A cheap first-character test before the case-insensitive comparison with Content-Length
        // and Content-Type.
        char cc = name.charAt(0);
        if ((cc == 'C') || (cc == 'c')) {
            if (setContentHeaders(name, value)) {
                return;
            }
        }
        setHeaderInternal(name, value);
    }

    /**
     * Sets a response header with the given name and date-value. The date is formatted in HTTP-date format. If the
     * header had already been set, the new value overwrites the previous one.
     *
     * @param name header name. No case normalization.
     * @param date Date-Value which is one of milliseconds from January 1, 1970.
     */
    @Override
    public void setDateHeader(String name, long date) {
        if (name == null || name.isEmpty()) {
            return;
        }
        if (needToIgnore()) {
            return;
        }
        SimpleDateFormat sdf = tlResponseSdf.get();
        setHeaderInternal(name, sdf.format(new Date(date)));
    }

    /**
     * Set int value as a header value for this response.
     *
     * @param name  header name.
     * @param value int value.
     */
    @Override
    public void setIntHeader(String name, int value) {
        if (name == null || name.isEmpty()) {
            return;
        }
        if (needToIgnore()) {
            return;
        }
        // http message header values should be treated as string
        setHeaderInternal(name, String.valueOf(value));
    }

    /**
     * Applies the value of a Content-Length or Content-Type header. An unparsable content length is logged and
     * ignored. If the name is neither Content-Length nor Content-Type, it does nothing and returns false.
     *
     * @param name  must not be null.
     * @param value the value of header field.
     * @return true if header name is Content-Length or Content-Type, otherwise false.
     */
    private boolean setContentHeaders(String name, String value) {
        checkIfFinished();
        if (name.equalsIgnoreCase(CONTENT_LENGTH_STRING)) {
            try {
                setContentLengthLong(Long.parseLong(value));
            } catch (NumberFormatException ignored) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3615_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3615_LEVEL, JeusMessage_WebContainer2._3615, value);
                }
            }

            // Returns true even when the value does not parse, so a bad Content-Length is never
            // stored as a raw header.
            return true;
        } else if (name.equalsIgnoreCase(CONTENT_TYPE_STRING)) {

            setContentType(value);

            return true;
        }
        return false;
    }

    public void addHeaderInternal(String name, String value) {
        checkIfFinished();
        List<String> values = headers.get(name);
        if (values != null) {
            values.add(value);
            headers.put(name, values);
        } else {
            values = new ArrayList<>();
            values.add(value);
            headers.put(name, values);
            // The lower-case mapping is recorded only when the exact name is added for the first
            // time.
            lowerCaseHeaderNameToActualHeaderNameMap.put(StringUtil.toLowerCase(name), name);
        }
    }

    /**
     * Adds a response header with the given name and value. This method allows response to have multiple headers with
     * the
     * same name.
     *
     * @param name  must not be null or empty or blank.
     * @param value must not be null.
     */
    @Override
    public void addHeader(String name, String value) {
        if (name == null || name.isEmpty() || value == null) {
            return;
        }
        if (needToIgnore()) {
            return;
        }

        char cc = name.charAt(0);
        if ((cc == 'C') || (cc == 'c')) {
            if (setContentHeaders(name, value)) {
                return;
            }
        }
        addHeaderInternal(name, value);
    }

    /**
     * Adds a response header with the given name and date-value. The date is specified in terms of milliseconds since
     * the epoch. This method allows response to have multiple headers with the same name.
     *
     * @param name header name. No case normalization.
     * @param date Date-Value which is one of milliseconds from January 1, 1970.
     */
    @Override
    public void addDateHeader(String name, long date) {
        if (name == null || name.isEmpty()) {
            return;
        }
        if (needToIgnore()) {
            return;
        }
        SimpleDateFormat sdf = tlResponseSdf.get();
        String dateValue = sdf.format(new Date(date));
        addHeaderInternal(name, dateValue);
    }

    /**
     * Set int value as a header value for this response. This method allows response to have multiple headers with the
     * same name.
     *
     * @param name  header name.
     * @param value value.
     */
    @Override
    public void addIntHeader(String name, int value) {
        if (name == null || name.isEmpty()) {
            return;
        }
        if (needToIgnore()) {
            return;
        }
        addHeaderInternal(name, String.valueOf(value));
    }

    /**
     * Checks whether a header with given name already exists in this response object.
     *
     * @param name the header name, case insensitive.
     * @return true if response has a header with the given name.
     */
    public boolean containsHeader(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        return lowerCaseHeaderNameToActualHeaderNameMap
                .containsKey(StringUtil.toLowerCase(name));
    }

    public List<String> removeHeader(String name) {
        List<String> removed = null;
        // Returns null when no such header exists. Unlike the setters, this is not blocked after
        // commit or redirect.
        String actualHeaderName = lowerCaseHeaderNameToActualHeaderNameMap.remove(StringUtil.toLowerCase(name));
        if (actualHeaderName != null) {
            removed = headers.remove(actualHeaderName);
        }
        return removed;
    }

    /**
     * Sets the status code for this response. This method is used to set the return status code when there are no errors
     * (for example, for the status codes SC_OK or SC_MOVED_TEMPORARILY). The default value is SC_OK.
     *
     * @param status the status code.
     */
    @Override
    public void setStatus(int status) {
        // If the status field is set more than once, the last value sent will be
        // used.
        statusLine.status(status);
    }

    /**
     * Set the status code and an associated message for this response. If this method is called more than once, the
     * last status code will be used.
     *
     * @param sc  the status code.
     * @param msg the associated description message string.
     * @deprecated due to ambiguous meaning of the message parameter. To set a status code use
     * {@link #setStatus}, to send
     * an error with a description use {@link #sendError}.
     */
    @Override
    @Deprecated
    public void setStatus(int sc, String msg) {
        checkIfFinished();

        if (needToIgnore()) {
            return;
        }
        statusLine.status(sc);
        statusLine.statusMessage(msg);
    }

    /**
     * Adds the cookie as Set-Cookie header(s), using the cookie charset encoding of the context.
     */
    @Override
    public void addCookie(Cookie cookie) {
        checkIfFinished();
        if (needToIgnore()) {
            return;
        }
        if (cookie == null) {
            return;
        }
        // The request and its context must be set. The cookie is recorded only after its headers
        // are added, and reset clears the record.
        ContextDescriptor contextDescriptor = request.getContext().getContextDescriptor();
        String cookieCharsetEncoding = CookieUtil.getCookieCharsetEncoding(contextDescriptor, request.getRequestQueryEncoding(true));
        boolean cookieUrlDecode = contextDescriptor.getCookieValueApplyEncodingRule();

        Map<String, List<String>> cookieHeaders =
                CookieUtil.getCookieHeaders(cookie, cookieCharsetEncoding, cookieUrlDecode);
        for (Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
            for (String value : entry.getValue()) {
                addHeaderInternal(entry.getKey(), value);
            }
        }
        // keep track of the added cookies
        cookies.add(cookie);
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    /**
     * Encodes the specified URL by including the session ID in it, or, if encoding is not needed, returns the URL
     * unchanged.
     *
     * @param url url to be encoded.
     * @return encoded url if encoding is needed; the unchanged url otherwise.
     */
    public String encodeURL(String url) {
        checkIfFinished();
        if (isEncodeable(makeAbsolute(url))) {
            // The session parameter goes between the path and the query. With cookie name "SID"
            // and id "ABC", "/app/a.jsp?x=1" becomes "/app/a.jsp;sid=ABC?x=1". The check runs on
            // the absolute form, but the rewrite uses the URL as given.
            int question = url.indexOf('?');
            String path = url;
            String query = "";
            if (question >= 0) {
                path = url.substring(0, question);
                query = url.substring(question);
            }
            StringBuilder sb = new StringBuilder(path);
            HttpSession session = request.getSession(false);
            if (session != null) {
                String cookieName = request.getContext().getSessionCookieDescriptor().getCookieName();
                sb.append(';').append(cookieName.toLowerCase()).append('=').append(session.getId());
            }
            sb.append(query);

            return sb.toString();
        }
        return url;
    }

    /**
     * This method has renamed to {@link #encodeURL}. It just calls encodeURL.
     *
     * @param url url to be changed.
     * @return the resulting url.
     * @deprecated
     */
    @Deprecated
    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    /**
     * Encodes the specified URL for use in the sendRedirect method, or, if encoding is not needed, returns the URL
     * unchanged. Behaves the same as {@link #encodeURL}.
     *
     * @param url url to be encoded.
     * @return encoded url if encoding is needed; the unchanged url otherwise.
     */
    public String encodeRedirectURL(String url) {
        return encodeURL(url);
    }

    /**
     * This method has renamed to {@link #encodeRedirectURL}. It just calls encodeRedirectURL.
     *
     * @param url the url to be changed.
     * @return the resulting url.
     * @deprecated
     */
    @Deprecated
    public String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    @Override
    public String getCharacterEncoding() {
        checkIfFinished();
        loadCharacterEncodingConfiguration();
        // Returns ISO-8859-1 when no encoding is configured, without storing it.
        String characterEncoding = this.characterEncoding;
        if (characterEncoding == null) {
            characterEncoding = DEFAULT_HTTP_CHARSET;
        }
        if (encodingLogger.isLoggable(JeusMessage_WebContainer2._3404_LEVEL)) {
            encodingLogger.log(JeusMessage_WebContainer2._3404_LEVEL, JeusMessage_WebContainer2._3404, characterEncoding);
        }
        return characterEncoding;
    }

    @Override
    public String getContentType() {
        checkIfFinished();
        loadCharacterEncodingConfiguration();
        String newContentType = contentType;
        WebProperties props = getContextProperties();
        // Appends the current encoding only when the type does not already carry one. For example,
        // "text/html" with UTF-8 becomes "text/html;charset=UTF-8". The stored contentType itself
        // is not changed.
        if (props.RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET.value) {
            String characterEncoding = this.characterEncoding;
            if ((characterEncoding != null) && (newContentType != null)
                    && (!newContentType.contains(CHARSET_STRING))) {
                StringBuilder builder = new StringBuilder(newContentType.length() + 16);
                builder.append(newContentType);
                builder.append(CHARSET_STRING_WITH_SEPARATOR);
                builder.append(characterEncoding);
                newContentType = builder.toString();
            }
        }
        return newContentType;
    }

    /**
     * Sets the character encoding to the specified value. Has no effect once the writer has been obtained or the
     * buffer has been flushed. A forced response encoding is only overridden when allowed
     * (see {@link WebProperties#V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING}).
     *
     * @param charset the character encoding name.
     */
    @Override
    public void setCharacterEncoding(String charset) {
        checkIfFinished();
        // The encoding is frozen once the writer is obtained or the buffer is flushed.
        if (usingWriter || flushedBuffer) {
            return;
        }
        loadCharacterEncodingConfiguration();
        WebProperties props = getContextProperties();
        // A forced response encoding can be replaced only when V6 compatibility is on or no
        // encoding is forced.
        if (props.V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING.value || canIgnoreForcedResponseEncoding()) {
            setCharacterEncodingInternal(charset, true);
            if (contentType != null) {
                String prevContentType = contentType;
                int pos;
                if ((pos = contentType.indexOf(CHARSET_STRING)) >= 0) {
                    // Replaces the charset value while keeping everything up to "charset=".
                    // Anything after the old value is dropped: "text/html; charset=EUC-KR; x=y"
                    // becomes "text/html; charset=UTF-8" for charset UTF-8.
                    contentType = contentType.substring(0, pos + CHARSET_STRING.length()) + charset;
                    if (!prevContentType.equalsIgnoreCase(contentType)) {
                        setHeaderInternal(CONTENT_TYPE_STRING, contentType);
                    }
                } else {
                    // With no charset in the content type, getContentType appends the current
                    // encoding when the context property asks for it.
                    setHeaderInternal(CONTENT_TYPE_STRING, getContentType());
                }
            } else {
                // no content type yet: use the default content type with this charset
                if (props.DEFAULT_CONTENT_TYPE.value != null) {
                    // With no content type yet, the context default type gets this charset.
                    // Without a default type, no header is written.
                    contentType = props.DEFAULT_CONTENT_TYPE.value + CHARSET_STRING_WITH_SEPARATOR + charset;
                    setHeaderInternal(CONTENT_TYPE_STRING, contentType);
                }
            }
        }
        // Set even when the encoding was not applied above. From then on, the configuration load
        // and setLocale leave characterEncoding alone.
        isSetCharacterEncodingCalled = true;
    }

    /**
     * Sets the Content-type header. If the content type contains a charset, the character encoding of this response
     * is changed to it (unless a forced response encoding applies), and the charset in the header is kept coherent
     * with the character encoding actually in use.
     *
     * @param contentType content type string (e.g., text/html; charset=KSC5601)
     */
    @Override
    public void setContentType(String contentType) {
        checkIfFinished();

        if (contentType == null) {
            this.contentType = null;
            // clear Content-Type header.
            removeHeader(CONTENT_TYPE_STRING);

            return;
        }

        setContentType(contentType, true);
    }

    /**
     * @param contentType the content type, not null
     * @param calledByAPI true if the charset of the content type overrides an explicitly set character encoding
     */
    private void setContentType(String contentType, boolean calledByAPI) {
        assert contentType != null;

        if (needToIgnore()) {
            return;
        }

        loadCharacterEncodingConfiguration();

        String encoding = null;
        // Once the writer exists its encoding is fixed, so a charset in the content type is not
        // applied to the encoding. It is still rewritten in the header below.
        if (!usingWriter) {
            encoding = RequestUtil.getCharsetFromContentType(contentType);
        }

        if ((encoding != null) && (canIgnoreForcedResponseEncoding())) {
            if (calledByAPI) {
                String prevCharEncoding = characterEncoding;
                setCharacterEncodingInternal(encoding, true);
                // Records that a content type changed the encoding. After that, setLocale no
                // longer picks a charset from the locale.
                if (((prevCharEncoding != null)
                        && (!prevCharEncoding.equalsIgnoreCase(characterEncoding)))
                        || ((prevCharEncoding == null)
                        && (characterEncoding != null))) {
                    hasSetContentTypeChangedCharacterEncoding = true;
                }
            } else {
                // The non-API path comes from setLocale. It does not enforce, so an encoding set
                // explicitly by setCharacterEncoding wins.
                setCharacterEncodingInternal(encoding, false);
            }
        }

        // Rewrites the charset value in the header to the encoding actually in use, keeping any
        // parameters after it. For example, with a forced encoding UTF-8 that may not be
        // overridden, "text/html; charset=EUC-KR; q=1" becomes "text/html; charset=UTF-8; q=1".
        int targetIndex = contentType.indexOf(CHARSET_STRING);
        if ((targetIndex >= 0) && (characterEncoding != null)) {
            targetIndex = targetIndex + CHARSET_STRING.length();
            String beforeCharset = contentType.substring(0, targetIndex);
            String afterCharset = contentType.substring(targetIndex);

            int end = afterCharset.indexOf(';');
            String otherParameters;
            if (end >= 0) {
                otherParameters = afterCharset.substring(end);
            } else {
                otherParameters = null;
            }

            StringBuilder builder = new StringBuilder(32);
            builder.append(beforeCharset);
            builder.append(characterEncoding);
            if (otherParameters != null) {
                builder.append(otherParameters);
            }
            contentType = builder.toString();
        }
        this.contentType = contentType;
        // The header gets getContentType(), which may add the charset.
        setHeaderInternal(CONTENT_TYPE_STRING, getContentType());
    }

    /**
     * Runs lazily because the request and its context are not known when the response is
     * constructed. It does nothing, and retries on the next call, while the request or its context
     * is null. After loading, the context values replace the container values taken in the
     * constructor, even when the context value is null.
     */
    private void loadCharacterEncodingConfiguration() {
        if (characterEncodingConfigLoaded) {
            return;
        }
        if (request != null) {
            Context context = request.getContext();
            if (context != null) {
                if (context.getForcedResponseEncoding() != null) {
                    forcedResponseEncoding = context.getForcedResponseEncoding();
                } else {
                    forcedResponseEncoding = null;
                }

                if (context.getDefaultResponseEncoding() != null) {
                    defaultResponseEncoding = context.getDefaultResponseEncoding();
                } else {
                    defaultResponseEncoding = null;
                }
                // An encoding chosen explicitly by setCharacterEncoding is not overwritten by the
                // configuration.
                if (!isSetCharacterEncodingCalled) {
                    if (forcedResponseEncoding != null) {
                        characterEncoding = forcedResponseEncoding;
                    } else {
                        characterEncoding = defaultResponseEncoding;
                    }
                }

                characterEncodingConfigLoaded = true;
            }
        }
    }

    /**
     * Changes the charset used by the internal writers to the specified encoding. Does nothing after the buffer has
     * been flushed, or if not enforced and setCharacterEncoding has already been called.
     *
     * @param encoding the new charset encoding name.
     */
    private void setCharacterEncodingInternal(String encoding, boolean enforce) {
        // Once the buffer has been flushed the encoding can no longer change.
        if (flushedBuffer) {
            return;
        }
        // Without enforce, an explicit setCharacterEncoding call wins.
        if (!enforce && isSetCharacterEncodingCalled) {
            return;
        }

        if (encodingLogger.isLoggable(Level.FINEST)) {
            // At FINEST the call trace is logged as well, to show which caller changed the
            // encoding.
            encodingLogger.log(Level.FINEST, JeusMessage_WebContainer2._3405, encoding, new ApplicationCallTrace());

        } else if (encodingLogger.isLoggable(JeusMessage_WebContainer2._3405_LEVEL)) {
            encodingLogger.log(
                    JeusMessage_WebContainer2._3405_LEVEL, JeusMessage_WebContainer2._3405, encoding);
        }

        // Both writers and characterEncoding always hold the same encoding after this method
        // applies a change.
        swriter.setEncoding(encoding);
        cwriter.setEncoding(encoding);
        characterEncoding = encoding;
    }

    private boolean canIgnoreForcedResponseEncoding() {
        if (forcedResponseEncoding == null) {
            return true;
        }
        WebProperties contextProperties = getContextProperties();
        return contextProperties.V6_COMPATIABLE_RESPONSE_FORCED_ENCODING.value;
    }

    @Override
    public void setContentLength(int len) {
        setContentLengthLong(len);
    }

    @Override
    public void setContentLengthLong(long len) {
        checkIfFinished();

        // A negative length is logged and ignored, leaving any earlier content length in place.
        if (len < 0) {
            // a negative content length is logged and ignored
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, JeusMessage_WebContainer2._3610,
                        len, new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3660)));

            } else if (logger.isLoggable(JeusMessage_WebContainer2._3610_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3610_LEVEL, JeusMessage_WebContainer2._3610, len);
            }
            return;
        }
        if (needToIgnore()) {
            return;
        }
        contentLength = len;

        setHeaderInternal(CONTENT_LENGTH_STRING, String.valueOf(len));
    }

    /**
     * Returns the content length caught by Content-length header. Notice that the Content-length does not mean the content
     * size
     * stored in the buffer.
     */
    public long getContentLengthLong() {
        return contentLength;
    }

    /**
     * Return java.util.Locale set in this response.
     *
     * @see javax.servlet.ServletResponse#getLocale()
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Set locale in this response. The <code>Content-Language</code> and might be <code>Content-Type</code> headers of
     * this response object will be replaced with correct values related to this locale information.
     *
     * @param loc locale.
     */
    @Override
    public void setLocale(Locale loc) {
        checkIfFinished();
        if (loc == null) {
            return;
        }
        if (needToIgnore()) {
            return;
        }
        locale = loc;
        WebProperties props = getContextProperties();
        // The property decides when Content-Language is written. When it is true, the header is
        // set before the writer check and always applied. When it is false, the header is set at
        // the end, so it is skipped once the writer is in use.
        if (props.APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE.value) {
            String contentLanguage = getContentLanguage(loc);
            setHeaderInternal("Content-Language", contentLanguage);
        }

        if (usingWriter) {
            return;
        }
        loadCharacterEncodingConfiguration();
        // The locale picks a charset only if no explicit encoding was set, no content type changed
        // the encoding, and no forced encoding applies.
        if ((!hasSetContentTypeChangedCharacterEncoding) && (!isSetCharacterEncodingCalled)
                && (forcedResponseEncoding == null)) {
            String localizedContentType = getLocalizedContentType(contentType, loc);
            if (localizedContentType == null) {
                String mappedCharsetEncoding = getMappedCharsetEncoding(loc);
                if (mappedCharsetEncoding != null) {
                    setCharacterEncodingInternal(mappedCharsetEncoding, false);
                }
            } else {
                setContentType(localizedContentType, false);
            }
        }
        if (!props.APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE.value) {
            String contentLanguage = getContentLanguage(loc);
            setHeaderInternal("Content-Language", contentLanguage);
        }
    }

    /**
     * Drops any parameters from the type and appends the charset mapped to the locale. It returns
     * null only when there is no type and no default content type. With no mapped charset, the
     * bare type is returned.
     */
    private String getLocalizedContentType(String type, Locale loc) {
        if (type == null) {
            WebProperties props = getContextProperties();
            if (props.DEFAULT_CONTENT_TYPE.value == null) {
                return null;
            } else {
                type = props.DEFAULT_CONTENT_TYPE.value;
            }

        }
        int semi = type.indexOf(';');
        if (semi != -1) {
            type = type.substring(0, semi);
        }
        String mappedCharset = getMappedCharsetEncoding(loc);
        if (mappedCharset != null) {
            type = type + CHARSET_STRING_WITH_SEPARATOR + mappedCharset;
        }
        return type;
    }

    /**
     * The context mapping, looked up by language and by the full locale string, takes precedence
     * over CharsetMap. The request must be set.
     */
    private String getMappedCharsetEncoding(Locale loc) {
        String mappedCharset = null;
        Context context = request.getContext();
        if (context != null) {
            mappedCharset = context.getEncoding(loc.getLanguage(), loc.toString());
        }

        if (mappedCharset == null) {
            mappedCharset = CharsetMap.getCharset(loc);
        }
        return mappedCharset;
    }


    /**
     * Return content language.
     *
     * @param loc Locale object.
     */
    protected final String getContentLanguage(Locale loc) {
        // For example, Locale "en_US" gives "en-US" and Locale "en" gives "en".
        String countryName = loc.getCountry();
        String contentLanguage;
        if (countryName.length() > 0) {
            contentLanguage = loc.getLanguage() + '-' + countryName;
        } else {
            contentLanguage = loc.getLanguage();
        }
        return contentLanguage;
    }

    /**
     * If content length has been set explicitly, it checks whether the content count has been reached or not. Only
     * checked in J2EE compatible mode.
     *
     * @return are we at content length?
     */
    private boolean isContentLengthReached() {
        // Checked only in J2EE compatible mode. A content length of 0 or an unset one (-1) never
        // counts as reached.
        if (!WebProperties.J2EE_COMPATIBLE.value) {
            return false;
        } else if (contentLength <= 0) {
            return false;
        }
        long count = getCurrentContentCount();
        return count >= contentLength;
    }

    /**
     * Returns the amount of content written so far, through the writer and the output stream.
     *
     * @return current content count.
     */
    public long getCurrentContentCount() {
        long count = 0;

        // Adds the writer's character count to the stream's byte count, so with multi-byte
        // encodings the total is a mix of characters and bytes.
        if (writer != null) {
            count = writer.getCharCount();
        }
        count += out.getContentCount();
        return count;
    }

    @Override
    public int getBufferSize() {
        return out.getBufferSize();
    }

    @Override
    public void setBufferSize(int size) throws IllegalStateException {
        if (isCommitted()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3472));
        }
        // Only a warning; the size is still applied.
        if (size >= SET_BUFFER_SIZE_WANRING_THRESHOLD
                && logger.isLoggable(JeusMessage_WebContainer2._3474_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3474_LEVEL, JeusMessage_WebContainer2._3474, size);
        }

        out.setBufferSize(size);
    }

    @Override
    public void flushBuffer() throws IOException {
        checkIfFinished();
        // After a redirect, flushing does nothing and flushedBuffer stays false.
        if (sendRedirected) {
            return;
        }
        out.forceFlush();
        flushedBuffer = true;
    }

    @Override
    public boolean isCommitted() {
        return out.isCommitted();
    }

    @Override
    public void reset() throws IllegalStateException {
        checkIfFinished();
        if (isCommitted()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3473));
        }
        contentLength = -1;
        // reset status and message
        statusLine.status(HttpServletResponse.SC_OK);
        statusLine.statusMessage(null);
        headers.clear();
        lowerCaseHeaderNameToActualHeaderNameMap.clear();
        cookies.clear();
        out.reset();
        resetWriters();
        contentType = null;
        locale = jvmDefaultLocale;
        // reset character encoding
        if (forcedResponseEncoding != null) {
            characterEncoding = forcedResponseEncoding;
        } else {
            characterEncoding = defaultResponseEncoding;
        }
        usingWriter = false;
        usingStream = false;
        isSetCharacterEncodingCalled = false;
        hasSetContentTypeChangedCharacterEncoding = false;
        // Forces the context encoding configuration to be read again on the next encoding-related
        // call.
        characterEncodingConfigLoaded = false;
    }

    private void resetWriters() {
        swriter.clear();
        cwriter.clear();
    }

    @Override
    public void resetBuffer() throws IllegalStateException {
        checkIfFinished();
        if (isCommitted()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
        }
        resetWriters();
        // Keeps headers, status and cookies; only the buffered content and the writers are
        // cleared.
        out.resetContent();
    }

    public WebServerOutputStream getOutputStreamInternal() {
        return out;
    }


    /**
     * Returns the web server output stream.
     *
     * @return the web server output stream.
     * @throws IllegalStateException if the writer is already in use and the check is enabled.
     */
    @Override
    public WebServerOutputStream getOutputStream() {
        checkIfFinished();

        // Later calls return the same stream without repeating the check or resetting the
        // encoding.
        if (usingStream) {
            return out;
        }

        Boolean check = (Boolean) ExecutionContext.getExecutionContext().get(
                CHECK_OUTPUT_STREAM_AND_WRITER_CONTEXT_NAME);
        // The writer-versus-stream check applies only when the execution context flag is true or
        // CTS is enabled. A missing flag counts as false.
        if (((check != null) && (check) || (JeusProperties.CTS_ENABLED)) && usingWriter) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3426));
        }
        String encoding = getCharacterEncoding();
        assert encoding != null;
        // The stream's character writer uses the same encoding as the response.
        // getCharacterEncoding never returns null.
        cwriter.setEncoding(encoding);
        out.setCharWriter(cwriter);
        usingStream = true;

        if (logger.isLoggable(JeusMessage_WebContainer2._3609_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3609_LEVEL, JeusMessage_WebContainer2._3609, encoding, cwriter.getEncoding());
        }
        return out;
    }

    /**
     * Returns a writer which is then used to send character text to client. If character encoding has not been set
     * explicitly, the ISO-8859-1 encoding is used.
     *
     * @return writer used in sending character text to the client.
     * @throws IllegalStateException if the output stream is already in use in non-blocking or CTS mode.
     * @see javax.servlet.ServletResponse#getWriter()
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        checkIfFinished();

        if (writer != null) {
            return writer;
        }
        // A writer is refused only when the stream is already in use and the output is
        // non-blocking or CTS mode is on. Otherwise the writer and the stream may both be used.
        if ((!out.isNonblockingMode() && (!JeusProperties.CTS_ENABLED)) || (!usingStream)) {
            writer = new ServletPrintWriter(swriter, messageInfo, authContext);
            String encoding = getCharacterEncoding();
            assert encoding != null;
            swriter.setEncoding(encoding);
            // This must run before usingWriter is set to true, because setCharacterEncoding
            // returns early once the writer is in use. characterEncoding is null here only when
            // neither the container nor the context configured an encoding. The call records
            // ISO-8859-1 as an explicit choice and updates the Content-Type header to match.
            if (characterEncoding == null) {
                setCharacterEncoding(DEFAULT_HTTP_CHARSET);
            }
            usingWriter = true;
            if (logger.isLoggable(JeusMessage_WebContainer2._3609_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3609_LEVEL, JeusMessage_WebContainer2._3609, encoding, swriter.getEncoding());
            }
            return writer;
        } else {
            throw new IllegalStateException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3427));
        }
    }

    @Override
    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        checkIfFinished();
        internalSendError(sc, msg, null);
    }

    /**
     * Jeus-specific method which sends an error response for the given status code and throwable.
     *
     * @param sc  status code.
     * @param msg message to be contained in response message.
     * @param t   the cause of the error, may be null.
     * @throws IOException if I/O error occurs.
     */
    public void sendError(int sc, String msg, Throwable t) throws IOException {
        internalSendError(sc, msg, t);
    }

    /**
     * If an error page is configured in the context for the status code or throwable, the request is forwarded to it.
     * Otherwise an html error page is sent. The response is flushed and closed afterwards.
     *
     * @param sc  status code.
     * @param msg message to be contained in response message.
     * @throws IOException if I/O error occurs.
     */
    private void internalSendError(int sc, String msg, Throwable t) throws IOException {
        // An error cannot be sent on a committed response.
        if (isCommitted()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3470));
        }

        errorSent = true;
        statusLine.status(sc);

        Context context = request.getContext();
        // With no context there is no error page mapping, so the built-in page is sent and the
        // response is closed.
        if (context == null) {
            sendHtmlErrorPage(sc, msg, t);
            flushBuffer();
            close();
            return;
        }

        // Once forwarded to an error page, do not look up an error page again,
        // so that an error raised by the error page itself cannot loop forever.
        String path = null;
        // isErrorPage stays true once an error page has been dispatched. A second sendError during
        // that dispatch never looks up an error page again, so an error page that itself fails
        // cannot loop.
        if (!isErrorPage) {
            path = context.getErrorPage(String.valueOf(sc), t);
        }

        if (path != null) {
            this.isErrorPage = true;
            RequestDispatcherImpl rd = context.getRequestDispatcher(path);
            request.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.ERROR);
            request.setAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH", rd.getPath());
            request.setAttribute("javax.servlet.error.status_code", sc);
            if (t != null) {
                Class  typeAttr;
                Throwable throwableAttr;
                String msgAttr;
                // For a ServletException with a root cause, the root cause supplies the exception
                // type, the exception and the message attribute, and msg is not used.
                if (t instanceof ServletException) {
                    Throwable rootCause = ((ServletException) t).getRootCause();
                    if (rootCause != null) {
                        typeAttr = rootCause.getClass();
                        throwableAttr = rootCause;
                        msgAttr = rootCause.getMessage();
                    } else {
                        typeAttr = t.getClass();
                        throwableAttr = t;
                        msgAttr = msg;
                    }
                } else {
                    typeAttr = t.getClass();
                    throwableAttr = t;
                    msgAttr = msg;
                }

                request.setAttribute("javax.servlet.error.exception_type", typeAttr);
                request.setAttribute("javax.servlet.error.exception", throwableAttr);
                request.setAttribute("javax.servlet.error.message", msgAttr);
            } else {
                request.setAttribute("javax.servlet.error.message", msg);
            }

            request.setAttribute("javax.servlet.error.request_uri", request.getRequestURI());
            String servletName = null;
            ExecutionWrapper wrapper = request.getExecutionWrapper();
            if (wrapper != null) {
                servletName = wrapper.getName();
                if (servletName != null) {
                    request.setAttribute("javax.servlet.error.servlet_name", servletName);
                }
            }

            try {
                // reset clears all headers and the status. Set-Cookie values added before the
                // error are saved and restored so the error page still delivers them. Only the
                // exact key "Set-Cookie" is kept. The status is put back because reset sets it to
                // 200.
                List<String> setCookieValues = headers.get(SET_COOKIE_STRING);
                reset();
                // restore the status code after the reset
                statusLine.status(sc);
                if (setCookieValues != null) {
                    headers.put(SET_COOKIE_STRING, setCookieValues);
                    lowerCaseHeaderNameToActualHeaderNameMap.put(StringUtil.toLowerCase(SET_COOKIE_STRING), SET_COOKIE_STRING);
                }
                rd.forward(request, this);
            } catch (java.lang.IllegalStateException ise) {
                try {
                    rd.include(request, this);
                } catch (ServletException se) {
                    sendHtmlErrorPage(sc, msg, t);
                }
            } catch (ServletException se) {
                sendHtmlErrorPage(sc, msg, t);
            }
        } else {
            sendHtmlErrorPage(sc, msg, t);
        }
        // Every path ends by flushing and closing the response.
        flushBuffer();
        close();
        return;
    }

    /**
     * This is a utility method that creates a default error message.
     *
     * @param sc  status code.
     * @param msg error message string.
     * @return default internal error response body (text/html)
     */
    protected static StringBuilder getHtmlBody(int sc, String msg) {
        StringBuilder htmlBody = getPartialHtmlBody(sc, msg);
        htmlBody.append("\t\t</TABLE>\r\n");
        htmlBody.append("\t</BODY>\r\n");
        htmlBody.append("</HTML>");
        return htmlBody;
    }

    private static StringBuilder getPartialHtmlBody(int sc, String msg) {
        String statusStr = StatusLine.statusMessage(sc);
        String title = sc + " " + statusStr;
        StringBuilder buf = new StringBuilder();
        buf.append("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n");
        buf.append("<HTML>\r\n\t<HEAD>\r\n\t\t<TITLE>").append(title).append("</TITLE>\r\n");
        buf.append("<!--style> <H1 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:22px;} H2 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:16px;} H3 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:14px;} BODY {font-family:Courier,Tahoma,Arial,sans-serif;color:black;background-color:white;} B {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;} P {font-family:Courier,Tahoma,Arial,sans-serif;background:white;color:black;font-size:12px;}A {color : black;}A.name {color : black;}HR {color : #525D76;}></style-->\r\n");
        buf.append("\t</HEAD>\r\n");
        buf.append("\t<BODY>\r\n\t\t<hr align=\"center\" noShade>\r\n\t\t<br>\r\n");
        buf.append("\t\t<TABLE cellSpacing=\"5\" cellPadding=\"5\" width=\"100%\" bgColor=\"#ffffff\" border=\"0\">\r\n\t\t\t<TR>\r\n\t\t\t\t<TD bgColor=\"#b2b2b2\">\r\n");
        buf.append("\t\t\t\t\t<STRONG><FONT size=\"5\"><FONT face=\"Courier\">&nbsp; </FONT><FONT face=\"Arial\">").
                append("HTTP Status&nbsp;<FONT color=\"#6600cc\">:&nbsp;").append(sc).append(" - ").
                append(title).append("</FONT></FONT></FONT></STRONG>\r\n");
        buf.append("\t\t\t\t</TD>\r\n\t\t\t</TR>\r\n\t\t</TABLE>\r\n");
        buf.append("\t\t<br>\r\n\t\t<hr align=\"center\" noShade>\r\n\t\t<br>\r\n");
        buf.append("\t\t<TABLE cellSpacing=\"5\" cellPadding=\"5\" width=\"100%\" bgColor=\"#ffffff\" border=\"0\">\r\n");

        if (msg != null) {
            buf.append("\t\t\t<TR>\r\n\t\t\t\t<TD vAlign=\"top\" align=\"right\" width=\"140\" bgColor=\"#e0e0e0\">\r\n").
                    append("\t\t\t\t\t<P align=\"center\"><FONT face=\"Courier\" color=\"#0a246a\" size=\"4\"><STRONG>").
                    append("Description").append("</STRONG></FONT></P>\r\n\t\t\t\t</TD>\r\n\t\t\t\t<TD bgColor=\"#f0e0e0\">\r\n");
            buf.append("\t\t\t\t\t<DIV align=\"left\"><PRE><FONT face=Courier size=4>").append(msg).append("</FONT></PRE></DIV>\r\n\t\t\t\t</TD>\r\n\t\t\t</TR>\r\n");
        }
        return buf;
    }

    protected void sendHtmlErrorPage(int sc, String msg, Throwable t) throws IOException {
        // Throws IllegalStateException if the response is already committed. Only the body is
        // cleared, and headers stay.
        resetBuffer();

        // A configured default error page is sent byte for byte in place of the generated page. No
        // message or stack trace is included.
        byte[] defaultErrorPage = webContainerMngr.getWebContainerDescriptor().getDefaultErrorPage();
        if (defaultErrorPage != null) {
            setContentType("text/html");
            sendBodyText(defaultErrorPage);
            return;
        }

        // Naming the charset in the header keeps it in step with the encoding sendBodyText uses to
        // turn the page into bytes.
        setContentType("text/html;charset=" + getCharacterEncoding());

        boolean attachStacktraceOnError;
        if (request.getContext() != null) {
            attachStacktraceOnError = request.getContext().isAttachStacktrace();
        } else {
            attachStacktraceOnError = webContainerMngr.isAttachStacktraceOnError();
        }

        // Only the less-than sign is escaped in the message.
        msg = replaceScriptStart(msg);
        StringBuilder buf = getPartialHtmlBody(sc, msg);

        // A stack trace is attached only when the context, or without a context the container,
        // enables it and a throwable was given.
        if (attachStacktraceOnError && t != null) {
            sendErrorText(buf.toString(), t);
        } else {
            buf.append("\t\t</TABLE>\r\n");
            buf.append("\t</BODY>\r\n");
            buf.append("</HTML>");
            sendBodyText(buf.toString());
        }
    }

    /**
     * Sends a redirect to the given location with status 302 (temporary) or 301 (permanent) and a short html body.
     * The {@link RedirectStrategy} of the context, if it exists, builds the redirect URL; otherwise the location is
     * made absolute. If <b>location</b> is null, nothing is done.
     *
     * @throws IOException
     */
    public void sendRedirectInternal(String location, boolean isTemporary) throws IOException {
        // A second redirect is silently ignored. This check comes before the commit check, so it
        // does not throw even on a committed response.
        if (sendRedirected) {
            return;
        }
        if (isCommitted()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3469));
        }
        // A null location is ignored only after the commit check, so a committed response still
        // throws.
        if (location == null) {
            return;
        }
        RedirectStrategy redirectStrategy = request.getContext().getRedirectStrategy();
        if (redirectStrategy != null) {
            try {
                location = redirectStrategy.makeRedirectURL(request, location);
            } catch (Exception e) {
                throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3149), e);
            }
        } else {
            location = makeAbsolute(location);
        }
        // Discards anything buffered so far so that only the redirect body is sent.
        out.reset();

        // resets the writers
        swriter.clear();
        cwriter.clear();
        request.postProcessSession();
        // sets status code to temporary or permanent redirect.
        if (isTemporary) {
            setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        } else {
            setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
        }
        // The status and content type are set here, before sendRedirected is true, so needToIgnore
        // lets them through.
        setContentType("text/html");
        setHeaderInternal("Location", location);
        StringBuilder buf = new StringBuilder();

        String message = JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3661);
        // escape the location for use inside the html attribute
        String escapedLocation = location.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
        buf.append("<head><title>")
                .append(message)
                .append("</title>")
                .append("<!--style> <H1 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:22px;} H2 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:16px;} H3 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:14px;} BODY {font-family:Courier,Tahoma,Arial,sans-serif;color:black;background-color:white;} B {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;} P {font-family:Courier,Tahoma,Arial,sans-serif;background:white;color:black;font-size:12px;}A {color : black;}A.name {color : black;}HR {color : #525D76;}></style-->\r\n")
                .append("</head>\r\n").append("<body><h1>").append(message).append("</h1>\r\n").append(message).append(" <a href=\"").
                append(escapedLocation).append("\">").append("here</a>.").append("<p>\r\n").append("</body>\r\n");

        sendBodyText(buf.toString());
        close();
        // Set last on purpose. Until now needToIgnore is false, so the setContentType,
        // setContentLength and Location calls above take effect. From here on, header and status
        // changes guarded by needToIgnore are dropped.
        sendRedirected = true;
    }

    /**
     * Sends a temporary redirect to the given location. See {@link #sendRedirectInternal(String, boolean)}.
     */
    @Override
    public void sendRedirect(String location) throws IOException {
        checkIfFinished();

        sendRedirectInternal(location, true);
    }

    /**
     * Sends html response to client as binary format. It automatically sets the content-length header appropriately.
     *
     * @param text the body bytes
     * @throws IOException when io error occurs while sending response to client.
     */
    private void sendBodyText(byte[] text) throws IOException {
        try {
            // sets content-length.
            setContentLength(text.length);
            out.write(text);

        } catch (java.lang.IllegalStateException ise) {
            // On IllegalStateException the same bytes are written through getOutputStream instead.
            ServletOutputStream out = getOutputStream();
            // in case of IllegalStateException, write through the output stream obtained by getOutputStream.
            out.write(text);
        }
    }

    /**
     * Sends the string encoded with the response character encoding, setting the Content-Length header.
     *
     * @param s string object.
     */
    private void sendBodyText(String s) throws IOException {
        byte[] b;
        try {
            // Encodes with the response encoding so Content-Length counts bytes, not characters.
            // On an unknown encoding the platform default is used, and the length still matches
            // the bytes written.
            b = s.getBytes(getCharacterEncoding());
        } catch (UnsupportedEncodingException uee) {
            b = s.getBytes();
        }
        setContentLength(b.length);
        out.write(b);
    }

    /**
     * Each stack trace is printed into tempsw, escaped for both angle brackets, and cleared before
     * reuse. The page is assembled in sw and printed once through pw. No Content-Length is set on
     * this path.
     */
    private void sendErrorText(String s, Throwable t) throws IOException {
        ServletPrintWriter pw = new ServletPrintWriter(swriter, messageInfo, authContext);

        JeusStackTraceWriter sw = new JeusStackTraceWriter(swriter);
        JeusStackTraceWriter tempsw = new JeusStackTraceWriter(swriter);

        swriter.setEncoding(getCharacterEncoding());

        try {
            sw.write(s);
            String msg;
            sw.write("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>error dump</B></TD><TD><PRE>\n");
            t.printStackTrace(tempsw);
            msg = tempsw.getString();
            msg = replaceScriptStart(msg);
            msg = replaceScriptEnd(msg);
            sw.write(msg);
            tempsw.clear();
            sw.write("</PRE></TD></TR>\n");
            if (t instanceof ServletException) {
                Throwable root = ((ServletException) t).getRootCause();
                if (root != null) {
                    sw.write("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>root cause</B></TD><TD><PRE>\n");
                    root.printStackTrace(tempsw);
                    msg = tempsw.getString();
                    msg = replaceScriptStart(msg);
                    msg = replaceScriptEnd(msg);
                    sw.write(msg);
                    tempsw.clear();
                    sw.write("</PRE></TD></TR>\n");
                }

                if ((root != null) && (root instanceof JasperException)) {
                    Throwable cause = ((JasperException) root).getRootCause();
                    if (cause != null) {
                        sw.write("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>cause</B></TD><TD><PRE>\n");
                        cause.printStackTrace(tempsw);
                        msg = tempsw.getString();
                        msg = replaceScriptStart(msg);
                        msg = replaceScriptEnd(msg);
                        sw.write(msg);
                        tempsw.clear();
                        sw.write("</PRE></TD></TR>\n");
                    }
                }
            }
            sw.write("</TABLE>\n");
            sw.write("</BODY></HTML>\n");
            msg = sw.getString();
            pw.println(msg);
            pw.flush();
        } catch (java.lang.IllegalStateException ise) {
            PrintWriter pw2 = new ServletPrintWriter(swriter, messageInfo, authContext);
            String msg;
            sw.write(s);
            sw.write("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>error dump</B></TD><TD><PRE>\n");
            t.printStackTrace(tempsw);
            msg = tempsw.getString();
            msg = replaceScriptStart(msg);
            msg = replaceScriptEnd(msg);
            sw.write(msg);
            tempsw.clear();
            sw.write("</PRE></TD></TR>\n");
            if (t instanceof ServletException) {
                Throwable root = ((ServletException) t).getRootCause();
                if (root != null) {
                    sw.write("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>root cause</B></TD><TD><PRE>\n");
                    root.printStackTrace(tempsw);
                    msg = tempsw.getString();
                    msg = replaceScriptStart(msg);
                    msg = replaceScriptEnd(msg);
                    sw.write(msg);
                    tempsw.clear();
                    sw.write("</PRE></TD></TR>\n");
                }
            }
            sw.write("</TABLE>\n");
            sw.write("</BODY></HTML>\n");
            msg = sw.getString();
            pw2.println(msg);
            pw2.flush();
        }
    }

    /**
     * Shuts down internal output stream for binary and character data sent to client.
     *
     * @throws IOException when error occurs at internal writers.
     */
    protected void close() throws IOException {
        if (out != null) {
            out.close();
        }
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * Undoes the closing of the writer or, if there is none, of the first available internal writer or stream.
     */
    public final void unclose() {
        if (writer != null) {
            writer.unclose();
        } else if (swriter != null) {
            swriter.unclose();
        } else if (cwriter != null) {
            cwriter.unclose();
        } else if (out != null) {
            out.unclose();
        }
    }

    public Object getConnection() {
        return socket;
    }

    /**
     * Closes the connection of this response, e.g. when asynchronous processing gives up on it.
     *
     * @param reason why the connection is closed
     * @param t      the error that caused it, may be null
     */
    public void finishConnection(String reason, Throwable t) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, reason + ": " + socket, t);
        }
        if (socket != null) {
            // An error while closing is ignored. With no socket, the method only logs.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private String replaceScriptStart(String msg) {
        // For example, "a<b" becomes "a&lt;b". Ampersands are left as they are.
        if (msg != null && msg.contains("<")) {
            StringTokenizer tok = new StringTokenizer(msg, "<", true);
            StringBuilder buf = new StringBuilder();
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                if (token.equals("<")) {
                    buf.append("&lt;");
                } else {
                    buf.append(token);
                }
            }
            return buf.toString();
        }
        return msg;
    }

    private String replaceScriptEnd(String msg) {
        if (msg != null && msg.contains(">")) {
            StringTokenizer tok = new StringTokenizer(msg, ">", true);
            StringBuilder buf = new StringBuilder();
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                if (token.equals(">")) {
                    buf.append("&gt;");
                } else {
                    buf.append(token);
                }
            }
            return buf.toString();
        }
        return msg;
    }

    public StatusLine getStatusLine() {
        WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
        // When enabled, this overwrites the stored protocol with the request's, so later calls
        // also see it.
        if (props.USE_HTTP_REQUEST_VERSION_FOR_RESPONSE.value) {
            String requestProtocol = request.getProtocol();
            if (requestProtocol != null) {
                statusLine.protocol(requestProtocol);
            }
        }
        return statusLine;
    }


    /**
     * do final flush and some data handling to finish the response.
     *
     * @return the result of the final flush of the output stream; true if there is no output stream
     * @throws IOException
     */
    public boolean finish() throws IOException {
        // This local shadows the field. The field is set only by clearing.
        boolean finished = true;
        try {
            if (out != null) {
                finished = out.finalFlush();
            }
        } catch (SocketException se) {
            // A SocketException is rethrown only when the target is an intermediary. Otherwise it
            // is swallowed, and finished stays true, so the stream is still finished in cleanup.
            if (out.isTargetIntermediary()) {
                throw se;
            }
        } finally {
            cleanUpOutputStream(finished);
        }
        return finished;
    }

    void cleanUpOutputStream(boolean finished) {
        if (out != null) {
            // An unset content length (-1) is replaced by the bytes actually written, so
            // getContentLengthLong and getResponseInfo report it after finishing.
            if (contentLength == -1) {
                contentLength = out.getContentCount();
            }
            if (finished) {
                out.finish();
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    protected String getResponseInfo() {
        ExecutionWrapper wrapper = request.getExecutionWrapper();
        String servletName = "unknown";
        if (wrapper != null) {
            servletName = wrapper.getClassName();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("response to ").append(request.getRemoteAddr()).append(':')
                .append(request.getRemotePort()).append(". servlet = ").append(servletName)
                .append(", contentLength = ").append(contentLength);
        return builder.toString();
    }

    /**
     * Returns the live header map, so changes bypass the lower-case name map.
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public boolean errorSent() {
        return this.errorSent;
    }

    public void setKeepAlive() {
        out.setKeepAlive();
    }

    public void unsetKeepAlive() {
        out.unsetKeepAlive();
    }

    /**
     * The request must be set. Without a context, the container properties apply.
     */
    private WebProperties getContextProperties() {
        Context context = request.getContext();
        if (context != null) {
            return context.getContextProperties();
        }
        return webContainerMngr.getContainerProperties();
    }

    /**
     * Rewriting happens only for a non-fragment location, an existing session, a session id not
     * taken from a cookie, and forced URL rewriting.
     */
    private boolean isEncodeable(String location) {
        if (location == null) {
            return false;
        }
        if (location.startsWith("#")) {
            return false;
        }

        HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }
        if (request.isRequestedSessionIdFromCookie()) {
            return false;
        }
        if (!request.forceURLRewriting()) {
            return false;
        }

        return doIsEncodeable(session, location);
    }

    /**
     * Checks whether the given location points to this server and context and does not already contain the session
     * id, so that the session id may be appended to it. Always true if the session is shared.
     *
     * @param session
     * @param location
     * @return
     */
    private boolean doIsEncodeable(HttpSession session, String location) {
        // A shared session always allows rewriting, without checking the host or path.
        Context context = request.getContext();
        if (context != null && context.isSessionShared()) {
            return true;
        }
        URL url;
        try {
            url = new URL(location);
        } catch (MalformedURLException e) {
            return false;
        }
        if (!request.getScheme().equalsIgnoreCase(url.getProtocol())) {
            return false;
        }
        if (!request.getServerName().equalsIgnoreCase(url.getHost())) {
            return false;
        }
        int serverPort = request.getServerPort();
        int urlPort = url.getPort();
        // A URL without a port is compared with the default port: 443 for https, 80 otherwise.
        if (urlPort == -1) {
            if ("https".equals(url.getProtocol())) {
                urlPort = 443;
            } else {
                urlPort = 80;
            }
        }
        if (serverPort != urlPort) {
            return false;
        }
        String contextPath = null;
        if (context != null) {
            contextPath = context.getContextPath();
        }

        if (contextPath != null) {
            String file = url.getFile();
            if ((file == null) || (!file.startsWith(contextPath))) {
                return false;
            }

            String cookieName = request.getContext().getSessionCookieDescriptor().getCookieName();
            // Refuses a URL that already carries this session id, so encodeURL never appends it
            // twice.
            if (file.contains(";" + cookieName.toLowerCase() + "=" + session.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the location into an absolute URL using the scheme, host and port of the request. Relative locations
     * are resolved against the directory of the request URI.
     *
     * Used by RedirectStrategy
     *
     * @param location
     * @return
     */
    public String makeAbsolute(String location) {
        if (location == null) {
            return location;
        }
        boolean leadingSlash = location.startsWith("/");
        if (location.startsWith("//")) {
            StringBuilder redirectURL = new StringBuilder();
            String scheme = request.getScheme();
            redirectURL.append(scheme);
            redirectURL.append(':');
            redirectURL.append(location);
            return redirectURL.toString();
        } else if (leadingSlash || !hasScheme(location)) {
            StringBuilder redirectURL = new StringBuilder();

            String scheme = request.getScheme();
            String hostName = request.getServerName();

            int portInt = request.getServerPort();

            HostInfo hostInfo = new HostInfo(hostName, portInt);
            try {
                redirectURL.append(scheme);
                redirectURL.append("://");
                if ((scheme.equals("http") && (portInt != 80)) ||
                        (scheme.equals("https") && (portInt != 443))) {
                    redirectURL.append(hostInfo.composeServerAddress());
                } else {
                    redirectURL.append(hostName);
                }

                if (!leadingSlash) {
                    String relativePath = request.getDecodedRequestURI();
                    if (relativePath == null) {
                        relativePath = "/";
                    }
                    // A request URI "/" gives an empty prefix, then "/". A URI without any '/'
                    // makes substring fail, which surfaces as IllegalArgumentException.
                    int pos = relativePath.lastIndexOf('/');
                    relativePath = relativePath.substring(0, pos);
                    redirectURL.append(relativePath);
                    redirectURL.append('/');
                }
                redirectURL.append(location);
            } catch (Exception e) {
                // Any failure while building the URL is reported as IllegalArgumentException
                // carrying the location.
                throw new IllegalArgumentException(location);
            }
            return redirectURL.toString();
        }
        return location;
    }

    /**
     * Determine if a URI string has a scheme component.
     */
    private boolean hasScheme(String uri) {
        int len = uri.length();
        for (int i = 0; i < len; i++) {
            char c = uri.charAt(i);
            if (c == ':') {
                return (i > 0);
            } else if (!RequestUtil.isSchemeChar(c)) {
                return (false);
            }
        }
        return (false);
    }

    public void setMessageInfo(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    public void setAuthContext(ServerAuthContext authContext) {
        this.authContext = authContext;
    }


    /**
     * Whether the connection is closed on exit; always false here.
     */
    public boolean isCloseOnExit() {
        return false;
    }

    protected final void checkIfFinished() {
        WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();

        // After clearing marks the response finished, every method calling this throws unless the
        // context disables the check.
        if ((!webProperties.DISABLE_REQUEST_FINISH_CHECK.value) && finished) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3071)); //$NON-NLS-1$
        }
    }

    public void setHasPersistentConnection(boolean hasPersistentConnection) {
        this.hasPersistentConnection = hasPersistentConnection;
    }

    public boolean hasPersistentConnection() {
        return hasPersistentConnection;
    }

    public void clearing(boolean socketReused) {
        finished = true;
    }

    public void prepareEmulatedBlockingWrite(NIOStreamHandler nonBlockingModeStreamHandler) {
        out.prepareEmulatedBlockingWrite(nonBlockingModeStreamHandler);
    }

    public boolean isUsingWriter() {
        return usingWriter;
    }

    protected void beforeFinish() {
    }

    protected void afterFinish() {
    }

    public Map<String, String> getLowerCaseHeaderNameToActualHeaderNameMap() {
        return lowerCaseHeaderNameToActualHeaderNameMap;
    }
}
