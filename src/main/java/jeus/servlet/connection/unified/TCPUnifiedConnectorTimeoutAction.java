/*
 * Handles an idle timeout on a TCP unified connector connection. In states 1, 2 and the default
 * branch it logs the listener id and the handler, plus the configured timeout for states 1 and 2,
 * then closes the stream handler and returns true. In state 3 it returns false and leaves the
 * handler open.
 */
package jeus.servlet.connection.unified;

import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.IdleTimeoutHolder;
import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public class TCPUnifiedConnectorTimeoutAction extends UnifiedConnectorTimeoutAction {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.tcp");

	public TCPUnifiedConnectorTimeoutAction(String listenerId, UnifiedConnector unifiedConnector) {
		super(listenerId, unifiedConnector);
	}

	/**
	 * The holder is cast to StreamHandler, so a holder of any other type throws
	 * ClassCastException. The state field is inherited from UnifiedConnectorTimeoutAction.
	 */
	@Override
	public boolean runTimeout(IdleTimeoutHolder timeoutHolder) {
		StreamHandler streamHandler = (StreamHandler) timeoutHolder;
		switch (state) {
			case 1: // read timeout
				// The loggable check means the Integer and toString arguments are only built when
				// the level is enabled.
				if (logger.isLoggable(JeusMessage_WebContainer2._3396_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3396_LEVEL, JeusMessage_WebContainer2._3396, listenerId, streamHandler.toString(),
							Integer.valueOf(unifiedConnector.getConnectionDescriptor().getReadTimeout()));
				}
				break;
			case 2: // post data read timeout
				if (logger.isLoggable(JeusMessage_WebContainer2._3397_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3397_LEVEL, JeusMessage_WebContainer2._3397, listenerId, streamHandler.toString(),
							Integer.valueOf(unifiedConnector.getConnectionDescriptor().getPostdataReadTimeout()));
				}
				break;
			case 3: // the connection is left open
				return false;
			default:
				if (logger.isLoggable(JeusMessage_WebContainer2._3367_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3367_LEVEL, JeusMessage_WebContainer2._3367, listenerId, streamHandler.toString());
				}
				break;
		}
		
		// Cases 1, 2 and the default branch reach this point. Passing null gives no exception as
		// the close cause, unlike receiveContent, which passes its IOException.
		streamHandler.close(null);
		return true;
	}
}
