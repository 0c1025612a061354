/* Stand-in for the JEUS server's deployment framework (jeus.deploy): the JSR-88 identity of a module deployed to a
 * target (this server). The deployment tools that ask for it (JSR-88 clients, the domain administration server) are
 * not rebuilt in this host: the engine makes one per module and nothing reads it. */
package jeus.deploy;

import javax.enterprise.deploy.spi.Target;
import javax.management.ObjectName;

import jeus.deploy.deployer.description.type.JeusModuleType;

public class TargetModuleIDImpl {
    public TargetModuleIDImpl(ObjectName objectName, Target target, String moduleID, JeusModuleType moduleType) {
    }
}
