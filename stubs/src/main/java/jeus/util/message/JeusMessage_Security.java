/* Stand-in for the JEUS server's message catalog (jeus.util.message): the security service messages that the web engine refers to,
   with texts written for the engine's call sites. */
package jeus.util.message;

import jeus.util.ErrorMsgManager;

public final class JeusMessage_Security  extends JeusMessage {

    public static final String moduleName = "SECURITY";    
    public static int _13; 
    public final static String _13_MSG = "The login of the user {0} failed."; 

    static {
        ErrorMsgManager.init(JeusMessage_Security.class);
    }
}
