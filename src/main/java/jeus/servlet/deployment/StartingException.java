/*
 * Checked exception for failures while starting a web module. Each constructor passes its
 * arguments straight to the matching JeusException constructor, so a message is either given as
 * text or looked up by message number with optional descriptions and a cause.
 */
package jeus.servlet.deployment;

import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.JeusException;

public class StartingException extends JeusException {
    public StartingException(String msg) {
        super(msg);
    }

    /**
     * Wraps only a cause, using the fixed message constant JeusMessage_WebContainer0._1212 as its
     * message.
     */
    public StartingException(Throwable t) {
        super(JeusMessage_WebContainer0._1212, t);
    }

    public StartingException(String msg, Throwable t) {
        super(msg, t);
    }

    public StartingException(int messageNumber, String[] desc) {
        super(messageNumber, desc);
    }

    public StartingException(int messageNumber, String desc) {
        super(messageNumber, desc);
    }

    public StartingException(int messageNumber) {
        super(messageNumber);
    }

    public StartingException(int messageNumber, Throwable cause) {
        super(messageNumber, cause);
    }

    public StartingException(int messageNumber, String[] desc, Throwable cause) {
        super(messageNumber, desc, cause);
    }

    public StartingException(int messageNumber, String desc, Throwable cause) {
        super(messageNumber, desc, cause);
    }
}
