/* Stand-in for the JEUS server's message catalog (jeus.util.message): the network utility messages that the web engine refers to,
   with texts written for the engine's call sites. */
package jeus.util.message;

import jeus.util.ErrorMsgManager;

public final class JeusMessage_NetUtil  extends JeusMessage {

    public static final String moduleName = "NET";    
    public static int _0001; 
    public final static String _0001_MSG = "The socket is null."; 

    public static int _0010; 
    public final static String _0010_MSG = "The WebtoB pipe path is not available."; 

    static {
        ErrorMsgManager.init(JeusMessage_NetUtil.class);
    }
}
