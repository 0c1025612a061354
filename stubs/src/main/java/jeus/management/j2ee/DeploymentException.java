/* Stand-in for the JEUS server's management framework (jeus.management.j2ee): failure of a deployment
 * step of a module. */
package jeus.management.j2ee;

public class DeploymentException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }
}
