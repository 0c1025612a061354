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

    public JeusException(String msg) {
        super(msg);
    }

    public JeusException(Throwable cause) {
        super(cause);
    }

    public JeusException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public JeusException(int messageCode) {
        super(JeusMessageBundles.getMessage(messageCode));
    }

    public JeusException(int messageCode, String param) {
        super(JeusMessageBundles.getMessage(messageCode, new Object[]{param}));
    }

    public JeusException(int messageCode, String[] params) {
        super(JeusMessageBundles.getMessage(messageCode, params));
    }

    public JeusException(int messageCode, Throwable cause) {
        super(JeusMessageBundles.getMessage(messageCode), cause);
    }

    public JeusException(int messageCode, String param, Throwable cause) {
        super(JeusMessageBundles.getMessage(messageCode, new Object[]{param}), cause);
    }

    public JeusException(int messageCode, String[] params, Throwable cause) {
        super(JeusMessageBundles.getMessage(messageCode, params), cause);
    }
}
