/* Stand-in for the JEUS session manager (jeus.sessionmanager.distributed): the server data of a session
 * manager: its server, its backup server (none for a stand-alone manager) and its scope. */
package jeus.sessionmanager.distributed;

public interface DistributedSessionServerInfo {

    void setServerName(String serverName);

    void setBackupName(String backupName);

    void setManagerScope(String managerScope);
}
