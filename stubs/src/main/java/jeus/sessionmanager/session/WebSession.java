/* Stand-in for the JEUS session manager (jeus.sessionmanager.session): a session of a web application, seen
 * by the application as an HttpSession. */
package jeus.sessionmanager.session;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

public abstract class WebSession extends Session implements HttpSession {

    protected WebSession(String id, int maxInactiveInterval) {
        super(id, maxInactiveInterval);
    }

    /** The event that tells listeners about this session. */
    public HttpSessionEvent getHttpSessionEvent() {
        return new HttpSessionEvent(this);
    }
}
