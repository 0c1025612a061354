/* Stand-in for the JEUS server's message bundles (jeus.util.message.JeusMessageBundles): the text of a message id
   registered by ErrorMsgManager.init, with its arguments filled in. */
package jeus.util.message;

import jeus.util.ErrorMsgManager;

public final class JeusMessageBundles {

    public static String getMessage(int msgId) {
        return ErrorMsgManager.getLocalizedString(msgId);
    }

    public static String getMessage(int msgId, Object... args) {
        return ErrorMsgManager.getLocalizedString(msgId, args);
    }
}
