/* Stand-in for the JEUS server's deployment framework (jeus.deploy): the JSR-88 identity of a module deployed to a
 * target (this server). */
package jeus.deploy;

import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.ObjectName;

import jeus.deploy.deployer.description.type.JeusModuleType;

public class TargetModuleIDImpl implements TargetModuleID {
    private final ObjectName objectName;
    private final Target target;
    private final String moduleID;
    private final JeusModuleType moduleType;

    public TargetModuleIDImpl(ObjectName objectName, Target target, String moduleID, JeusModuleType moduleType) {
        this.objectName = objectName;
        this.target = target;
        this.moduleID = moduleID;
        this.moduleType = moduleType;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public JeusModuleType getModuleType() {
        return moduleType;
    }

    @Override
    public Target getTarget() {
        return target;
    }

    @Override
    public String getModuleID() {
        return moduleID;
    }

    /** Where the module answers: not known to the deployment framework (the web engine maps context paths). */
    @Override
    public String getWebURL() {
        return null;
    }

    @Override
    public TargetModuleID getParentTargetModuleID() {
        return null;
    }

    @Override
    public TargetModuleID[] getChildTargetModuleID() {
        return new TargetModuleID[0];
    }

    public String toString() {
        return moduleID + "@" + (target == null ? "?" : target.getName());
    }
}
