/*
 * Defines the web module's log message catalog for request processing, form login and
 * authorization. Each message number gets three fields: an int id, a java.util.logging Level and a
 * pattern whose {n} placeholders refer to arguments by position. The static block at the end
 * passes the class to ErrorMsgManager.init once, when the class is initialized. It comes after
 * every field, so all Level and String fields already hold their values by then.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Final, and every member except the empty public constructor is static, so an instance has no
 * state of its own.
 */
public final class JeusMessage_WebContainer10  extends JeusMessage {
    
    public JeusMessage_WebContainer10() {}
    
    public static final String moduleName = "WEB";    
    /**
     * _10101 has no initializer and is not final, so it reads 0 until something assigns it. The
     * same holds for every int id in this class. Its pattern is just {0}, so the first argument
     * becomes the whole message text.
     */
    public static int _10101; 
    public final static Level _10101_LEVEL = Level.WARNING;
    public final static String _10101_MSG = "{0}"; 

    public static int _10107; 
    public final static Level _10107_LEVEL = Level.WARNING;
    public final static String _10107_MSG = "[{0}] An error occurred while the servlet was processing the request."; 

    public static int _10108; 
    public final static Level _10108_LEVEL = Level.WARNING;
    public final static String _10108_MSG = "[{0}] Processing the request from the connection {1} failed."; 

    /**
     * FINE has the value 500 in java.util.logging. A logger at INFO (800) therefore drops this I/O
     * error, while the WARNING entries around it (900) are kept.
     */
    public static int _10109; 
    public final static Level _10109_LEVEL = Level.FINE;
    public final static String _10109_MSG = "[{0}] An I/O error occurred while the response was being written to the connection {1}."; 

    /**
     * From _10108 to _10111, {0} fills the bracketed prefix and {1} names the connection. With
     * arguments A and c1 the text starts with "[A]" and ends with "connection c1".
     */
    public static int _10110; 
    public final static Level _10110_LEVEL = Level.WARNING;
    public final static String _10110_MSG = "[{0}] An error occurred while finishing the request on the connection {1}."; 

    public static int _10111; 
    public final static Level _10111_LEVEL = Level.WARNING;
    public final static String _10111_MSG = "[{0}] Writing the access log for the request on the connection {1} failed."; 

    public static int _10112; 
    public final static Level _10112_LEVEL = Level.WARNING;
    public final static String _10112_MSG = "[{0}] An error occurred while cleaning up the request."; 

    public static int _10115; 
    public final static Level _10115_LEVEL = Level.WARNING;
    public final static String _10115_MSG = "Sending the error response of the servlet {0} failed."; 

    public static int _10400; 
    public final static Level _10400_LEVEL = Level.WARNING;
    public final static String _10400_MSG = "An error occurred while processing the request."; 

    /**
     * _10501, _10502 and _10602 are SEVERE (1000) and have no placeholders, so their text never
     * varies.
     */
    public static int _10501; 
    public final static Level _10501_LEVEL = Level.SEVERE;
    public final static String _10501_MSG = "The form login page is not specified."; 

    public static int _10502; 
    public final static Level _10502_LEVEL = Level.SEVERE;
    public final static String _10502_MSG = "The request or the response is not an HTTP servlet request or response."; 

    public static int _10503; 
    public final static Level _10503_LEVEL = Level.WARNING;
    public final static String _10503_MSG = "The form login page {0} was not found."; 

    public static int _10504; 
    public final static Level _10504_LEVEL = Level.WARNING;
    public final static String _10504_MSG = "The user {0} is not allowed to access the resource."; 

    /**
     * The user is {1} and the resource is {0}. Callers pass the resource first even though the
     * user is printed first. This entry is INFO, one step below the WARNING used by _10504.
     */
    public static int _10505; 
    public final static Level _10505_LEVEL = Level.INFO;
    public final static String _10505_MSG = "The user {1} is not authorized to access {0}."; 

    public static int _10602; 
    public final static Level _10602_LEVEL = Level.SEVERE;
    public final static String _10602_MSG = "The security policy ID of the servlet is not set."; 

    static {
        // This block runs after all the field initializers above it, so ErrorMsgManager.init gets
        // the class with every Level and message already set. If the block were moved above the
        // fields, it would run while the Level fields are still null.
        ErrorMsgManager.init(JeusMessage_WebContainer10.class);
    }
}
