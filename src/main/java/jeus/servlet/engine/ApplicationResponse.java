/*
 * Wraps the response that a RequestDispatcher target receives and passes every call on to the
 * wrapped response, except the four setters and reset below, which check the included flag.
 * setIncluded can switch the flag later, and every later call follows the new value.
 */
package jeus.servlet.engine;

import java.util.Locale;

import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;

/**
 * Response wrapper for RequestDispatcher.
 * While the response is included, changes to content length, content type,
 * locale and buffer size are ignored, and reset only applies once committed.
 */
class ApplicationResponse extends ServletResponseWrapper {
    /**
     * Read on each call rather than fixed at construction, so the wrapper can switch between
     * include and non-include behaviour.
     */
    protected boolean included;

    public ApplicationResponse(ServletResponse response, boolean included) {
        super(response);
        setIncluded(included);
    }

    @Override
    public void reset() {
        // The response is reset when not included; when included, reset is passed on only if the
        // wrapped response is already committed and is otherwise ignored.
        if (!included || this.getResponse().isCommitted()) {
            this.getResponse().reset();
        }
    }

    @Override
    public void setContentLength(int len) {
        if (!included) {
            this.getResponse().setContentLength(len);
        }
    }

    @Override
    public void setContentType(String type) {
        if (!included) {
            this.getResponse().setContentType(type);
        }
    }

    @Override
    public void setLocale(Locale loc) {
        if (!included) {
            this.getResponse().setLocale(loc);
        }
    }

    @Override
    public void setBufferSize(int size) {
        if (!included) {
            this.getResponse().setBufferSize(size);
        }
    }

    @Override
    public void setResponse(ServletResponse httpResponse) {
        // Only delegates; the included flag is kept when the wrapped response changes.
        super.setResponse(httpResponse);
    }

    void setIncluded(boolean included) {
        this.included = included;
    }
}
