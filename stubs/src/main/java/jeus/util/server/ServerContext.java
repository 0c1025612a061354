/* Stand-in for the JEUS server's server context (jeus.util.server.ServerContext): the identity of this server and
 * the directories it writes to (logs, work files) under the server home. */
package jeus.util.server;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import jeus.util.HostInfo;

public class ServerContext {
    private final String serverName;
    private final File serverHome;
    private final boolean adminServer;
    private final String domainAdminServerName;
    private final String localHostName;
    private volatile HostInfo hostInfo;

    public ServerContext(String serverName, File serverHome, boolean adminServer, String domainAdminServerName) {
        this.serverName = serverName;
        this.serverHome = serverHome;
        this.adminServer = adminServer;
        this.domainAdminServerName = domainAdminServerName;
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        this.localHostName = host;
    }

    public String getServerName() {
        return serverName;
    }

    public String getLocalHostName() {
        return localHostName;
    }

    public boolean isAdminServer() {
        return adminServer;
    }

    public String getDomainAdminServerName() {
        return domainAdminServerName;
    }

    /** SERVER_HOME/logs */
    public String getServerLogDirPath() {
        return serverHome.getPath() + File.separator + "logs";
    }

    /** SERVER_HOME/.workspace: the work files of this server (deployed applications, generated files). */
    public String getWorkspaceDirPath() {
        return serverHome.getPath() + File.separator + ".workspace";
    }

    /** Where the web listeners keep request bodies they save to files. */
    public String getWebNioDirPath() {
        return getWorkspaceDirPath() + File.separator + "webnio";
    }

    /**
     * Sets the address of this server (its base listener), once the listener is open.
     */
    public void setServerHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    /**
     * The address of a server of the domain, null if unknown. Only this server is known to the host: there is no
     * domain administration server to ask for the others.
     */
    public HostInfo getServerHostInfo(String name) {
        return serverName.equals(name) ? hostInfo : null;
    }
}
