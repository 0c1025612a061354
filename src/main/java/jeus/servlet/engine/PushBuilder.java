package jeus.servlet.engine;

import java.util.Set;

/**
 * Builds a request to be pushed to the client with HTTP/2 server push. It is
 * obtained from {@link HttpServletRequestImpl#getPushBuilder()}, initialized from
 * the current request; {@link #push()} sends a PUSH_PROMISE for the path and
 * schedules the pushed request. On a connection that can not push, the builder
 * does nothing.
 */
public interface PushBuilder {
    /**
     * The setters return the builder so calls can be chained.
     */
    PushBuilder method(String method);

    PushBuilder queryString(String queryString);

    PushBuilder sessionId(String sessionId);

    PushBuilder conditional(boolean conditional);

    PushBuilder setHeader(String name, String value);

    PushBuilder addHeader(String name, String value);

    PushBuilder removeHeader(String name);

    PushBuilder path(String path);

    PushBuilder etag(String etag);

    PushBuilder lastModified(String lastModified);

    /**
     * A path must be set before each call.
     */
    void push();

    String getMethod();

    String getQueryString();

    String getSessionId();

    boolean isConditional();

    Set<String> getHeaderNames();

    String getHeader(String name);

    String getPath();

    String getEtag();

    String getLastModified();
}
