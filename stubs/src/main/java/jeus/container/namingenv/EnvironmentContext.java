/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): the context the environment of a
 * module is bound with: the module's deployer and its JEUS descriptor mappings. */
package jeus.container.namingenv;

import jeus.deploy.deployer.ModuleDeployer;

public class EnvironmentContext {
    private final ModuleDeployer deployer;
    private final JndiEnvironmentMappingGroup mapping;

    public EnvironmentContext(ModuleDeployer deployer, JndiEnvironmentMappingGroup mapping) {
        this.deployer = deployer;
        this.mapping = mapping;
    }

    public ModuleDeployer getDeployer() {
        return deployer;
    }

    public JndiEnvironmentMappingGroup getMapping() {
        return mapping;
    }
}
