/* Stand-in for the JEUS server's message catalog (jeus.util.message): the JMX and deployment messages that the web engine refers to,
   with texts written for the engine's call sites. */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

public final class JeusMessage_JMX  extends JeusMessage {

    public static final String moduleName = "JMX";    
    public static int JMX_133; 
    public final static Level JMX_133_LEVEL = Level.FINE;
    public final static String JMX_133_MSG = "A persistence unit descriptor was found in {0}."; 

    static {
        ErrorMsgManager.init(JeusMessage_JMX.class);
    }
}
