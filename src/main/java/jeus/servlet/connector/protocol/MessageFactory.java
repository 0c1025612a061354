/*
 * Picks the message storage from the expected size and returns the message already initialized.
 */
package jeus.servlet.connector.protocol;

import jeus.servlet.connector.Constants;
import jeus.util.logging.JeusLogger;

public class MessageFactory {

    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connector");

    public static Message createMessage(int initSize)  throws Exception{
        return createMessage(initSize, null, null);
    }

    public static Message createMessage(int initSize, String prefix, String suffix) throws Exception {
        Message message = null;

        // -1 means the size is unknown and yields an empty in-memory message. Sizes at or above
        // the file bound go to a temp file, and anything else goes to an in-memory buffer of that
        // size.
        if (initSize == -1) {
            message = new SimpleMessage();
        } else if (initSize >= Constants.FILE_PERSISTENT_MESSAGE_LOWER_BOUND) {
            // File.createTempFile rejects prefixes shorter than three characters, hence the
            // replacement.
            if(prefix == null || prefix.length()< 3)
                prefix = "servletmsg";
            if(suffix == null)
                suffix = ".tmp";
            message = new FileMessage(initSize, prefix, suffix, Constants.FILE_PERSISTENT_MESSAGE_TEMP_DIRECTORY);
        } else {
            message = new SimpleMessage(initSize);
        }

        message.initialize();
        return message;
    }
}
