/* Stand-in for the JEUS server's management framework (jeus.management): client-side access to MBeans
 * through typed proxies. */
package jeus.management;

import java.io.IOException;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public final class ClientSideJMXUtility {

    /**
     * Returns a proxy of the MBean of the given name that implements the given interface.
     *
     * @throws JMXManagerException if the MBean is not registered or the connection fails
     */
    public static Object getProxy(MBeanServerConnection connection, ObjectName objectName, Class<?> mbeanInterface,
                                  boolean notificationBroadcaster) throws JMXManagerException {
        if (connection == null || objectName == null) {
            throw new JMXManagerException("no MBean server or no object name given for " + mbeanInterface.getName());
        }
        try {
            if (!connection.isRegistered(objectName)) {
                throw new JMXManagerException("MBean " + objectName + " is not registered");
            }
        } catch (IOException e) {
            throw new JMXManagerException(e.getMessage(), e);
        }
        return JMX.newMBeanProxy(connection, objectName, mbeanInterface, notificationBroadcaster);
    }
}
