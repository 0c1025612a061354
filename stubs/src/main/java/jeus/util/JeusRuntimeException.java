/*
 * Stand-in for the JEUS server's base unchecked exception (jeus.util.JeusRuntimeException).
 */
package jeus.util;

/**
 * The base unchecked exception of JEUS.
 */
public class JeusRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JeusRuntimeException(String msg) {
        super(msg);
    }
}
