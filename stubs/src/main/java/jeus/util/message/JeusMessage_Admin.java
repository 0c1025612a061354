/* Stand-in for the JEUS server's message catalog (jeus.util.message): the domain administration messages that the web engine refers to,
   with texts written for the engine's call sites. */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

public final class JeusMessage_Admin  extends JeusMessage {

    public static final String moduleName = "ADMIN";    
    public static int _1300; 
    public final static Level _1300_LEVEL = Level.WARNING;
    public final static String _1300_MSG = "Reloading the context {0} on the server {1} failed."; 

    public static int _1301; 
    public final static Level _1301_LEVEL = Level.WARNING;
    public final static String _1301_MSG = "The web engine MBean of the server {0} was not found."; 

    public static int _1302; 
    public final static Level _1302_LEVEL = Level.WARNING;
    public final static String _1302_MSG = "Suspending the webtob-listener {0} on the server {1} failed."; 

    public static int _1303; 
    public final static Level _1303_LEVEL = Level.WARNING;
    public final static String _1303_MSG = "Resuming the webtob-listener {0} on the server {1} failed."; 

    public static int _1306; 
    public final static Level _1306_LEVEL = Level.WARNING;
    public final static String _1306_MSG = "Suspending the servlet {0} of the context {1} on the server {2} failed."; 

    public static int _1307; 
    public final static Level _1307_LEVEL = Level.WARNING;
    public final static String _1307_MSG = "Resuming the servlet {0} of the context {1} on the server {2} failed."; 

    public static int _1308; 
    public final static Level _1308_LEVEL = Level.WARNING;
    public final static String _1308_MSG = "The web module of the servlet {0} was not found."; 

    public static int _1309; 
    public final static String _1309_MSG = "There is no server or cluster named {0}."; 

    public static int _1312; 
    public final static String _1312_MSG = "Querying the web module MBeans for the context {0} failed."; 

    public static int _1313; 
    public final static String _1313_MSG = "Connecting to the MBean server of the target server failed."; 

    public static int _1314; 
    public final static String _1314_MSG = "The target server is not running."; 

    public static int _1315; 
    public final static String _1315_MSG = "A required argument is null."; 

    public static int _1316; 
    public final static String _1316_MSG = "The target server is not a server of this domain."; 

    public static int _1317; 
    public final static String _1317_MSG = "Resuming the servlet {0} failed."; 

    public static int _1318; 
    public final static String _1318_MSG = "Suspending the servlet {0} failed."; 

    public static int _1321; 
    public final static String _1321_MSG = "Resuming the webtob-listener {0} failed."; 

    public static int _1322; 
    public final static String _1322_MSG = "Suspending the webtob-listener {0} failed."; 

    public static int _1323; 
    public final static String _1323_MSG = "The web engine MBean of the server {0} was not found."; 

    public static int _1324; 
    public final static Level _1324_LEVEL = Level.WARNING;
    public final static String _1324_MSG = "Notifying the server {0} of the auto scale failed."; 

    static {
        ErrorMsgManager.init(JeusMessage_Admin.class);
    }
}
