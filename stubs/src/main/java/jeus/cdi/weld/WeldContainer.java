/* Stand-in for the JEUS server's CDI container (jeus.cdi.weld), which boots Weld for a CDI application. This host has
 * no CDI container: no module is a CDI application (see CDIScanner), so no container is ever asked for. */
package jeus.cdi.weld;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.ModuleDeployer;

import org.jboss.weld.bootstrap.api.Bootstrap;

public final class WeldContainer {
    public static Bootstrap startCDIContainer(String applicationId, CDIArchiveInfo archiveInfo, ClassLoader loader,
                                              ModuleDeployer deployer, EJBModuleDeployer ejbModuleDeployer,
                                              String moduleName) {
        throw new IllegalStateException("there is no CDI container in this server: " + applicationId
                + " cannot be started as a CDI application");
    }
}
