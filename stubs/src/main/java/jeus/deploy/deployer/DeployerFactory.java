/* Stand-in for the JEUS server's deployment framework (jeus.deploy.deployer): makes the deployer of a module kind;
 * an engine hands its factory to the DeploymentAdministrator when it is created. */
package jeus.deploy.deployer;

import javax.management.ObjectName;

public interface DeployerFactory {
    /**
     * @param moduleName           the module's name
     * @param packagedTime         the packaging time of the application version, null if not versioned
     * @param realParent           the managed object the module's managed object belongs to (the server)
     * @param representativeParent the parent of the module's representative managed object, null for realParent
     * @param isRedeploy           whether the module is being redeployed
     */
    ModuleDeployer createDeployer(String moduleName, String packagedTime, ObjectName realParent,
                                  ObjectName representativeParent, boolean isRedeploy) throws Exception;
}
