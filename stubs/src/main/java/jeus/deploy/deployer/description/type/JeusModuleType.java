/* Stand-in for the JEUS server's deployment framework (jeus.deploy): the kinds of modules JEUS deploys. */
package jeus.deploy.deployer.description.type;

public enum JeusModuleType {
    EAR, EJB, WAR, RAR, CAR
}
