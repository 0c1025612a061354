/* Stand-in for the JEUS server's transport layer (jeus.transport): one connection of a transport server. */
package jeus.transport;

/**
 * One connection, as a transport server hands it to a listener. It runs between {@link #start()} and {@link #stop()}.
 */
public abstract class Transport {
    private volatile boolean running;

    /**
     * The listener took the connection over.
     */
    public void start() throws TransportException {
        running = true;
    }

    /**
     * Ends the connection.
     */
    public void stop() throws TransportException {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
