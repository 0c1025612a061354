/* Stand-in for the JEUS server's message catalog base (jeus.util.message.JeusMessage): the common base of the message
   classes (JeusMessage_*), whose static _N fields ErrorMsgManager.init numbers. */
package jeus.util.message;

public abstract class JeusMessage {

    protected JeusMessage() {
    }
}
