/* Stand-in for the JEUS server's management agent (jeus.management.enterprise.agent): hands out MBean
 * server connections. The local one is the platform MBean server; the stand-in has no domain of servers
 * and no remote JMX connector, so a connection to another server is not available. */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;

import jeus.management.JeusManagementException;
import jeus.security.base.Subject;
import jeus.util.HostInfo;
import jeus.util.server.JeusEnvironment;

public final class MBeanServerConnectionManager2 {

    private static final MBeanServerConnectionManager2 instance = new MBeanServerConnectionManager2();

    private MBeanServerConnectionManager2() {
    }

    public static MBeanServerConnectionManager2 getInstance() {
        return instance;
    }

    public MBeanServer getLocalMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * Connection to the MBean server of the server at the given address. Remote connections are not
     * available in the stand-in.
     */
    public MBeanServerConnection get(HostInfo hostInfo, Subject subject) throws IOException {
        throw new IOException("remote MBean server connection to " + hostInfo + " is not available");
    }

    /**
     * Connection to the MBean server of the named server: the local MBean server for the current server,
     * not available for any other.
     */
    public MBeanServerConnection getMBeanServerConnection(String serverName) throws JeusManagementException {
        String currentServerName = JeusEnvironment.getCurrentServerName();
        if (serverName == null || serverName.equals(currentServerName)) {
            return getLocalMBeanServer();
        }
        throw new JeusManagementException("MBean server connection to server " + serverName + " is not available");
    }
}
