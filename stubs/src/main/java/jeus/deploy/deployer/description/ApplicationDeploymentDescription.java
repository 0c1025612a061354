/* Stand-in for the JEUS server's deployment framework (jeus.deploy.deployer.description): how an application is
 * deployed: its id, where it comes from, its targets (virtual hosts), the context path that overrides the module's,
 * and the deployment options. The host gives the id, the path, the virtual hosts and the version's packaged time only;
 * the other options are JEUS's defaults (the module's own context path, no node java context, no
 * limit for an old version's undeployment, the server's security domain, isolated class loading, no fast
 * deployment, generated files not kept). */
package jeus.deploy.deployer.description;

import jeus.deploy.deployer.description.type.ClassLoading;

public class ApplicationDeploymentDescription {
    private final String applicationId;
    private final String applicationPath;
    private String virtualHostName;
    private String applicationTime;
    private boolean findingOldApplication;

    /**
     * @param applicationId   the id the application is deployed under
     * @param applicationPath the application as given: an archive file or an exploded directory
     */
    public ApplicationDeploymentDescription(String applicationId, String applicationPath) {
        this.applicationId = applicationId;
        this.applicationPath = applicationPath;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    /** the packaging time of the application version, null when it is not versioned */
    public String getApplicationTime() {
        return applicationTime;
    }

    public void setApplicationTime(String applicationTime) {
        this.applicationTime = applicationTime;
    }

    /** the target virtual hosts, comma separated; null or empty for the default virtual host */
    public String getVirtualHostName() {
        return virtualHostName;
    }

    public void setVirtualHostName(String virtualHostName) {
        this.virtualHostName = virtualHostName;
    }

    /** the context path given at deployment, null to keep the module's */
    public String getContextPath() {
        return null;
    }

    public boolean isNodeJavaContext() {
        return false;
    }

    /** seconds the old version of a gracefully redeployed application may keep serving; 0 without limit */
    public int getOldApplicationUndeploymentTimeout() {
        return 0;
    }

    /** the security domain given at deployment, null for the server's */
    public String getSecurityDomainName() {
        return null;
    }

    public ClassLoading getClassLoading() {
        return ClassLoading.ISOLATED;
    }

    public boolean isFastDeploy() {
        return false;
    }

    public boolean isKeepGenerated() {
        return false;
    }

    /** whether an undeployment looks for the old version of a gracefully redeployed application */
    public boolean isFindingOldApplication() {
        return findingOldApplication;
    }

    public void setFindingOldApplication(boolean findingOldApplication) {
        this.findingOldApplication = findingOldApplication;
    }

    /** whether an undeployment looks for the new version; the host undeploys by id only */
    public void setFindingNewApplication(boolean findingNewApplication) {
    }

    public String toString() {
        return applicationId + "(" + applicationPath + ")";
    }
}
