package jeus.servlet.connection.unified;

import java.io.IOException;
import java.net.Socket;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.blocking.handler.BlockingStreamHandler;
import jeus.util.pool.ManagedThreadPool;

/**
 * {@link jeus.io.impl.blocking.handler.BlockingStreamHandler} implementation
 * for unified connector.
 */
public class UnifiedConnectorBlockingStreamHandler extends BlockingStreamHandler {
	/**
	 * Creates a blocking stream handler instance.
	 *
	 * @param socket                 The underlying {@link java.net.Socket} instance.
	 * @param contentReceiver        The content receiver.
	 * @param streamHandlerCreator   The stream handler creator.
	 * @param managedThreadPool      The managed thread pool.
	 * @throws java.io.IOException If an I/O error occur.
	 */
	public UnifiedConnectorBlockingStreamHandler(
	                Socket socket,
	                StreamContentReceiver contentReceiver,
	                StreamContentHandlerCreator streamHandlerCreator,
	                ManagedThreadPool managedThreadPool) throws IOException {
		super(socket, contentReceiver, streamHandlerCreator, managedThreadPool);
	}

	/**
	 * Dispatches the socket field as one message on the calling thread; this method runs no read
	 * loop.
	 */
	public void run() {
		dispatchMessage(socket);
	}
}
