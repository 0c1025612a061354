/* Stand-in for the JEUS server's deployment framework (jeus.deploy): a module that does not validate (its
 * descriptors or its annotations are wrong). */
package jeus.deploy;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
