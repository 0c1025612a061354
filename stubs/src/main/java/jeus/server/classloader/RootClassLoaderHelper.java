/* Stand-in for the JEUS server's root class loader holder (jeus.server.classloader.RootClassLoaderHelper): the class
 * loader of the server's own libraries, parent of the applications' class loaders. In this host it is the loader
 * that loaded the server, and its class path is the JVM's class path. */
package jeus.server.classloader;

import jeus.server.Server;

public final class RootClassLoaderHelper {
    public static final ClassLoader loader = Server.class.getClassLoader();

    /**
     * The class path of the root class loader, entries separated by the platform's path separator.
     */
    public static String getRootClassPaths() {
        return System.getProperty("java.class.path");
    }
}
