/* Stand-in for the JEUS server's web services engine SPI (jeus.webservices.spi.EWSProvider): the provider the web
 * engine hands web service endpoints and service references to. The web services engine is not rebuilt in this host:
 * no provider is installed, and getProvider() answers null. */
package jeus.webservices.spi;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jeus.deploy.deployer.ModuleDeployer;
import jeus.xml.binding.jeusDD.ContextType;

public abstract class EWSProvider {
    /** the installed provider: none */
    public static EWSProvider getProvider() {
        return null;
    }

    /** the endpoint registered for the request's URI, null if none */
    public abstract Object getRegisteredEndpointWrapper(HttpServletRequest request);

    /** Prepares the web service endpoints of a module before its context is set up. */
    public abstract void preDeploy(ModuleDeployer deployer, ServletContext context, boolean fastDeploy,
                                   boolean keepGenerated) throws Exception;

    /** Binds the service references a module declares. */
    public abstract void processServiceRefs(ModuleDeployer deployer, boolean fastDeploy, boolean keepGenerated,
                                            ContextType jeusWebDD, ServletContext context) throws Exception;
}
