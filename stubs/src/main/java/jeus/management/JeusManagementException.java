/* Stand-in for the JEUS server's management framework (jeus.management): the exception of the
 * management operations (queries on the MBean server, remote server MBeans). */
package jeus.management;

import jeus.util.JeusException;

public class JeusManagementException extends JeusException {
    private static final long serialVersionUID = 1L;

    public JeusManagementException(String message) {
        super(message);
    }

    public JeusManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
