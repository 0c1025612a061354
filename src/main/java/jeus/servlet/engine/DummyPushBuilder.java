/*
 * PushBuilder that does nothing. Its setters store nothing and return the same builder, push sends
 * nothing, and its getters return an empty string, false or an empty set, whatever was set before.
 * For example, after path("/a") getPath still returns "".
 */
package jeus.servlet.engine;

import java.util.Collections;
import java.util.Set;

public class DummyPushBuilder implements PushBuilder{

    @Override
    public PushBuilder method(String method) {
        // Returning this keeps chained calls such as method(...).path(...).push() working without
        // effect.
        return this;
    }

    @Override
    public PushBuilder queryString(String queryString) {
        return this;
    }

    @Override
    public PushBuilder sessionId(String sessionId) {
        return this;
    }

    @Override
    public PushBuilder conditional(boolean conditional) {
        return this;
    }

    @Override
    public PushBuilder setHeader(String name, String value) {
        return this;
    }

    @Override
    public PushBuilder addHeader(String name, String value) {
        return this;
    }

    @Override
    public PushBuilder removeHeader(String name) {
        return this;
    }

    @Override
    public PushBuilder path(String path) {
        return this;
    }

    @Override
    public PushBuilder etag(String etag) {
        return this;
    }

    @Override
    public PushBuilder lastModified(String lastModified) {
        return this;
    }

    @Override
    public void push() {

    }

    @Override
    public String getMethod() {
        // The getters return an empty string rather than null, so callers can use the result
        // without a null check.
        return "";
    }

    @Override
    public String getQueryString() {
        return "";
    }

    @Override
    public String getSessionId() {
        return "";
    }

    @Override
    public boolean isConditional() {
        return false;
    }

    @Override
    public Set<String> getHeaderNames() {
        // The set is immutable and empty.
        return Collections.emptySet();
    }

    @Override
    public String getHeader(String name) {
        return "";
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public String getEtag() {
        return "";
    }

    @Override
    public String getLastModified() {
        return "";
    }
}
