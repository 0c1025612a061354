/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): the application-wide environment
 * (java:app) and the environments of the application's modules, by module name. */
package jeus.container.namingenv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationNamingEnvManager {
    private final NamingEnvironment applicationEnvironment;
    private final Map<String, NamingEnvironment> moduleEnvironments = new ConcurrentHashMap<String, NamingEnvironment>();

    public ApplicationNamingEnvManager(NamingEnvironment applicationEnvironment) {
        this.applicationEnvironment = applicationEnvironment;
    }

    public NamingEnvironment getApplicationNamingEnvironment() {
        return applicationEnvironment;
    }

    public void addModuleNamingEnvironment(String moduleName, NamingEnvironment environment) {
        moduleEnvironments.put(moduleName, environment);
    }

    public NamingEnvironment getModuleNamingEnvironment(String moduleName) {
        return moduleEnvironments.get(moduleName);
    }

    public void removeModuleNamingEnvironment(String moduleName) {
        moduleEnvironments.remove(moduleName);
    }
}
