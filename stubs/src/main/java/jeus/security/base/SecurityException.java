/* Stand-in for the JEUS security service (jeus.security.base): an authentication or authorization failure
 * (wrong password, unknown user, permission not granted). */
package jeus.security.base;

public class SecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
