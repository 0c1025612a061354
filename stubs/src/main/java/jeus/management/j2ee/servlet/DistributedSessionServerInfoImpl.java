/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the server data of
 * a session manager (server, backup server, manager scope). */
package jeus.management.j2ee.servlet;

import java.io.Serializable;

import jeus.sessionmanager.distributed.DistributedSessionServerInfo;

public class DistributedSessionServerInfoImpl implements DistributedSessionServerInfo, Serializable {
    private static final long serialVersionUID = 1L;

    private String serverName;
    private String backupName;
    private String managerScope;

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public void setManagerScope(String managerScope) {
        this.managerScope = managerScope;
    }

    @Override
    public String toString() {
        return "server=" + serverName + ", backup=" + backupName + ", scope=" + managerScope;
    }
}
