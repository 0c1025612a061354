/*
 * Turns the current HTTP/2 request into a template for pushed requests and sends them. The
 * constructor copies the request's headers into a case-insensitive map and takes a session id; the
 * setters change that state and return the builder for chaining. push writes the method, path,
 * query and headers into two places: the header list of a PUSH_PROMISE, and the RequestHeader of a
 * new server stream, which the connection reader then runs as a request. A path must be set before
 * each push.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;

import jeus.servlet.connection.unified.http2.HeaderListBuilder;
import jeus.servlet.connection.unified.http2.Http2ConnectionOutputStream;
import jeus.servlet.connection.unified.http2.Http2ConnectionReader;
import jeus.servlet.connection.unified.http2.Http2Stream;
import jeus.servlet.connection.unified.http2.Http2StreamSocket;

/**
 * Builds a request to push to the client on the HTTP/2 connection of the current
 * request. It starts from the headers of the current request without the conditional,
 * range, expect and authorization headers, with the Referer set to the URL of the
 * current request, the method GET and the session of the current request.
 * <p>
 * {@link #push()} sends a PUSH_PROMISE frame on the stream of the current request for a
 * new server stream, and schedules the pushed request as if the client had sent it.
 * The path, the conditional values and the query string are cleared afterwards, so
 * that the builder can push another resource.
 */
public class PushBuilderImpl implements PushBuilder {
    /**
     * Lower-case names of request headers that are not copied, since the constructor lowercases
     * each name before the lookup. Referer is listed because the constructor sets it afresh, and
     * host because push derives the authority itself.
     */
    private static final Set<String> EXCLUDED_HEADERS = new LinkedHashSet<String>();

    static {
        EXCLUDED_HEADERS.add("if-match");
        EXCLUDED_HEADERS.add("if-none-match");
        EXCLUDED_HEADERS.add("if-modified-since");
        EXCLUDED_HEADERS.add("if-unmodified-since");
        EXCLUDED_HEADERS.add("if-range");
        EXCLUDED_HEADERS.add("range");
        EXCLUDED_HEADERS.add("expect");
        EXCLUDED_HEADERS.add("authorization");
        EXCLUDED_HEADERS.add("referer");
        EXCLUDED_HEADERS.add("content-length");
        EXCLUDED_HEADERS.add("content-type");
        EXCLUDED_HEADERS.add("connection");
        EXCLUDED_HEADERS.add("keep-alive");
        EXCLUDED_HEADERS.add("transfer-encoding");
        EXCLUDED_HEADERS.add("upgrade");
        EXCLUDED_HEADERS.add("te");
        EXCLUDED_HEADERS.add("host");
    }

    private final HttpServletRequestImpl request;
    /**
     * Keyed case-insensitively, so setHeader("Accept", ...) replaces a copied "accept"; each name
     * keeps its values in the order they were added. push emits the names in the map's
     * alphabetical order.
     */
    private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    private String method = "GET";
    private String queryString;
    private String sessionId;
    /**
     * Conditional by default: etag and lastModified, when set, are sent as if-none-match and
     * if-modified-since unless this is turned off.
     */
    private boolean conditional = true;
    private String path;
    private String etag;
    private String lastModified;

    public PushBuilderImpl(HttpServletRequestImpl request) {
        this.request = request;

        final Enumeration<String> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            final String name = names.nextElement();
            // HTTP/2 pseudo-headers such as :path are skipped too; push writes its own.
            if (name.startsWith(":") || EXCLUDED_HEADERS.contains(name.toLowerCase())) {
                continue;
            }
            final Enumeration<String> values = request.getHeaders(name);
            while (values.hasMoreElements()) {
                addHeader(name, values.nextElement());
            }
        }

        final StringBuffer referer = request.getRequestURL();
        final String requestQueryString = request.getQueryString();
        if (requestQueryString != null) {
            referer.append('?').append(requestQueryString);
        }
        setHeader("referer", referer.toString());

        // An existing session wins over the id the client asked for. getSession(false) creates
        // none, and when neither exists the id stays null and no session cookie is added.
        final HttpSession session = request.getSession(false);
        if (session != null) {
            sessionId = session.getId();
        } else {
            sessionId = request.getRequestedSessionId();
        }
    }

    @Override
    public PushBuilder method(String method) {
        // Only the method is guarded against null; a null query string, session id, path, etag or
        // lastModified simply clears that value.
        if (method == null) {
            throw new NullPointerException("method");
        }
        this.method = method;
        return this;
    }

    @Override
    public PushBuilder queryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    @Override
    public PushBuilder sessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    @Override
    public PushBuilder conditional(boolean conditional) {
        this.conditional = conditional;
        return this;
    }

    @Override
    public PushBuilder setHeader(String name, String value) {
        // Replaces every value already held under the name, in any case, with this single value.
        final List<String> values = new ArrayList<String>(1);
        values.add(value);
        headers.put(name, values);
        return this;
    }

    @Override
    public PushBuilder addHeader(String name, String value) {
        // Appends to the existing values of the name, creating the list on first use.
        List<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<String>(1);
            headers.put(name, values);
        }
        values.add(value);
        return this;
    }

    @Override
    public PushBuilder removeHeader(String name) {
        headers.remove(name);
        return this;
    }

    @Override
    public PushBuilder path(String path) {
        this.path = path;
        return this;
    }

    @Override
    public PushBuilder etag(String etag) {
        this.etag = etag;
        return this;
    }

    @Override
    public PushBuilder lastModified(String lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    @Override
    public void push() {
        // The path must be set anew for each push, because the finally block below clears it after
        // every attempt.
        if (path == null) {
            throw new IllegalStateException("The path of the resource to push is not set.");
        }

        // the path is relative to the context unless it starts with '/'
        String pushPath = path;
        String pushQueryString = queryString;
        // A query inside the path is moved out and placed before the builder's query: path
        // "img/a.png?v=2" with queryString "x=1" gives path "img/a.png" and query "v=2&x=1".
        final int question = pushPath.indexOf('?');
        if (question >= 0) {
            final String pathQueryString = pushPath.substring(question + 1);
            pushPath = pushPath.substring(0, question);
            pushQueryString = pushQueryString == null ? pathQueryString : pathQueryString + "&" + pushQueryString;
        }
        // A relative path is resolved against the context root, not the current page: "img/a.png"
        // in context /app becomes /app/img/a.png.
        if (!pushPath.startsWith("/")) {
            pushPath = request.getContextPath() + "/" + pushPath;
        }

        // The promise is written on the connection of the current request's HTTP/2 stream.
        final Http2StreamSocket socket = (Http2StreamSocket) request.getSocket();
        final Http2ConnectionReader connectionReader = socket.getConnectionReader();
        final Http2ConnectionOutputStream connectionOutputStream = socket.getOutputStream();

        // The pushed stream gets a new id from the connection reader and uses the same body-saving
        // directory as the current stream.
        final Http2Stream pushStream = new Http2Stream(connectionReader.getPushStreamId(),
                socket.getBodySavingDirectory());
        // the client sends nothing on a pushed stream
        pushStream.setState(Http2Stream.State.HALF_CLOSED_REMOTE);
        // Headers and body are marked complete at once, because the pushed request has no body and
        // no further header frames will arrive.
        pushStream.endHeaders(true);
        pushStream.endStream(true);

        final String authority = getAuthority();
        // Each value goes two ways, into the RequestHeader the server will process and into the
        // PUSH_PROMISE header list the client sees, so the two describe the same request.
        final RequestHeader requestHeader = pushStream.getRequestHeader();
        requestHeader.getMethodBytes().setString(method);
        requestHeader.getOriginalRequestURIBytes().setString(pushPath);
        if (pushQueryString != null) {
            requestHeader.getQueryStringBytes().setString(pushQueryString);
        }
        // The server side gets the authority as host; the promise carries it as :authority.
        requestHeader.addHeader("host", authority, true);

        final HeaderListBuilder builder = new HeaderListBuilder();
        builder.header(":method", method);
        builder.header(":scheme", request.getScheme());
        builder.header(":authority", authority);
        // The query is joined with '?', e.g. /app/img/a.png?v=2&x=1.
        builder.header(":path", pushQueryString == null ? pushPath : pushPath + "?" + pushQueryString);

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            final String name = entry.getKey();
            // Cookie values are sent below as one combined header, so that the session cookie can
            // be replaced.
            if (name.equalsIgnoreCase("cookie")) {
                continue;
            }
            for (String value : entry.getValue()) {
                builder.header(name, value);
                // Names are lowercased for the RequestHeader, as HTTP/2 header names are lower
                // case.
                requestHeader.addHeader(name.toLowerCase(), value, true);
            }
        }

        final String cookie = getCookieHeader();
        if (cookie != null) {
            builder.header("cookie", cookie);
            requestHeader.addHeader("cookie", cookie, true);
        }

        if (conditional) {
            if (etag != null) {
                builder.header("if-none-match", etag);
                requestHeader.addHeader("if-none-match", etag, true);
            }
            if (lastModified != null) {
                builder.header("if-modified-since", lastModified);
                requestHeader.addHeader("if-modified-since", lastModified, true);
            }
        }

        try {
            // The pushed request is scheduled only after its PUSH_PROMISE is written on the
            // current stream. A write failure schedules nothing and surfaces as
            // IllegalStateException.
            connectionOutputStream.writePushPromise(socket.getStreamId(), pushStream, builder.build());
            connectionReader.schedulePushRequest(pushStream);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to push " + pushPath, e);
        } finally {
            // The per-resource values are cleared whether or not the push succeeded; method,
            // session id, conditional and headers stay for the next push.
            path = null;
            etag = null;
            lastModified = null;
            queryString = null;
        }
    }

    /**
     * The client's Host header if present; otherwise server name and port, e.g. web1 and 8443 give
     * web1:8443.
     */
    private String getAuthority() {
        final String host = request.getHeader("host");
        if (host != null) {
            return host;
        }
        return request.getServerName() + ":" + request.getServerPort();
    }

    /**
     * @return the Cookie header of the pushed request: the cookies of the current request,
     *         with the session cookie set to the session id of the builder
     */
    private String getCookieHeader() {
        String sessionCookieName = null;
        final Context context = request.getContext();
        // The session cookie name is looked up only when there is a session id to send and the
        // request has a context; otherwise the cookies pass through unchanged.
        if (sessionId != null && context != null) {
            sessionCookieName = context.getCachedSessionCookieName();
        }

        final StringBuilder cookie = new StringBuilder();
        final List<String> values = headers.get("cookie");
        if (values != null) {
            for (String value : values) {
                // Each Cookie value is split into name=value pairs; blank pairs are dropped and
                // the rest are rejoined with "; ".
                for (String pair : value.split(";")) {
                    final String trimmed = pair.trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                    // Any existing session cookie is dropped so it appears once, at the end, with
                    // the builder's id: with cookie name S, "a=1; S=old; b=2" becomes "a=1; b=2;
                    // S=new".
                    if (sessionCookieName != null && trimmed.startsWith(sessionCookieName + "=")) {
                        continue;
                    }
                    if (cookie.length() > 0) {
                        cookie.append("; ");
                    }
                    cookie.append(trimmed);
                }
            }
        }
        if (sessionCookieName != null) {
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(sessionCookieName).append('=').append(sessionId);
        }
        // An empty result gives null, so push adds no cookie header at all.
        return cookie.length() > 0 ? cookie.toString() : null;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean isConditional() {
        return conditional;
    }

    @Override
    public Set<String> getHeaderNames() {
        // A snapshot of the names: later changes to the builder do not show in it, and it cannot
        // be modified.
        return Collections.unmodifiableSet(new LinkedHashSet<String>(headers.keySet()));
    }

    @Override
    public String getHeader(String name) {
        final List<String> values = headers.get(name);
        // Only the first value is returned; a name never set, or one set to a single null value,
        // gives null.
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getEtag() {
        return etag;
    }

    @Override
    public String getLastModified() {
        return lastModified;
    }
}
