/* Stand-in for the JEUS server's deployment framework (jeus.deploy.deployer): the deployer of an enterprise
 * application (EAR) and its modules. This host deploys stand-alone web modules only: no EARDeployer is made, and a
 * module's getEARDeployer() is null. The members are those the web engine asks an application for. */
package jeus.deploy.deployer;

import jeus.management.j2ee.J2EEDeployedObject;
import jeus.xml.binding.jeusDD.DedicatedPoolType;

public abstract class EARDeployer extends AbstractDeployer {
    protected EARDeployer(J2EEDeployedObject j2EEDeployedObject) {
        super(j2EEDeployedObject);
    }

    /** the deployer of the module with that uri in the application */
    public ModuleDeployer getModuleDeployer(String moduleUri) {
        return null;
    }

    /** the undeployer of this application's old version while it is being replaced, null otherwise */
    public GracefulUndeployer getGracefulUndeployer() {
        return null;
    }

    /** the thread pool the application's batch jobs run in, null for the server's */
    public DedicatedPoolType getBatchThreadPoolType() {
        return null;
    }
}
