/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the management
 * interface of a servlet (JSR-77 Servlet). */
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.J2EEManagedObjectMBean;

public interface ServletMoMBean extends J2EEManagedObjectMBean {

    ServletInfo getServletInfo();

    /** Number of service calls measured. */
    long getServiceCount();

    /** Average service time in milliseconds. */
    long getAverageServiceTime();

    /** Longest service time in milliseconds. */
    long getMaxServiceTime();

    boolean suspend();

    boolean resume();
}
