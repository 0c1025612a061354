/* Stand-in for the JEUS server's deployment framework (jeus.deploy): how the modules of an application get their
 * class loaders: each its own (ISOLATED), or one shared by the modules that ask for it (SHARED). */
package jeus.deploy.deployer.description.type;

public enum ClassLoading {
    ISOLATED, SHARED
}
