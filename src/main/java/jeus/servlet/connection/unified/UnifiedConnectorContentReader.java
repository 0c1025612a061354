/*
 * Reader for the connector-level handler. It reads no bytes itself. When the handler is still
 * registered with OP_READ interest, it flags the handler's UnifiedConnectorSocket for handler
 * exchange and returns it, and UnifiedConnector.receiveContent then moves the socket to the
 * transport server's selector.
 */
package jeus.servlet.connection.unified;

import java.nio.channels.SelectionKey;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * {@link StreamContentReader} implementation for Unified Connector.
 */
public class UnifiedConnectorContentReader implements StreamContentReader {
	protected final StreamHandler streamHandler;
	protected final UnifiedConnectorTimeoutAction unifiedConnectorTimeoutAction;

	/**
	 * Creates a {@link UnifiedConnectorContentReader} instance.
	 *
	 * @param streamHandler                   The underlying {@link StreamHandler} instance.
	 * @param unifiedConnectorTimeoutAction   The unified connector timeout action.
	 */
	public UnifiedConnectorContentReader(StreamHandler streamHandler, UnifiedConnectorTimeoutAction unifiedConnectorTimeoutAction) {
		this.streamHandler = streamHandler;
		this.unifiedConnectorTimeoutAction = unifiedConnectorTimeoutAction;
	}

	public boolean hasOwnBuffer() {
		return true;
	}

	public Object parseMessage(Buffer readBuffer) throws Exception {
		// The cast requires an NIOStreamHandler. The method returns null without touching the
		// socket when read interest is off or the handler is no longer registered.
		if ((((NIOStreamHandler) streamHandler).getInterestEvents() & SelectionKey.OP_READ) == 0) {
			return null;
		}

		if (!streamHandler.isRegistered()) {
			return null;
		}

		UnifiedConnectorSocket socket = (UnifiedConnectorSocket) streamHandler.getSocket();
		socket.setNeedStreamHandlerExchange(true);

		return socket;
	}

	public void close()
	{}
}
