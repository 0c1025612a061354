/* Stand-in for the JEUS session manager (jeus.sessionmanager): receiver of session id changes; the event
 * is the javax.servlet.http.HttpSessionEvent of the session. */
package jeus.sessionmanager;

public interface SessionIdListener {

    void notifySessionIdChanged(Object event, String previousId);
}
