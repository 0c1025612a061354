/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the managed object
 * of a stand-alone session manager, registered by the web engine for each session manager scope. */
package jeus.management.j2ee.servlet;

import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.sessionmanager.distributed.DistributedSessionMonitoring;

public class SessionContainerMo extends J2EEManagedObject implements SessionContainerMoMBean {

    protected final DistributedSessionMonitoring monitoring;

    protected SessionContainerMo(ObjectName parent, DistributedSessionMonitoring monitoring) {
        super(parent);
        this.monitoring = monitoring;
    }

    public static J2EEManagedObject createMBean(String scope, ObjectName parent, DistributedSessionMonitoring monitoring)
            throws InstanceAlreadyExistsException {
        SessionContainerMo mo = new SessionContainerMo(parent, monitoring);
        mo.createMBean(scope, "SessionContainer", parent, null, null);
        mo.setState(RUNNING);
        return mo;
    }

    @Override
    public boolean isstatisticsProvider() {
        return true;
    }

    public int getAllSessionsSize() {
        return monitoring.getAllSessionsSize();
    }

    public int getActiveSessionsSize() {
        return monitoring.getActiveSessionsSize();
    }

    public int getPassivateSessionsSize() {
        return monitoring.getPassivateSessionsSize();
    }

    public StatsHolder getStats() {
        return monitoring.updateStats(new SessionContainerStatsHolder());
    }

    @SuppressWarnings("rawtypes")
    public List getLocalSessionKeys() {
        return monitoring.getLocalSessionKeys();
    }

    public boolean isExist(String sessionId) {
        return monitoring.isExist(sessionId);
    }

    public boolean invalidateSession(String sessionId) {
        return monitoring.invalidateSession(sessionId);
    }

    public int removeTimeExceededSession(int timeMin) {
        return monitoring.removeTimeExceededSession(timeMin);
    }
}
