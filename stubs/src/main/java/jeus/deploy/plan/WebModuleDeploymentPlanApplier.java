/* Stand-in for the JEUS server's deployment framework (jeus.deploy.plan): the deployment plan of a web module
 * (web.xml, jeus-web-dd.xml). */
package jeus.deploy.plan;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.io.DeploymentDescriptorFile;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.deploy.io.runtime.WebRuntimeDDFile;

public class WebModuleDeploymentPlanApplier extends DeploymentPlanApplier {
    public WebModuleDeploymentPlanApplier(AbstractDeployer deployer) {
        super(deployer);
    }

    @Override
    protected DeploymentDescriptorFile createStandardDDFile() {
        return new WebDeploymentDescriptorFile();
    }

    @Override
    protected DeploymentDescriptorFile createJeusDDFile() {
        return new WebRuntimeDDFile(null);
    }
}
