/* Stand-in for the JEUS domain administration server's view of its managed servers
 * (jeus.server.admin.ManagedServerManager). There is no domain administration server in this host: the only server
 * is this one. */
package jeus.server.admin;

import jeus.util.server.JeusEnvironment;

public final class ManagedServerManager {
    /**
     * Whether the named server of the domain is running: only this server is known, and it runs.
     */
    public static boolean isRunning(String serverName) {
        return serverName != null && serverName.equals(JeusEnvironment.getCurrentServerName());
    }
}
