/* Stand-in for the JEUS server's management framework (jeus.management.j2ee): the management interface
 * of a deployed module (JSR-77 J2EEDeployedObject). */
package jeus.management.j2ee;

public interface J2EEDeployedObjectMBean extends J2EEManagedObjectMBean {

    /** JSR-77 attribute deploymentDescriptor. */
    String getdeploymentDescriptor();

    /** JSR-77 attribute server: the object name of the server the module is deployed on. */
    String getserver();
}
