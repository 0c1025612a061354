/*
 * Keeps an idle CWDP connection alive by sending a ping on each idle timeout, up to RETRY_COUNT
 * consecutive times. A pong received in between resets the counter through pong(). Once the
 * retries are used up, the next timeout unregisters the handler from the client manager.
 * runTimeout returns true after unregistering or after a failed write, and false after a ping is
 * sent.
 */
package jeus.servlet.connection.unified.cwdp;

import java.io.IOException;

import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.IdleTimeoutHolder;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

public class CWDPTimeoutAction implements TimeoutAction {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connection.unified.cwdp");

    /**
     * With 2, two timeouts in a row without a pong each send a ping, and the third unregisters the
     * connection.
     */
    private static final int RETRY_COUNT = 2;

    private CWDPClientManager clientManager;

    /**
     * Decremented by each ping and restored by pong; it is not synchronized.
     */
    private int retryLeft;


    public CWDPTimeoutAction(CWDPClientManager clientManager) {
        this.clientManager = clientManager;
        this.retryLeft = RETRY_COUNT;
    }

    @Override
    public boolean runTimeout(IdleTimeoutHolder idleTimeoutHolder) {
        // Assumes the holder is an NIOStreamHandler; any other holder raises ClassCastException.
        NIOStreamHandler handler = (NIOStreamHandler) idleTimeoutHolder;

        if (retryLeft <= 0) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1780_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1780_LEVEL, JeusMessage_WebContainer0._1780, handler);
            }
            clientManager.unregister(handler);
            return true;
        }
        // The count drops before the write, so a ping whose write fails still uses up a retry.
        retryLeft--;

        CWDPMessage.Ping pingMessage = new CWDPMessage.Ping();

        try {
            if (logger.isLoggable(JeusMessage_WebContainer0._1779_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1779_LEVEL, JeusMessage_WebContainer0._1779, pingMessage, handler);
            }

            // The written bytes come from a second Ping; pingMessage is used only in the log
            // entries.
            handler.write(new CWDPMessage.Ping().getMessageByte());
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1774_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1774_LEVEL, JeusMessage_WebContainer0._1774, pingMessage, handler, e);
            }
            return true;
        }

        return false;
    }

    /**
     * Any pong restores the full retry count.
     */
    public void pong() {
        retryLeft = RETRY_COUNT;
    }
}
