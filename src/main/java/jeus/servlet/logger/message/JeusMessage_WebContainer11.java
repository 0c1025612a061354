/*
 * Holds the web module's messages for the cache tag and the servlet cache. The layout matches the
 * other web catalogs: for each message number an int id, a Level and a placeholder pattern, with
 * the class passed to ErrorMsgManager.init when it initializes.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public final class JeusMessage_WebContainer11  extends JeusMessage {
    
    public JeusMessage_WebContainer11() {}
    
    public static final String moduleName = "WEB";    
    /**
     * {0} is the timeout that was rejected and {1} is an extra argument shown in parentheses.
     * Nothing in this class applies the one-hour fallback; the text only reports it.
     */
    public static int _11042; 
    public final static Level _11042_LEVEL = Level.WARNING;
    public final static String _11042_MSG = "The cache timeout [{0}] is not valid. The default timeout of one hour will be used. ({1})"; 

    /**
     * _11044, _11047, _11050 and _11051 are FINE (500), so a logger at INFO or above leaves them
     * out.
     */
    public static int _11044; 
    public final static Level _11044_LEVEL = Level.FINE;
    public final static String _11044_MSG = "The cache entry {0} will be updated with the evaluated body content."; 

    public static int _11047; 
    public final static Level _11047_LEVEL = Level.FINE;
    public final static String _11047_MSG = "The body of the cache tag for the entry {0} will be buffered."; 

    public static int _11050; 
    public final static Level _11050_LEVEL = Level.FINE;
    public final static String _11050_MSG = "The cache {0} was not found. The default cache will be used."; 

    public static int _11051; 
    public final static Level _11051_LEVEL = Level.FINE;
    public final static String _11051_MSG = "The cache entry {0} needs refreshing. The body will be evaluated."; 

    /**
     * {0} is the rejected scope. The text names application and session as the only accepted
     * values.
     */
    public static int _11070; 
    public final static Level _11070_LEVEL = Level.SEVERE;
    public final static String _11070_MSG = "The scope {0} is not valid. It must be application or session."; 

    public static int _11080; 
    public final static Level _11080_LEVEL = Level.SEVERE;
    public final static String _11080_MSG = "The attribute of the type {0} is not a servlet cache."; 

    public static int _11081; 
    public final static Level _11081_LEVEL = Level.SEVERE;
    public final static String _11081_MSG = "The name of the cache must be specified."; 

    public static int _11082; 
    public final static Level _11082_LEVEL = Level.SEVERE;
    public final static String _11082_MSG = "The body content of the cache tag is not available."; 

    /**
     * Same wording as _11081, but it is a separate id with its own Level and pattern fields, so
     * editing one text leaves the other unchanged.
     */
    public static int _11083; 
    public final static Level _11083_LEVEL = Level.SEVERE;
    public final static String _11083_MSG = "The name of the cache must be specified."; 

    static {
        // Runs last in class initialization, once every Level and message field above has been
        // assigned.
        ErrorMsgManager.init(JeusMessage_WebContainer11.class);
    }
}
