/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the management
 * interface of a web listener's thread pool. */
package jeus.management.j2ee.servlet;

import java.util.Collection;

import jeus.management.j2ee.J2EEManagedObjectMBean;

public interface ThreadPoolMoMBean extends J2EEManagedObjectMBean {

    ThreadPoolStatsHolder getStats();

    /** The state of the pool's threads, mode as in {@link ThreadStateInfo}. */
    Collection<ThreadStateInfo> getThreadState(int mode);
}
