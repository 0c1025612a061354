/* Stand-in for the JEUS server's NIO framework (jeus.io): where a stream handler delivers parsed messages. */
package jeus.io.handler;

/**
 * Receives the messages a {@link StreamHandler}'s reader parsed, and the exceptions that ended its reading
 * (an {@link java.io.EOFException} when the peer closed the connection).
 */
public interface StreamContentReceiver {
    void receiveContent(Object content, StreamHandler streamHandler, byte[] header);

    void receiveException(Exception exception, StreamHandler streamHandler);

    /**
     * Whether messages must be delivered one after the other on the handler's own thread (true), or may be handed to
     * the handler's executor when it has one (false).
     */
    boolean requireSequentialProcess();
}
