/* Stand-in for the JEUS server's management framework (jeus.management.j2ee): the managed object of an
 * EJB module. The EJB engine is not part of the stand-in (see J2EEServer): the object exists so that the
 * web engine's embedded EJB module path compiles, and registers like any other managed object. */
package jeus.management.j2ee;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.deploy.deployer.EJBModuleDeployer;

public class EJBModule extends J2EEDeployedObject {

    public EJBModule(ObjectName parentObjectName, boolean embedded) {
        super(parentObjectName);
    }

    public void setDeployer(EJBModuleDeployer deployer) {
    }

    /**
     * Registers this module under its parent; the name is the one of the parent module.
     */
    public void registerMBean() throws InstanceAlreadyExistsException {
        ObjectName parent = getParentObjectName();
        String name = parent == null ? "ejb-module" : parent.getKeyProperty("name");
        createMBean(name, "EJBModule", parent, null, null);
    }
}
