/* Stand-in for the JEUS security service (jeus.security.base): the security service cannot carry out a
 * request (malformed request, unsupported permission, unreadable configuration). */
package jeus.security.base;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
