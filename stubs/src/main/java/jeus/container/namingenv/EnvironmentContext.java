/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): the context the environment of a
 * module is bound with: the module's deployer and its JEUS descriptor mappings. The JNDI server that binds with them
 * is not rebuilt in this host (see NamingEnvManager): the context carries nothing. */
package jeus.container.namingenv;

import jeus.deploy.deployer.ModuleDeployer;

public class EnvironmentContext {
    public EnvironmentContext(ModuleDeployer deployer, JndiEnvironmentMappingGroup mapping) {
    }
}
