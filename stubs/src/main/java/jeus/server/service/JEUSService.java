/* Stand-in for the JEUS server's base of the service MBeans (jeus.server.service.JEUSService): a managed object
 * (see jeus.management.j2ee.J2EEManagedObjectSupport) that represents a server service in JMX. */
package jeus.server.service;

import jeus.management.j2ee.J2EEManagedObjectSupport;

public abstract class JEUSService extends J2EEManagedObjectSupport {
    protected JEUSService() {
        super();
    }
}
