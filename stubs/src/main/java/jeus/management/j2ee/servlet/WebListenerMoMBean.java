/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the management
 * interface of a web listener (HTTP, AJP, WebtoB, TCP, Tmax connection). */
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.J2EEManagedObjectMBean;

public interface WebListenerMoMBean extends J2EEManagedObjectMBean {

    String getListenerId();

    String getListenerType();

    String getDescription();
}
