/* Stand-in for the JEUS server's environment holder (jeus.util.server.JeusEnvironment): the domain and the server
 * this JVM runs as. The host (jeus.server.Server) sets them from the server configuration at start-up. */
package jeus.util.server;

public final class JeusEnvironment {
    private static volatile DomainContext currentDomain;
    private static volatile ServerContext currentServerContext;

    /**
     * Sets the domain and the server of this JVM. Called once by the host before any engine is created.
     */
    public static void init(DomainContext domain, ServerContext server) {
        currentDomain = domain;
        currentServerContext = server;
    }

    public static DomainContext currentDomain() {
        return currentDomain;
    }

    public static ServerContext currentServerContext() {
        return currentServerContext;
    }

    public static String getCurrentServerName() {
        ServerContext serverContext = currentServerContext;
        return serverContext == null ? null : serverContext.getServerName();
    }

    /**
     * Whether the JEUS libraries run inside a foreign process (an application client, another vendor's server)
     * instead of a JEUS server. The host is a JEUS server, so this is false.
     */
    public static boolean isRunningInOthers() {
        return false;
    }
}
