/* Stand-in for the JEUS server's deployment framework (jeus.deploy): a deployment descriptor entry that cannot be
 * applied (an unknown class, a wrong type or value). */
package jeus.deploy;

public class InvalidDescriptorException extends ValidationException {
    public InvalidDescriptorException(String message) {
        super(message);
    }

    public InvalidDescriptorException(String message, Throwable cause) {
        super(message, cause);
    }
}
