package jeus.servlet.connector;

import jeus.io.handler.StreamHandler;

/**
 * used for getting event when an incoming connection is opened or closed for
 * the opened connection, {@link #connectionEstablished(StreamHandler)} returns
 * session object and underlying container keep this object. and closed
 * connection also event handler, that is, {@link #connectionClosed(Exception,
 * StreamHandler, Object)} processes the closed connection with session object.
 *
 */
public interface WebConnectionListener {
	/**
	 * Called when a connection is established.
	 *
	 * @param streamHandler
	 *            a {@link jeus.io.handler.StreamHandler stream handler} object.
	 * @return session object. underlying container keep this object.
	 */
	public Object connectionEstablished(StreamHandler streamHandler);

	/**
	 * Called when a connection is closed.
	 *
	 * @param e
	 *            exception occurred when closing the connection. if this is
	 *            normal case, the parameter is null.
	 * @param streamHandler
	 *            closed stream handler.
	 * @param session
	 *            object returned from {@link #connectionEstablished(StreamHandler)} method.
	 */
	public void connectionClosed(Exception e, StreamHandler streamHandler, Object session);
}
