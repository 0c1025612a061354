package jeus.servlet.engine.io;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.ProtocolVersion;
import jeus.servlet.engine.RequestUtil;
import jeus.servlet.engine.StatusLine;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.util.CookieUtil;
import jeus.util.JeusVersion;

/**
 * This class gathers all of information related to http response header.
 */
public class ResponseInfo {
    /**
     * RFC 1123 style HTTP date. It is formatted with Locale.US and GMT so day and month names stay
     * English whatever the default locale is.
     */
    private static final String DATE_HEADER_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
    private static final String TRANSFER_ENCODING_STRING = "Transfer-Encoding";

    public static final String CONNECTION_HEADER_NAME = "Connection";

    public static final String CONTENT_LENGTH_HEADER_NAME = "Content-Length";

    public static final String CONTENT_ENCODING_HEADER_NAME = "Content-Encoding";

    private final Calendar calendar;
    private final SimpleDateFormat dateHeaderFormat;

    private HttpServletResponseImpl response;
    private HttpServletRequestImpl request;

    final Map<String, List<String>> customHeaderList;

    private final boolean isStaticResource;

    private final StatusLine statusLine;
    private long contentLength;

    /* value of ResponseHeaderEncoding property of a servlet context. */
    private String encoding;

    /**
     * Building a ResponseInfo already changes the response: the session id cookie is added to its
     * headers here.
     */
    public ResponseInfo(HttpServletRequestImpl request, HttpServletResponseImpl response) {
        this.request = request;
        this.response = response;
        customHeaderList = request.getWebContainerManager().getCustomHeaderList();
        statusLine = response.getStatusLine();
        // Content length is read once here. Later changes on the response are not seen by
        // getContentLength.
        contentLength = response.getContentLengthLong();
        calendar = RequestUtil.GREGORIAN_CALENDAR.get();
        // SimpleDateFormat is not thread-safe, so each instance builds its own formatter instead
        // of sharing one.
        dateHeaderFormat = new SimpleDateFormat(DATE_HEADER_PATTERN, Locale.US);
        dateHeaderFormat.setTimeZone(RequestUtil.GMT_TIMEZONE.get());

        WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
        encoding = props.RESPONSE_HEADER_ENCODING.value;
        ExecutionWrapper executionWrapper = response.getRequest().getExecutionWrapper();
        // A missing execution wrapper counts as a non-static resource.
        isStaticResource = executionWrapper != null && executionWrapper.isResourceServlet();

        /* Adds the session id cookie to the response header if a session was created for this request */
        addSessionCookie();
    }

    /**
     * Returns all response header values mapped by the header name.
     * @param name Response header name
     * @return All response header values mapped by the header name
     */
    public Collection<String> getHeaders(String name) {
        return response.getHeaders(name);
    }

    /**
     * Returns all response headers.
     * @return All response headers
     */
    public Map<String, List<String>> getHeaderMap() {
        return response.getHeaders();
    }

    public Map<String, List<String>> getCustomHeaderMap() {
        return customHeaderList;
    }

    /**
     * Adds Date header to the http response header
     */
    public ResponseInfo addDateHeader() {
        calendar.setTime(new Date());
        response.setHeader("Date", dateHeaderFormat.format(calendar.getTime()));
        return this;
    }

    /**
     * Adds Server header to the http response header
     */
    public ResponseInfo addServerHeader() {
        final WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
        if (props.RESPONSE_HEADER_INCLUDE_SERVER_INFO.value) {
            response.setHeader("Server", JeusVersion.getVersion());
        }
        return this;
    }

    /**
     * Adds Content-Length header to the http response header
     */
    public ResponseInfo addContentLength(long length) {
        // If we can specify the body's length, use the Content-Length header
        response.addHeader(CONTENT_LENGTH_HEADER_NAME, String.valueOf(length));
        return this;
    }

    /**
     * @return removed value list associated with Content-Length name
     */
    public List<String> removeContentLength() {
        // addContentLength appends rather than replaces. Remove the old values first, or the
        // response ends up with several Content-Length values.
        return response.removeHeader(CONTENT_LENGTH_HEADER_NAME);
    }

    /**
     * Adds connection header to the http response header
     */
    public ResponseInfo addConnectionHeader(boolean keepAlive) {
        // Leaves an upgrade response alone. The request must list "upgrade" and the response's
        // Connection must already be "upgrade" (case-insensitive). Otherwise it falls through to
        // the normal rules.
        if (request.getConnectionHeaders().contains("upgrade")) {
            String connection = response.getHeader(ResponseInfo.CONNECTION_HEADER_NAME);
            if ("upgrade".equalsIgnoreCase(connection)) {
                return this;
            }
        }

        Set<String> connectionHeaders = request.getConnectionHeaders();
        // "keep-alive" is checked before "close", so a request listing both is handled by the
        // keep-alive branch.
        if (connectionHeaders.contains("keep-alive")) {
            // An error response keeps the connection even when keepAlive is false, if its status
            // is in the context's keep-alive error codes.
            if (keepAlive || (response.errorSent() && !needToDropConnection(statusLine.status()))) {
                response.setHeader(CONNECTION_HEADER_NAME, "keep-alive");
            } else {
                response.setHeader(CONNECTION_HEADER_NAME, "close");
            }
        } else if (connectionHeaders.contains("close")) {
            response.setHeader(CONNECTION_HEADER_NAME, "close");
        } else {
            ProtocolVersion protocolVersion = request.getProtocolVersion();
            // HTTP/1.0 without keep-alive always closes. HTTP/1.1 is persistent by default, so
            // "close" is written only when keepAlive is false. Other versions get no Connection
            // header.
            if (protocolVersion == ProtocolVersion.HTTP10) {
                // Original HTTP 1.0
                response.setHeader(CONNECTION_HEADER_NAME, "close");
            } else if (protocolVersion == ProtocolVersion.HTTP11) {
                // Non-keep alive HTTP 1.1
                if (keepAlive == false) {
                    response.setHeader(CONNECTION_HEADER_NAME, "close");
                }
            }
        }

        return this;
    }

    public ResponseInfo addContentEncodingHeader(String value) {
        response.addHeader(CONTENT_ENCODING_HEADER_NAME, value);
        return this;
    }

    public List<String> removeConnectionHeader() {
        return response.removeHeader(CONNECTION_HEADER_NAME);
    }

    /**
     * Without a context, the connection is always dropped after an error.
     */
    private boolean needToDropConnection(int status) {
        Context context = request.getContext();
        if (context != null) {
            ContextDescriptor contextDescriptor = context.getContextDescriptor();
            Set<Integer> keepAliveErrorCodes = contextDescriptor.getKeepAliveErrorResponseCodes();
            return !keepAliveErrorCodes.contains(status);
        }
        return true;
    }

    /**
     * Adds the session id cookie to the response header if a session was created for this request
     */
    private void addSessionCookie() {
        Context context = request.getContext();

        // No cookie when there is no context or cookie-based session tracking is off.
        if (context == null || !context.isEnabledSessionTrackingByCookie()) {
            return;
        }

        String sessionId = request.getCreatedSessionId();

        // A cookie is sent only when a session was created during this request.
        if (sessionId != null) {
            ContextDescriptor contextDescriptor = context.getContextDescriptor();
            String cookieCharsetEncoding = CookieUtil.getCookieCharsetEncoding(contextDescriptor, request);
            boolean cookieUrlDecode = contextDescriptor.getCookieValueApplyEncodingRule();

            Cookie cookie = CookieUtil
                    .getJeusJSessionIdCookie(context.getSessionCookieDescriptor(), sessionId);
            Map<String, List<String>> cookieHeaders = CookieUtil.getCookieHeaders(cookie, cookieCharsetEncoding, cookieUrlDecode);

            for (Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
                for (String value : entry.getValue()) {
                    response.addHeaderInternal(entry.getKey(), value);
                }
            }
        }
    }

    /**
     * Adds Transfer-Encoding: chunked header to the http response header
     */
    public ResponseInfo addTransferEncodingChunked() {
        response.addHeader(TRANSFER_ENCODING_STRING, "chunked");
        return this;
    }

    public ResponseInfo removeTransferEncodingChunked() {
        Collection<String> headerValues = response.getHeaders(TRANSFER_ENCODING_STRING);

        String removeCandidate = null;
        // Matching is case-insensitive and removes only the first "chunked" value. The header
        // itself is dropped once no values remain.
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
        return this;
    }

    /**
     * Returns status line
     * @return status line
     */
    public String getStatusLine() {
        return statusLine.toString();
    }

    /**
     * Returns status code
     * @return status code
     */
    public int getStatus() {
        return statusLine.status();
    }

    /**
     * Returns status message
     * @return status message
     */
    public String getStatusMessage() {
        return statusLine.statusMessage();
    }

    /**
     * Returns content-length
     * @return content length
     */
    public long getContentLength() {
        return contentLength;
    }

    /**
     * Returns response header encoding
     * @return response header encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Returns if the request is satisfied with a static resource
     * @return true if the request is satisfied with a static resource
     */
    public boolean isStaticResource() {
        return isStaticResource;
    }

}
