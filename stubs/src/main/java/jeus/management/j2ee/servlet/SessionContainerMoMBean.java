/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the management
 * interface of a session manager. */
package jeus.management.j2ee.servlet;

import java.util.List;

import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.statistics.StatsHolder;

public interface SessionContainerMoMBean extends J2EEManagedObjectMBean {

    int getAllSessionsSize();

    int getActiveSessionsSize();

    int getPassivateSessionsSize();

    StatsHolder getStats();

    @SuppressWarnings("rawtypes")
    List getLocalSessionKeys();

    boolean isExist(String sessionId);

    boolean invalidateSession(String sessionId);

    /** Invalidates the sessions idle for the given number of minutes or more; returns how many. */
    int removeTimeExceededSession(int timeMin);
}
