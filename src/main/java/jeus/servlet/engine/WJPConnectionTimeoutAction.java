/*
 * Handles a timed-out WebtoB connection. It logs the socket info attached to the stream handler,
 * destroys that info and closes the handler. It then asks the thread pool manager for a new
 * connection under the same connection id and svri.
 */
package jeus.servlet.engine;

import jeus.io.handler.TimeoutAction;
import jeus.io.impl.StreamHandlerImpl;
import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public class WJPConnectionTimeoutAction implements TimeoutAction {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool.webtob");
	private final WebtoBThreadPoolManager threadPoolManager;

	WJPConnectionTimeoutAction(WebtoBThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	@Override
	public boolean runTimeout(StreamHandlerImpl streamHandler) {
		// The handler's attachment must be a WebtoBSocketInfo, otherwise the cast throws
		// ClassCastException.
		WebtoBSocketInfo webtoBSocketInfo = (WebtoBSocketInfo) streamHandler.attachment();

	    if (logger.isLoggable(JeusMessage_WebContainer2._3364_LEVEL)) {
	    	logger.log(JeusMessage_WebContainer2._3364_LEVEL, JeusMessage_WebContainer2._3364, webtoBSocketInfo);
	    }

	    webtoBSocketInfo.destroy();

	    streamHandler.close(null);
	    threadPoolManager.requestNewConnection(webtoBSocketInfo.getConnectionId(), webtoBSocketInfo.getSvri());

	    return true;

	}

}
