/*
 * Exposes one web context's session manager through the distributed session monitoring interface
 * by passing each query and setting straight to the wrapped monitoring object. Active, local and
 * session-info sizes all come from the active session count. updateStats fills a stats holder from
 * these getters. removeTimeExceededSession is the one call that switches to the context's class
 * loader first. The MBean methods do nothing, and getConnectionStatus returns null.
 */
package jeus.servlet.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.ObjectName;
import javax.servlet.http.HttpSession;

import jeus.management.j2ee.servlet.DistributedSessionServerInfoImpl;
import jeus.management.j2ee.servlet.SessionContainerStatsHolder;
import jeus.management.j2ee.servlet.SessionRouterStatsHolder;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.servlet.engine.Context;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.sessionmanager.distributed.DistributedSessionMonitoring;
import jeus.sessionmanager.distributed.DistributedSessionServerInfo;
import jeus.sessionmanager.servlet.spi.monitoring.SessionManagerMonitoring;
import jeus.sessionmanager.session.monitor.SessionInfo;
import jeus.util.server.JeusEnvironment;

public class SessionManagerAdaptor implements DistributedSessionMonitoring {

    /*============================================================
     * Fields
     *============================================================*/
    SessionManagerMonitoring monitoring;
    Context context;
    String scope;

    /*============================================================
     * Methods
     *============================================================*/

    public SessionManagerAdaptor(SessionManagerMonitoring target, String scope, Context context) {
        this.monitoring = target;
        this.scope = scope;
        this.context = context;
    }

    /**
     * The local size is reported as the active session count, so it matches getActiveSessionsSize.
     */
    public SessionInfo getSessionInfo() {
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setLocalSessionSize(monitoring.getActiveSessionCount());
        return sessionInfo;
    }

    public int getAllSessionsSize() {
        return monitoring.getAllSessionCount();
    }

    public int getActiveSessionsSize() {
        return monitoring.getActiveSessionCount();
    }

    public int getPassivateSessionsSize() {
        return monitoring.getPassivatedSessionCount();
    }

    /**
     * Same value as getActiveSessionsSize, because the manager gives no separate local count.
     */
    public int getLocalSessionsSize() {
        return monitoring.getActiveSessionCount();
    }

    public void createMBean(ObjectName parent, String exportName) {}

    public void destroyMBean() {}

    /**
     * A router stats holder gets the full set of counts, taken from the monitoring object. Any
     * other holder gets only its local count, set to the active session count.
     */
    public StatsHolder updateStats(SessionContainerStatsHolder stats) {
        int active_size = getActiveSessionsSize();

        if (stats instanceof SessionRouterStatsHolder) {
            SessionRouterStatsHolder holder = (SessionRouterStatsHolder) stats;
            holder.getLocalSessionCount().setValue(getLocalSessionsSize());
            holder.getBackupSessionCount().setValue(getBackupSessionCount());
            holder.getPassivatedSessionCount().setValue(getPassivateSessionsSize());
            holder.getBackupFileDbSize().setValue(getBackupFileDbSize());
            holder.getConnectionCount().setValue(getConnectionCount());
            holder.getLocalFileDbSize().setValue(getLocalFileDbSize());
            holder.getPassivatedBackupSessionCount().setValue(getPassivatedBackupSessionCount());
            return holder;
        }

        stats.getLocalSessionCount().setValue(active_size);

        return stats;
    }

    private long getConnectionCount() {
        return monitoring.getConnectionCount();
    }

    public boolean isExist(String key) {
        return monitoring.isSessionExist(key);
    }

    /**
     * The cast requires the monitoring object to return an ArrayList; any other List type throws
     * ClassCastException here.
     */
    public ArrayList getLocalSessionKeys() {
        return (ArrayList) monitoring.getLocalSessionKeys();
    }

    public boolean invalidateSession(String id) {
        return monitoring.invalidateSession(id);
    }

    public Hashtable getConnectionStatus() {
        return null;
    }

    /**
     * Builds a new info object on each call from three sources: the backup server name from the
     * manager, the current server name from the environment, and the scope given to the
     * constructor.
     */
    public DistributedSessionServerInfo getServerInfo() {
        DistributedSessionServerInfo info = new DistributedSessionServerInfoImpl();
        info.setBackupName(monitoring.getBackupServerName());
        info.setServerName(JeusEnvironment.getCurrentServerName());
        info.setManagerScope(scope);
        return info;
    }

    public void setPassivationTimeout(long value) {
        monitoring.setPassivationTimeout(value);
    }

    /**
     * Returns -1 when the manager does not use file storage, so callers can tell that no
     * passivation timeout applies.
     */
    public long getPassivationTimeout() {
        if(monitoring.useFile()) {
            return monitoring.getPassivationTimeout();
        } else {
            return -1;
        }
    }

    public void setReadTimeout(long value) {
        monitoring.setReadTimeout(value);
    }

    public void setConnectTimeout(long value) {
        monitoring.setConnectTimeout(value);
    }

    public long getReadTimeout() {
        return monitoring.getReadTimeout();
    }

    public long getConnectTimeout() {
        return monitoring.getConnectTimeout();
    }

    public long getBackupSessionCount() {
        return monitoring.getBackupSessionCount();
    }

    public long getBackupFileDbSize() {
        return monitoring.getBackupFileDbSize();
    }

    public long getLocalFileDbSize() {
        return monitoring.getLocalFileDbSize();
    }

    public long getPassivatedBackupSessionCount() {
        return monitoring.getPassivatedBackupSessionCount();
    }

    /**
     * Runs the removal under the context's class loader, and the finally block switches back even
     * if the removal throws.
     */
    public int removeTimeExceededSession(int timeMin) {
        WebAppContextSwitch.preContextSwitch(context.getContextLoader());
        try {
            return monitoring.removeTimeExceededSession(timeMin);
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }
    }

    public List<HttpSession> getMonitorableSessions(int count){
        return monitoring.getMonitorableSessions(count);
    }
}
