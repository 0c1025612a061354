/* Stand-in for the JEUS server's transport layer (jeus.transport): a server that owns a listening port. */
package jeus.transport;

/**
 * A server that accepts connections on a port and hands them to listeners as {@link Transport}s.
 */
public abstract class TransportServer {
    public abstract String getName();

    public abstract void start() throws TransportException;

    public abstract void stop();
}
