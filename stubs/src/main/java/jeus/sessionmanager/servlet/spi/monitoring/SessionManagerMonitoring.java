/* Stand-in for the JEUS session manager (jeus.sessionmanager.servlet.spi.monitoring): what the web engine
 * and its management objects read from a session manager. The distributed figures (backup, passivation,
 * file stores, connections) are zero for a stand-alone manager. */
package jeus.sessionmanager.servlet.spi.monitoring;

import java.util.List;

import javax.servlet.http.HttpSession;

public interface SessionManagerMonitoring {

    /** Sessions that are valid and held in memory. */
    int getActiveSessionCount();

    /** All sessions of the manager, in memory or passivated. */
    int getAllSessionCount();

    int getPassivatedSessionCount();

    long getBackupSessionCount();

    long getPassivatedBackupSessionCount();

    long getLocalFileDbSize();

    long getBackupFileDbSize();

    long getConnectionCount();

    String getBackupServerName();

    /** The ids of the sessions held in memory; an ArrayList. */
    @SuppressWarnings("rawtypes")
    List getLocalSessionKeys();

    /** At most the given number of sessions, for display. */
    List<HttpSession> getMonitorableSessions(int count);

    boolean isSessionExist(String id);

    boolean invalidateSession(String id);

    /** Invalidates the sessions idle for the given number of minutes or more; returns how many. */
    int removeTimeExceededSession(int timeMin);

    /** Whether sessions are passivated to a file store. */
    boolean useFile();

    long getPassivationTimeout();

    void setPassivationTimeout(long timeout);

    long getReadTimeout();

    void setReadTimeout(long timeout);

    long getConnectTimeout();

    void setConnectTimeout(long timeout);
}
