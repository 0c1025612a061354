/* Stand-in for the JEUS server's message catalog (jeus.util.message): the session manager messages that the web engine refers to,
   with texts written for the engine's call sites. */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

public final class JeusMessage_Session4  extends JeusMessage {

    public static final String moduleName = "SESSION";    
    public static int _47804; 
    public final static Level _47804_LEVEL = Level.WARNING;
    public final static String _47804_MSG = "The session manager MBean for {0} already exists (scope = {1})."; 

    static {
        ErrorMsgManager.init(JeusMessage_Session4.class);
    }
}
