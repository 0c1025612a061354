/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the managed object
 * of a distributed session manager. Distributed session managers are not available in this host (the
 * licence keeps every session manager stand-alone), so the web engine never makes one; made, it registers
 * like the managed object of a stand-alone session manager. */
package jeus.management.j2ee.servlet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObject;
import jeus.sessionmanager.distributed.DistributedSessionMonitoring;

public class SessionRouterMo extends SessionContainerMo {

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
}
