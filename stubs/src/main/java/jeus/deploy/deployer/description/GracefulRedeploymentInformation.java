/* Stand-in for the JEUS server's deployment framework (jeus.deploy.deployer.description): whether a module is
 * deployed for graceful redeployment (versions side by side), and the index of its version. */
package jeus.deploy.deployer.description;

public class GracefulRedeploymentInformation {
    private final String applicationIndex;

    /**
     * @param applicationIndex the index of the application version; null when the module is not deployed for graceful
     *                         redeployment
     */
    public GracefulRedeploymentInformation(String applicationIndex) {
        this.applicationIndex = applicationIndex;
    }

    public String getApplicationIndex() {
        return applicationIndex;
    }

    public boolean isGracefulRedeploymentSupported() {
        return applicationIndex != null;
    }
}
