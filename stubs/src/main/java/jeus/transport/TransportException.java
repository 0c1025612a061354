/* Stand-in for the JEUS server's transport layer (jeus.transport): the failure of a transport. */
package jeus.transport;

/**
 * A transport could not do what was asked (accepting, recognising a protocol, starting, stopping).
 */
public class TransportException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }
}
