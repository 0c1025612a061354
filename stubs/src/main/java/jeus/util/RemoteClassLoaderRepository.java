/*
 * Stand-in for the JEUS server's remote class loader repository (jeus.util.RemoteClassLoaderRepository), through
 * which JEUS serves application classes to remote (RMI/EJB) clients. That service is not part of this build:
 * nothing ever registers a class loader, so there is nothing to remove.
 */
package jeus.util;

/**
 * Registry of class loaders whose classes are served to remote clients (not configured in this build).
 */
public final class RemoteClassLoaderRepository {

    /**
     * Forgets the repository kept for a class loader that is going away. No repository is ever kept here, so this
     * does nothing.
     *
     * @param classLoader the class loader going away
     */
    public static void removeRemoteClassLoaderRepository(ClassLoader classLoader) {
    }
}
