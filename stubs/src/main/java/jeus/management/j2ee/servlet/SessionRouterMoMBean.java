/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the management
 * interface of a distributed session manager. */
package jeus.management.j2ee.servlet;

import jeus.sessionmanager.distributed.DistributedSessionServerInfo;

public interface SessionRouterMoMBean extends SessionContainerMoMBean {

    DistributedSessionServerInfo getServerInfo();

    long getBackupSessionCount();

    long getPassivationTimeout();

    long getReadTimeout();

    long getConnectTimeout();
}
