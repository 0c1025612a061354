/*
 * Decides what happens to an HTTP connection when its idle timeout fires, based on the state value
 * the content reader last set. Idle connections are closed. A timeout while reading the header or
 * the body is passed to a worker as a 408 or 500 error. A request that is already being processed
 * is left alone. An HTTP/2 connection still waiting for a SETTINGS acknowledgement gets a GOAWAY
 * frame before it is closed.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;

import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.IdleTimeoutHolder;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.http2.FrameUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class HTTPUnifiedConnectorTimeoutAction extends UnifiedConnectorTimeoutAction {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");

	/**
	 * This state value lies outside the 0 to 3 range that the request-reading path uses, so it
	 * cannot be mistaken for one of the HTTP/1 states.
	 */
	public static final int HTTP2_SETTINGS_ACK_WAIT_STATE = 100;

	public HTTPUnifiedConnectorTimeoutAction(String listenerID, UnifiedConnector connector) {
		super(listenerID, connector);
	}

	/**
	 * Returns true on every path that closes the handler and false when the connection stays open
	 * for a worker or for processing. Any state value that no case names falls through to the
	 * forced close after the switch.
	 */
	public boolean runTimeout(IdleTimeoutHolder handler) {
		StreamHandler streamHandler = (StreamHandler)handler;
		switch (state) {
		case 0: 
			closeForcibly(streamHandler);
            return true;
		// A header read that runs past the read timeout becomes a 408 error task, and its message
		// quotes the configured read timeout.
		case 1: 
			if (logger.isLoggable(JeusMessage_WebContainer2._3368_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3368_LEVEL, JeusMessage_WebContainer2._3368, listenerId, streamHandler.toString());
            }
			passErrorTaskToWorker(streamHandler, 408, JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3334,
					new Object[]{unifiedConnector.getConnectionDescriptor().getReadTimeout()}));
            return false;
		// A body read that runs past the post-data read timeout is reported as a 500 error rather
		// than a 408.
		case 2: 
			if (logger.isLoggable(JeusMessage_WebContainer2._3369_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3369_LEVEL, JeusMessage_WebContainer2._3369, listenerId, streamHandler.toString());
            }
			passErrorTaskToWorker(streamHandler, 500, JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3333,
					new Object[]{unifiedConnector.getConnectionDescriptor().getPostdataReadTimeout()}));
            return false;
		case 3: 
            return false;
		// Here break, not return, is used, so after the GOAWAY is written control still goes on to
		// closeForcibly below.
		case HTTP2_SETTINGS_ACK_WAIT_STATE:
			if (logger.isLoggable(JeusMessage_WebContainer2._3406_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3406_LEVEL, JeusMessage_WebContainer2._3406, listenerId, streamHandler.toString());
            }
			// HTTP/2 error code 0x4: SETTINGS_TIMEOUT
			closeWithGoAwayFrame(streamHandler, 4);
            break;
		}
		closeForcibly(streamHandler);
        return true;
	}

    /**
     * Write failures are swallowed on purpose, and the finally block closes the handler whether
     * the frame was written or not.
     */
    private void closeWithGoAwayFrame(StreamHandler streamHandler, int errorCode) {
        try {
            streamHandler.write(FrameUtil.makeGoAwayFrame(0, errorCode));
        } catch (IOException ignored) {}
		finally {
			streamHandler.close(null);
		}
    }

	/**
	 * Logs at its own level before closing, so the state 0 path, the default path and the
	 * post-GOAWAY path all produce the same log entry.
	 */
	private void closeForcibly(StreamHandler streamHandler) {
		if (logger.isLoggable(JeusMessage_WebContainer2._3367_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3367_LEVEL, JeusMessage_WebContainer2._3367, listenerId, streamHandler.toString());
        }
		streamHandler.close(null);
	}
}
