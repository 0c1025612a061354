/*
 * Holds the state every message variant shares: its storage type and its content length. It also
 * gives subclasses checkContentLength to reconcile the declared length with how many bytes were
 * actually stored. The length starts at MESSAGE_NULL, meaning no content, and destroy returns it
 * there.
 */
package jeus.servlet.connector.protocol;

import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.util.logging.JeusLogger;

public abstract class AbstractMessage implements Message {

    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connector");

    ////////////////////////////////////////////////////
    //  Instance Variables.
    ////////////////////////////////////////////////////

    /**
     * message type.
     * MEMORY type default.
     */
    private int messageType = MESSAGE_TYPE_MEMORY;

    /**
     * content length.
     */
    private int contentLength = MESSAGE_NULL;

    ////////////////////////////////////////////////////
    //  Member Methods.
    ////////////////////////////////////////////////////

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Only the length is reset; the message type set by a subclass constructor survives.
     */
    public void destroy() {
        contentLength = MESSAGE_NULL;
    }

    /**
     * check content length.
     * returns TRUE if contentLength is equal to checkLength,
     * otherwise returns FALSE and
     * setting content length to checkLength.
     */
    protected boolean checkContentLength(int checkLength) {
        if (contentLength == checkLength)
            return true;
        // The logged arguments are the old length, then the new length twice.
        if (logger.isLoggable(JeusMessage_WebContainer10._10300_LEVEL)) {
            logger
                    .log(JeusMessage_WebContainer10._10300_LEVEL, JeusMessage_WebContainer10._10300,
                            new String[] { String.valueOf(contentLength),
                            String.valueOf(checkLength), String.valueOf(checkLength) });
        }
        // setContentLength is overridable, so in SimpleMessage this also resizes the buffer; a
        // declared 10 with 4 bytes stored becomes 4.
        setContentLength(checkLength);
        return false;
    }
}
