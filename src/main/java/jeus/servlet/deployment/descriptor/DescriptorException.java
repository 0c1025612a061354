/*
 * Signals a bad descriptor value. Each constructor passes its arguments unchanged to
 * StartingException, as a plain message, a message number with optional arguments, or a message
 * with a cause.
 */
package jeus.servlet.deployment.descriptor;

import jeus.servlet.deployment.StartingException;

public class DescriptorException extends StartingException {

    public DescriptorException(String msg) {
        super(msg);
    }

    public DescriptorException(int number, String message[]) {
        super(number, message);
    }

    public DescriptorException(int number, String message) {
        super(number, message);
    }

    public DescriptorException(int number) {
        super(number);
    }

    public DescriptorException(String msg, Exception cause) {
        super(msg, cause);
    }
}
