/* Stand-in for the JEUS server's deployment framework (jeus.deploy.deployer.description): how an application is
 * deployed: its id, where it comes from, its targets (virtual hosts), the context path that overrides the module's,
 * and the deployment options. */
package jeus.deploy.deployer.description;

import jeus.deploy.deployer.description.type.ClassLoading;

public class ApplicationDeploymentDescription {
    private final String applicationId;
    private final String applicationPath;
    private String applicationTime;
    private String virtualHostName;
    private String contextPath;
    private boolean nodeJavaContext;
    private int oldApplicationUndeploymentTimeout;
    private String securityDomainName;
    private ClassLoading classLoading = ClassLoading.ISOLATED;
    private boolean fastDeploy;
    private boolean keepGenerated;
    private boolean findingOldApplication;
    private boolean findingNewApplication = true;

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
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public boolean isNodeJavaContext() {
        return nodeJavaContext;
    }

    public void setNodeJavaContext(boolean nodeJavaContext) {
        this.nodeJavaContext = nodeJavaContext;
    }

    /** seconds the old version of a gracefully redeployed application may keep serving; 0 without limit */
    public int getOldApplicationUndeploymentTimeout() {
        return oldApplicationUndeploymentTimeout;
    }

    public void setOldApplicationUndeploymentTimeout(int seconds) {
        this.oldApplicationUndeploymentTimeout = seconds;
    }

    public String getSecurityDomainName() {
        return securityDomainName;
    }

    public void setSecurityDomainName(String securityDomainName) {
        this.securityDomainName = securityDomainName;
    }

    public ClassLoading getClassLoading() {
        return classLoading;
    }

    public void setClassLoading(ClassLoading classLoading) {
        this.classLoading = classLoading == null ? ClassLoading.ISOLATED : classLoading;
    }

    public boolean isFastDeploy() {
        return fastDeploy;
    }

    public void setFastDeploy(boolean fastDeploy) {
        this.fastDeploy = fastDeploy;
    }

    public boolean isKeepGenerated() {
        return keepGenerated;
    }

    public void setKeepGenerated(boolean keepGenerated) {
        this.keepGenerated = keepGenerated;
    }

    /** whether an undeployment looks for the old version of a gracefully redeployed application */
    public boolean isFindingOldApplication() {
        return findingOldApplication;
    }

    public void setFindingOldApplication(boolean findingOldApplication) {
        this.findingOldApplication = findingOldApplication;
    }

    public boolean isFindingNewApplication() {
        return findingNewApplication;
    }

    public void setFindingNewApplication(boolean findingNewApplication) {
        this.findingNewApplication = findingNewApplication;
    }

    public String toString() {
        return applicationId + "(" + applicationPath + ")";
    }
}
