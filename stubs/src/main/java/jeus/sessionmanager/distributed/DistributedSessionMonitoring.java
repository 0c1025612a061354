/* Stand-in for the JEUS session manager (jeus.sessionmanager.distributed): the monitoring view of a session
 * manager that its managed object exposes (the web engine's SessionManagerAdaptor implements it). */
package jeus.sessionmanager.distributed;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import jeus.management.j2ee.servlet.SessionContainerStatsHolder;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.sessionmanager.session.monitor.SessionInfo;

public interface DistributedSessionMonitoring {

    SessionInfo getSessionInfo();

    int getAllSessionsSize();

    int getActiveSessionsSize();

    int getPassivateSessionsSize();

    int getLocalSessionsSize();

    StatsHolder updateStats(SessionContainerStatsHolder stats);

    boolean isExist(String key);

    @SuppressWarnings("rawtypes")
    ArrayList getLocalSessionKeys();

    boolean invalidateSession(String id);

    void setPassivationTimeout(long value);

    void setReadTimeout(long value);

    void setConnectTimeout(long value);

    long getBackupFileDbSize();

    long getLocalFileDbSize();

    long getPassivatedBackupSessionCount();

    int removeTimeExceededSession(int timeMin);

    List<HttpSession> getMonitorableSessions(int count);
}
