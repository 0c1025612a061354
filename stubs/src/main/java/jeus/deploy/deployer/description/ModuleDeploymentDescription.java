/* Stand-in for the JEUS server's deployment framework (jeus.deploy.deployer.description): which module of an
 * application a deployer deploys. */
package jeus.deploy.deployer.description;

import jeus.deploy.deployer.EARDeployer;

public class ModuleDeploymentDescription {
    private EARDeployer earDeployer;
    private String moduleUri;
    private String moduleName;

    public EARDeployer getEARDeployer() {
        return earDeployer;
    }

    public void setEARDeployer(EARDeployer earDeployer) {
        this.earDeployer = earDeployer;
    }

    /** the module's path in its application (the archive name for a stand-alone module) */
    public String getModuleUri() {
        return moduleUri;
    }

    public void setModuleUri(String moduleUri) {
        this.moduleUri = moduleUri;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
}
