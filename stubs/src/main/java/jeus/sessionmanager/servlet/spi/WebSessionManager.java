/* Stand-in for the JEUS session manager (jeus.sessionmanager.servlet.spi): a session manager as the web
 * engine drives it: session creation and lookup, id change, timeout and scavenging, reload persistence,
 * and the monitoring figures. The stand-alone implementation is
 * jeus.sessionmanager.servlet.provider.StandAloneWebSessionManager. */
package jeus.sessionmanager.servlet.spi;

import jeus.sessionmanager.servlet.spi.monitoring.SessionManagerMonitoring;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

public abstract class WebSessionManager implements SessionManagerMonitoring {

    public abstract void setName(String name);

    public abstract void setSessionConfig(ServletContextConfig config);

    public abstract ServletContextConfig getSessionConfig();

    /** Whether the manager serves the sessions of several applications (session sharing). */
    public abstract void setSharedSessionManager(boolean shared);

    /** The default maximum inactive interval of new sessions in seconds; Integer.MAX_VALUE when not set. */
    public abstract int getMaxInactiveInterval();

    public abstract void setMaxInactiveInterval(int seconds);

    public abstract void start();

    public abstract void destroy();

    public abstract WebSession createSession();

    /**
     * Creates a session whose id holds the given application index at the given position.
     */
    public abstract WebSession createIndexedSession(int indexOfSessionId, String mappedIndex);

    /** The valid session of the given id, or null; a lookup does not count as an access. */
    public abstract WebSession getSession(String id);

    /** The valid session of the given id, or null; an access marks the session used by a request. */
    public abstract WebSession getSession(String id, boolean access);

    /** Gives the session a new id; returns it. */
    public abstract String changeSessionId(WebSession session);

    /** The id the session cookie must carry when the requested one routes to another server, else null. */
    public abstract String rerouteCookie(String requestedId);

    /** A request ended its use of the session; the manager stores the session's new state. */
    public abstract void updateSession(WebSession session, boolean force);

    /** Expires the sessions that timed out at the given time. */
    public abstract void scavenge(long timeStamp);

    /**
     * Prepares the sessions for a reload of the application: kept in serialized form when enabled,
     * invalidated otherwise.
     */
    public abstract void prepareReloadPersist(boolean enabled);

    /** Reads back the sessions kept by prepareReloadPersist with the reloaded application's classes. */
    public abstract void performReloadPersist();

    /** A session ended; the manager forgets it. */
    public abstract void removeSession(WebSession session);

    /** Records that the given user logged in to the application through the given session. */
    public abstract boolean requestLogin(WebSession session, String applicationLoginKey, String loginUser);

    /** Removes the login record of the given user made through the given session. */
    public abstract boolean requestLogout(String logoutUser, String sessionId);
}
