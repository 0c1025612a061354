/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): the application-wide environment
 * (java:app) and the environments of the application's modules, by module name. The JNDI server that binds java:app
 * is not rebuilt in this host and nothing else reads these environments: they are not kept. */
package jeus.container.namingenv;

public class ApplicationNamingEnvManager {
    public ApplicationNamingEnvManager(NamingEnvironment applicationEnvironment) {
    }

    public void addModuleNamingEnvironment(String moduleName, NamingEnvironment environment) {
    }
}
