/* Stand-in for the JEUS server's deployment framework (jeus.deploy.deployer): undeploys the old version of a
 * gracefully redeployed module once nothing uses it any more. */
package jeus.deploy.deployer;

public interface GracefulUndeployer {
    /** the deployer of the old version */
    AbstractDeployer getOldDeployer();

    /** no request uses the old version any more */
    void signalNoMoreAccess();

    /** the sessions of the old version are all gone */
    void signalAllServerSideSessionsAreDestroyed();
}
