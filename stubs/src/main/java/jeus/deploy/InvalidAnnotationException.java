/* Stand-in for the JEUS server's deployment framework (jeus.deploy): an annotation used in a way the specification
 * does not allow. */
package jeus.deploy;

public class InvalidAnnotationException extends ValidationException {
    public InvalidAnnotationException(String message) {
        super(message);
    }

    public InvalidAnnotationException(String message, Throwable cause) {
        super(message, cause);
    }
}
