/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the managed object
 * of a distributed session manager. Distributed session managers are not available in the stand-in (the
 * licence keeps every session manager stand-alone); the object still registers what it is handed. */
package jeus.management.j2ee.servlet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.sessionmanager.distributed.DistributedSessionMonitoring;
import jeus.sessionmanager.distributed.DistributedSessionServerInfo;

public class SessionRouterMo extends SessionContainerMo implements SessionRouterMoMBean {

    protected SessionRouterMo(ObjectName parent, DistributedSessionMonitoring monitoring) {
        super(parent, monitoring);
    }

    public static J2EEManagedObject createMBean(String scope, ObjectName parent, DistributedSessionMonitoring monitoring)
            throws InstanceAlreadyExistsException {
        SessionRouterMo mo = new SessionRouterMo(parent, monitoring);
        mo.createMBean(scope, "SessionRouter", parent, null, null);
        mo.setState(RUNNING);
        return mo;
    }

    @Override
    public StatsHolder getStats() {
        return monitoring.updateStats(new SessionRouterStatsHolder());
    }

    public DistributedSessionServerInfo getServerInfo() {
        return monitoring.getServerInfo();
    }

    public long getBackupSessionCount() {
        return monitoring.getBackupSessionCount();
    }

    public long getPassivationTimeout() {
        return monitoring.getPassivationTimeout();
    }

    public long getReadTimeout() {
        return monitoring.getReadTimeout();
    }

    public long getConnectTimeout() {
        return monitoring.getConnectTimeout();
    }
}
