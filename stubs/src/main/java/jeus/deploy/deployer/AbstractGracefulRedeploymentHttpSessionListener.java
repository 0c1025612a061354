/* Stand-in for the JEUS server's deployment framework (jeus.deploy.deployer): counts the sessions of a module so
 * that the old version of a gracefully redeployed module is undeployed when its last session is gone. */
package jeus.deploy.deployer;

import javax.servlet.http.HttpSessionListener;

public interface AbstractGracefulRedeploymentHttpSessionListener extends HttpSessionListener {
    int getCurrentSessionCount();
}
