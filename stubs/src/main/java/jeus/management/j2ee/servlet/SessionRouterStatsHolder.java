/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the statistics of a
 * distributed session manager (local, backup and passivated sessions, file stores, connections). */
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.CountStatisticHolder;

public class SessionRouterStatsHolder extends SessionContainerStatsHolder {
    private static final long serialVersionUID = 1L;
    private final CountStatisticHolder backupSessionCount =
            addStatistic(new CountStatisticHolder("BackupSessionCount", "count", "backup sessions of other servers"));
    private final CountStatisticHolder passivatedSessionCount =
            addStatistic(new CountStatisticHolder("PassivatedSessionCount", "count", "sessions moved to the file store"));
    private final CountStatisticHolder passivatedBackupSessionCount =
            addStatistic(new CountStatisticHolder("PassivatedBackupSessionCount", "count",
                    "backup sessions moved to the file store"));
    private final CountStatisticHolder localFileDbSize =
            addStatistic(new CountStatisticHolder("LocalFileDbSize", "byte", "size of the local session file store"));
    private final CountStatisticHolder backupFileDbSize =
            addStatistic(new CountStatisticHolder("BackupFileDbSize", "byte", "size of the backup session file store"));
    private final CountStatisticHolder connectionCount =
            addStatistic(new CountStatisticHolder("ConnectionCount", "count", "connections to other servers"));

    public CountStatisticHolder getBackupSessionCount() {
        return backupSessionCount;
    }

    public CountStatisticHolder getPassivatedSessionCount() {
        return passivatedSessionCount;
    }

    public CountStatisticHolder getPassivatedBackupSessionCount() {
        return passivatedBackupSessionCount;
    }

    public CountStatisticHolder getLocalFileDbSize() {
        return localFileDbSize;
    }

    public CountStatisticHolder getBackupFileDbSize() {
        return backupFileDbSize;
    }

    public CountStatisticHolder getConnectionCount() {
        return connectionCount;
    }
}
