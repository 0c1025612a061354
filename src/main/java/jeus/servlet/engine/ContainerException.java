/*
 * Web container exception. Each constructor forwards a plain message, or a message code with
 * optional parameters, plus an optional cause to JeusException.
 */
package jeus.servlet.engine;

import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.JeusException;
import jeus.util.message.JeusMessageBundles;

public class ContainerException extends JeusException {

	public ContainerException(String msg) {
        super(msg);
    }

    /**
     * With only a cause, the message is a fixed entry read from the message bundle rather than the
     * cause's own text.
     */
    public ContainerException(Throwable t) {
        super(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1220), t);
    }

    public ContainerException(String msg, Throwable t) {
        super(msg, t);
    }

    public ContainerException(int msgCode, String[] params) {
        super(msgCode, params);
    }

    public ContainerException(int msgCode, String param) {
        super(msgCode, param);
    }

    public ContainerException(int msgCode) {
        super(msgCode);
    }

    public ContainerException(int msgCode, Throwable t) {
        super(msgCode, t);
    }

    public ContainerException(int msgCode, String[] params, Throwable t) {
        super(msgCode, params, t);
    }

    public ContainerException(int msgCode, String param, Throwable t) {
        super(msgCode, param, t);
    }
}
