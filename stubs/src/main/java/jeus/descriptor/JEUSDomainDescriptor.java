/* Stand-in for the JEUS server's domain descriptor (jeus.descriptor.JEUSDomainDescriptor). The configuration here
 * is one server without a domain around it: the domain's servers are that server, there are no clusters and no
 * session cluster is configured (sessions stay stand-alone). */
package jeus.descriptor;

import java.util.Collections;
import java.util.List;

import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.xml.binding.jeusDD.ServerType;

public class JEUSDomainDescriptor {
    private final ServerType serverType;
    private final SessionClusterDescriptor sessionClusterDescriptor = new SessionClusterDescriptor();

    JEUSDomainDescriptor(ServerType serverType) {
        this.serverType = serverType;
    }

    public List<String> getAllServerNames() {
        return Collections.singletonList(serverType.getName());
    }

    /** @return the servers of the named cluster: none, as no clusters are configured */
    public List<String> getServerNamesFromClusterName(String clusterName) {
        return Collections.emptyList();
    }

    public SessionClusterDescriptor getSessionClusterDescriptor() {
        return sessionClusterDescriptor;
    }

    /** @return the server's production-mode setting (class reloading of web modules is off in production mode) */
    public boolean isProductionMode() {
        Boolean productionMode = serverType.getProductionMode();
        return productionMode != null && productionMode.booleanValue();
    }
}
