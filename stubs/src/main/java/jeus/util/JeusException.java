/*
 * Stand-in for the JEUS server's base checked exception (jeus.util.JeusException). Exceptions can be built from
 * a plain message or from a message number of the JEUS message bundles and its parameters.
 */
package jeus.util;

import jeus.util.message.JeusMessageBundles;

/**
 * The base checked exception of JEUS.
 */
public class JeusException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The message number this exception was built from, or -1 if it was built from a plain message. */
    private final int messageCode;

    public JeusException() {
        super();
        this.messageCode = -1;
    }

    public JeusException(String msg) {
        super(msg);
        this.messageCode = -1;
    }

    public JeusException(Throwable cause) {
        super(cause);
        this.messageCode = -1;
    }

    public JeusException(String msg, Throwable cause) {
        super(msg, cause);
        this.messageCode = -1;
    }

    public JeusException(int messageCode) {
        super(JeusMessageBundles.getMessage(messageCode));
        this.messageCode = messageCode;
    }

    public JeusException(int messageCode, String param) {
        super(JeusMessageBundles.getMessage(messageCode, new Object[]{param}));
        this.messageCode = messageCode;
    }

    public JeusException(int messageCode, String[] params) {
        super(JeusMessageBundles.getMessage(messageCode, params));
        this.messageCode = messageCode;
    }

    public JeusException(int messageCode, Throwable cause) {
        super(JeusMessageBundles.getMessage(messageCode), cause);
        this.messageCode = messageCode;
    }

    public JeusException(int messageCode, String param, Throwable cause) {
        super(JeusMessageBundles.getMessage(messageCode, new Object[]{param}), cause);
        this.messageCode = messageCode;
    }

    public JeusException(int messageCode, String[] params, Throwable cause) {
        super(JeusMessageBundles.getMessage(messageCode, params), cause);
        this.messageCode = messageCode;
    }

    /**
     * Returns the message number this exception was built from, or -1.
     */
    public int getMessageCode() {
        return messageCode;
    }
}
