/*
 * Holds the log message catalog of the web container: each message has a public int code field, a
 * Level constant and a text constant sharing one numeric suffix, so a caller names one message
 * through three fields. The texts carry numbered placeholders such as {0} and {1} that stand for
 * arguments by index. The static initializer passes the class to ErrorMsgManager.init once, when
 * the class is first initialized, after every constant above it has been assigned.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Declared final, so the catalog cannot be extended by subclassing; its members are all static and
 * are reached through the class.
 */
public final class JeusMessage_WebContainer1  extends JeusMessage {
    
    /**
     * Takes no arguments and sets nothing, since the class keeps no instance state.
     */
    public JeusMessage_WebContainer1() {}
    
    /**
     * The one String constant not tied to a message code; it is shared by every message here.
     */
    public static final String moduleName = "WEB";    
    /**
     * The int code fields are neither final nor initialized in this class, so each reads 0 unless
     * assigned after class initialization; only the Level and text constants are fixed at compile
     * time.
     */
    public static int _2054; 
    public final static Level _2054_LEVEL = Level.SEVERE;
    public final static String _2054_MSG = "Creating the secure client socket factory for the webtob-listener [{0}] failed."; 

    /**
     * Codes 2201 to 2208 cover loading JSPs and servlet classes and destroying servlet instances,
     * with levels from SEVERE for load and instantiation failures down to FINE for a destroy done
     * for reloading.
     */
    public static int _2201; 
    public final static Level _2201_LEVEL = Level.SEVERE;
    public final static String _2201_MSG = "Loading the JSP {0} failed."; 

    public static int _2202; 
    public final static Level _2202_LEVEL = Level.WARNING;
    public final static String _2202_MSG = "Compiling the JSP failed ({0}). Retrying the compilation, try count = {1}."; 

    public static int _2203; 
    public final static Level _2203_LEVEL = Level.SEVERE;
    public final static String _2203_MSG = "Creating an instance of the class {0} failed."; 

    public static int _2204; 
    public final static Level _2204_LEVEL = Level.WARNING;
    public final static String _2204_MSG = "The JSP file {0} was not found."; 

    public static int _2206; 
    public final static Level _2206_LEVEL = Level.WARNING;
    public final static String _2206_MSG = "Destroying the servlet instance of {0} failed."; 

    public static int _2207; 
    public final static Level _2207_LEVEL = Level.FINE;
    /**
     * The text puts {1} before {0}: the first argument is the context and the second the servlet,
     * although the servlet is named first.
     */
    public final static String _2207_MSG = "The servlet instance of {1} in the context {0} has been destroyed for reloading."; 

    public static int _2208; 
    public final static Level _2208_LEVEL = Level.SEVERE;
    public final static String _2208_MSG = "The servlet class {0} is not a javax.servlet.Servlet."; 

    /**
     * Codes 2209 to 2211 trace a connection's life at FINER, FINE and FINEST, so they show only
     * when the web container's logging is set to those fine levels.
     */
    public static int _2209; 
    public final static Level _2209_LEVEL = Level.FINER;
    public final static String _2209_MSG = "An exception occurred on the connection {0}."; 

    public static int _2210; 
    public final static Level _2210_LEVEL = Level.FINE;
    public final static String _2210_MSG = "The listener [{0}] closed the connection {1} because of an exception: {2}"; 

    public static int _2211; 
    public final static Level _2211_LEVEL = Level.FINEST;
    public final static String _2211_MSG = "The connection {0} has been scheduled to a worker thread."; 

    public static int _2230; 
    public final static Level _2230_LEVEL = Level.FINE;
    public final static String _2230_MSG = "The resource cache directory {0} does not exist or is not a directory."; 

    /**
     * Same text and level as _2204; callers choose a message by code, so changing one of these
     * texts leaves the other as it is.
     */
    public static int _2300; 
    public final static Level _2300_LEVEL = Level.WARNING;
    public final static String _2300_MSG = "The JSP file {0} was not found."; 

    /**
     * Codes 2301 to 2317 trace the JSP monitor: modification checks compare the JSP file's time
     * with its class file's and with its included files, and a graceful reload reports its start,
     * waiting, progress and completion (2310 to 2313).
     */
    public static int _2301; 
    public final static Level _2301_LEVEL = Level.WARNING;
    public final static String _2301_MSG = "The JSP file {0} was not found. The real path is {1}."; 

    public static int _2302; 
    public final static Level _2302_LEVEL = Level.FINE;
    public final static String _2302_MSG = "Checked whether the JSP {0} was modified: modified = {1}, included files modified = {2}."; 

    /**
     * Repeats the check of _2302 just before a reload, with the same three arguments: the JSP,
     * whether it changed and whether an included file changed.
     */
    public static int _2303; 
    public final static Level _2303_LEVEL = Level.FINE;
    public final static String _2303_MSG = "Checked again whether the JSP {0} was modified before reloading: modified = {1}, included files modified = {2}."; 

    public static int _2304; 
    public final static Level _2304_LEVEL = Level.FINE;
    public final static String _2304_MSG = "The JSP {0} has been reloaded. The previous class time = {1}, the current class time = {2}."; 

    public static int _2306; 
    public final static Level _2306_LEVEL = Level.FINEST;
    public final static String _2306_MSG = "Comparing the modified times: JSP file = {0}, JSP time = {1}, class file = {2}, class time = {3}."; 

    public static int _2307; 
    public final static Level _2307_LEVEL = Level.FINEST;
    public final static String _2307_MSG = "Checking the included file {0}: previous modified time = {1}, current modified time = {2}."; 

    public static int _2309; 
    public final static Level _2309_LEVEL = Level.FINE;
    public final static String _2309_MSG = "The modified time of the JSP file {0} is not available. The JSP will be recompiled."; 

    public static int _2310; 
    public final static Level _2310_LEVEL = Level.FINE;
    public final static String _2310_MSG = "The graceful reloading of the JSP {0} started."; 

    public static int _2311; 
    public final static Level _2311_LEVEL = Level.FINE;
    public final static String _2311_MSG = "Waiting for the JSP reloading to complete."; 

    public static int _2312; 
    public final static Level _2312_LEVEL = Level.FINE;
    public final static String _2312_MSG = "The JSP {0} is being reloaded gracefully."; 

    public static int _2313; 
    public final static Level _2313_LEVEL = Level.FINE;
    public final static String _2313_MSG = "The graceful reloading of the JSP {0} is complete."; 

    public static int _2314; 
    public final static Level _2314_LEVEL = Level.FINE;
    public final static String _2314_MSG = "The JSP {0} was removed from the JSP monitor."; 

    public static int _2315; 
    public final static Level _2315_LEVEL = Level.FINE;
    public final static String _2315_MSG = "The JSP was modified during reloading: JSP modified time = {0}, reload start time = {1}."; 

    public static int _2316; 
    public final static Level _2316_LEVEL = Level.FINE;
    public final static String _2316_MSG = "The JSP {0} has not been modified since the last reloading."; 

    public static int _2317; 
    public final static Level _2317_LEVEL = Level.FINE;
    public final static String _2317_MSG = "The JSP monitor started checking the JSP files."; 

    public static int _2401; 
    public final static Level _2401_LEVEL = Level.FINE;
    /**
     * The line break before {0} starts the request information on a line of its own.
     */
    public final static String _2401_MSG = "The request information:\n{0}"; 

    public static int _2402; 
    public final static Level _2402_LEVEL = Level.FINE;
    public final static String _2402_MSG = "The servlet {0} did not read the request body. Clearing the unread body: content length = {1}, unread = {2}."; 

    public static int _2404; 
    public final static Level _2404_LEVEL = Level.FINEST;
    public final static String _2404_MSG = "Looking up the trigger class {0}."; 

    public static int _2405; 
    public final static Level _2405_LEVEL = Level.FINE;
    public final static String _2405_MSG = "The library {0} cannot load the trigger class {1}."; 

    public static int _2407; 
    public final static Level _2407_LEVEL = Level.WARNING;
    public final static String _2407_MSG = "The library {0} was not found."; 

    public static int _2408; 
    public final static Level _2408_LEVEL = Level.WARNING;
    public final static String _2408_MSG = "Adding the listener {0} failed."; 

    /**
     * Codes 2409 to 2418 report redefining and retransforming the classes of a context. Failures
     * come in two forms: an INFO one carrying the reason as {1} (2409, 2413) and a WARNING one
     * without it (2410, 2414); every failure text ends in a full reload of the context.
     */
    public static int _2409; 
    public final static Level _2409_LEVEL = Level.INFO;
    public final static String _2409_MSG = "Redefining the classes of the context {0} failed: {1}. The context will be fully reloaded."; 

    public static int _2410; 
    public final static Level _2410_LEVEL = Level.WARNING;
    public final static String _2410_MSG = "Redefining the classes of the context {0} failed. The context will be fully reloaded."; 

    public static int _2411; 
    public final static Level _2411_LEVEL = Level.INFO;
    public final static String _2411_MSG = "The class {0} of the context {1} cannot be redefined. The context will be fully reloaded."; 

    public static int _2412; 
    public final static Level _2412_LEVEL = Level.INFO;
    public final static String _2412_MSG = "Redefining the classes of the context {0} is complete."; 

    public static int _2413; 
    public final static Level _2413_LEVEL = Level.INFO;
    public final static String _2413_MSG = "Retransforming the classes of the context {0} failed: {1}. The context will be fully reloaded."; 

    public static int _2414; 
    public final static Level _2414_LEVEL = Level.WARNING;
    public final static String _2414_MSG = "Retransforming the classes of the context {0} failed. The context will be fully reloaded."; 

    public static int _2415; 
    public final static Level _2415_LEVEL = Level.FINE;
    public final static String _2415_MSG = "The class {0} of the context {1} has been retransformed."; 

    public static int _2416; 
    public final static Level _2416_LEVEL = Level.FINE;
    public final static String _2416_MSG = "The class {0} of the context {1} has been redefined."; 

    public static int _2417; 
    public final static Level _2417_LEVEL = Level.INFO;
    public final static String _2417_MSG = "Retransforming the classes of the context {0} is complete."; 

    /**
     * Takes no argument; unlike its neighbours it names no context or class.
     */
    public static int _2418; 
    public final static Level _2418_LEVEL = Level.INFO;
    public final static String _2418_MSG = "The JVM supports neither class retransformation nor class redefinition. The context will be fully reloaded."; 

    /**
     * Codes 2419 and 2420 concern the default error page, which is accepted only as a static .html
     * or .htm page.
     */
    public static int _2419; 
    public final static Level _2419_LEVEL = Level.WARNING;
    public final static String _2419_MSG = "The default error page is not a static page (.html or .htm). It is ignored."; 

    public static int _2420; 
    public final static Level _2420_LEVEL = Level.WARNING;
    public final static String _2420_MSG = "Reading the default error page failed."; 

    public static int _2421; 
    public final static Level _2421_LEVEL = Level.SEVERE;
    public final static String _2421_MSG = "The web engine configuration file {0} does not exist."; 

    public static int _2450; 
    public final static Level _2450_LEVEL = Level.SEVERE;
    /**
     * The placeholders run in reverse order: the first argument is the length and the second the
     * class file, although the file is named first.
     */
    public final static String _2450_MSG = "The class file {1} has an invalid length {0}."; 

    public static int _2451; 
    public final static Level _2451_LEVEL = Level.SEVERE;
    public final static String _2451_MSG = "Initializing the class loader failed."; 

    static {
        // Placed after all field declarations, so by the textual order of static initialization
        // moduleName and every Level and text constant are already assigned when the class is
        // passed to init.
        ErrorMsgManager.init(JeusMessage_WebContainer1.class);
    }
}
