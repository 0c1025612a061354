/* Stand-in for the JEUS server's management framework (jeus.management): the checked exception of the
 * JMX manager helpers, raised when an MBean or its proxy cannot be reached. */
package jeus.management;

public class JMXManagerException extends Exception {
    private static final long serialVersionUID = 1L;

    public JMXManagerException(String message) {
        super(message);
    }

    public JMXManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
