/*
 * Declares a catalog of web container log messages, each code defined by three static members that
 * share its number: an int field, a java.util.logging Level, and a text template with numbered
 * placeholders such as {0}. The entries cover finishing requests, asynchronous request handling,
 * the Tmax TMM connector and its transaction recovery, and trace output of header and body sizes.
 * The class holds no per-call state. The static block at the end passes the class object to
 * ErrorMsgManager.init once class initialization has assigned every field above it.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Final, so the set of codes is fixed by this declaration. Callers reach each entry through its
 * static members, not through an instance.
 */
public final class JeusMessage_WebContainer4  extends JeusMessage {
    
    /**
     * Empty public constructor. An instance carries no state of its own, because every field in
     * the class is static.
     */
    public JeusMessage_WebContainer4() {}
    
    /**
     * Compile-time constant, so the Java compiler copies "WEB" into each class that reads it, and
     * a change takes effect there only after those classes are recompiled. The same holds for
     * every _MSG string below. It does not hold for the _LEVEL fields, whose Level objects are
     * read at run time.
     */
    public static final String moduleName = "WEB";    
    /**
     * Each code is a triple. This int has no initializer and is not final, so it starts at 0 and
     * keeps that value unless other code assigns it. _4005_LEVEL and _4005_MSG carry the severity
     * and template under the same number. In the template, {0} is filled by the first argument and
     * {1} by the second, chosen by index rather than by position in the text.
     */
    public static int _4005; 
    /**
     * FINE ranks below INFO in java.util.logging. Under a logger whose threshold is INFO, an entry
     * at this level is filtered out, and the same applies to every FINE and FINEST entry in the
     * catalog.
     */
    public final static Level _4005_LEVEL = Level.FINE;
    public final static String _4005_MSG = "[{0}] The request processing is finished. {1}"; 

    public static int _4006; 
    public final static Level _4006_LEVEL = Level.FINE;
    /**
     * Takes three arguments. The timeout goes into {2} exactly as passed, because the template
     * adds no unit after it.
     */
    public final static String _4006_MSG = "[{0}] Waiting for the asynchronous processing of the request {1} to complete. timeout = {2}"; 

    public static int _4007; 
    public final static Level _4007_LEVEL = Level.FINE;
    public final static String _4007_MSG = "[{0}] Waiting for the asynchronous processing of the request {1} was interrupted."; 

    public static int _4008; 
    public final static Level _4008_LEVEL = Level.WARNING;
    /**
     * _4008 takes only {0}, whereas _4009 and _4010 also put the remote side in {1}. A second
     * argument passed to _4008 has no place in its text.
     */
    public final static String _4008_MSG = "[{0}] An error occurred while finishing the request."; 

    public static int _4009; 
    /**
     * _4009 and _4011 sit at INFO while _4010 is WARNING. An I/O failure while finishing a request
     * is therefore logged one step less severe than a system failure at the same point.
     */
    public final static Level _4009_LEVEL = Level.INFO;
    public final static String _4009_MSG = "[{0}] An I/O error occurred while finishing the request from {1}."; 

    public static int _4010; 
    public final static Level _4010_LEVEL = Level.WARNING;
    public final static String _4010_MSG = "[{0}] A system error occurred while finishing the request from {1}."; 

    public static int _4011; 
    public final static Level _4011_LEVEL = Level.INFO;
    /**
     * _4011 repeats _4009 and adds the error detail in {2}. Apart from that third argument, the
     * two entries are the same.
     */
    public final static String _4011_MSG = "[{0}] An I/O error occurred while finishing the request from {1}: {2}"; 

    public static int _4014; 
    public final static Level _4014_LEVEL = Level.FINE;
    /**
     * _4014 is the only FINE entry among the finishing failures. A connection closed by the peer
     * therefore appears only when fine logging is enabled.
     */
    public final static String _4014_MSG = "[{0}] The connection to {1} was closed while finishing the request: {2}"; 

    public static int _4016; 
    public final static Level _4016_LEVEL = Level.WARNING;
    /**
     * _4016 and _4017 take only the identifier in {0}. Both are WARNING, like the other cleanup
     * failures in this block.
     */
    public final static String _4016_MSG = "[{0}] Clearing the security subject of the thread failed."; 

    public static int _4017; 
    public final static Level _4017_LEVEL = Level.WARNING;
    public final static String _4017_MSG = "[{0}] Clearing the servlet security context of the thread failed."; 

    public static int _4018; 
    public final static Level _4018_LEVEL = Level.WARNING;
    public final static String _4018_MSG = "[{0}] The dispatch target of AsyncContext.dispatch() is not available."; 

    public static int _4019; 
    public final static Level _4019_LEVEL = Level.WARNING;
    public final static String _4019_MSG = "[{0}] An error occurred in an AsyncListener."; 

    public static int _4020; 
    public final static Level _4020_LEVEL = Level.WARNING;
    /**
     * _4020 has no [{0}] prefix, unlike most entries in this block, so it can be formatted with no
     * arguments at all. _4023 and _4030 through _4033 are likewise fixed text.
     */
    public final static String _4020_MSG = "An AsyncListener cannot be added after the request initiator has returned to the container."; 

    public static int _4021; 
    public final static Level _4021_LEVEL = Level.WARNING;
    public final static String _4021_MSG = "[{0}] Sending the error response of the asynchronous request failed."; 

    public static int _4022; 
    public final static Level _4022_LEVEL = Level.FINE;
    /**
     * {1} takes the name of the call that is skipped. One code therefore serves every method that
     * arrives after the timeout.
     */
    public final static String _4022_MSG = "[{0}] The asynchronous operation has already timed out. The {1} call is ignored."; 

    public static int _4023; 
    public final static Level _4023_LEVEL = Level.WARNING;
    public final static String _4023_MSG = "The context and the path of the asynchronous dispatch must not be null."; 

    public static int _4024; 
    public final static Level _4024_LEVEL = Level.FINE;
    public final static String _4024_MSG = "[{0}] The asynchronous request {1} has timed out."; 

    public static int _4025; 
    public final static Level _4025_LEVEL = Level.WARNING;
    public final static String _4025_MSG = "[{0}] An error occurred while running the asynchronous task for the request {1}."; 

    public static int _4026; 
    public final static Level _4026_LEVEL = Level.WARNING;
    public final static String _4026_MSG = "[{0}] The asynchronous dispatch failed."; 

    public static int _4027; 
    public final static Level _4027_LEVEL = Level.WARNING;
    public final static String _4027_MSG = "[{0}] Notifying the AsyncListeners of the error failed."; 

    public static int _4028; 
    public final static Level _4028_LEVEL = Level.WARNING;
    /**
     * _4028 and _4029 wrap {0} with the AsyncContext. prefix and the () suffix, so the argument
     * must be the bare method name. Example: {0} = dispatch yields AsyncContext.dispatch() cannot
     * be called after AsyncContext.complete() has been called. Passing dispatch() instead would
     * print the parentheses twice.
     */
    public final static String _4028_MSG = "AsyncContext.{0}() cannot be called after AsyncContext.complete() has been called."; 

    public static int _4029; 
    public final static Level _4029_LEVEL = Level.WARNING;
    public final static String _4029_MSG = "AsyncContext.{0}() cannot be called after AsyncContext.dispatch() has been called."; 

    public static int _4030; 
    public final static Level _4030_LEVEL = Level.WARNING;
    public final static String _4030_MSG = "An error occurred during the asynchronous processing."; 

    public static int _4031; 
    public final static Level _4031_LEVEL = Level.WARNING;
    /**
     * _4031 and _4030 have no placeholders, so neither template can show the cause. Any error
     * detail must travel alongside the record.
     */
    public final static String _4031_MSG = "The original error of the asynchronous processing."; 

    public static int _4032; 
    public final static Level _4032_LEVEL = Level.WARNING;
    public final static String _4032_MSG = "Creating the AsyncListener instance failed."; 

    public static int _4033; 
    public final static Level _4033_LEVEL = Level.WARNING;
    public final static String _4033_MSG = "The asynchronous operation has timed out."; 

    public static int _4034; 
    public final static Level _4034_LEVEL = Level.FINE;
    public final static String _4034_MSG = "[{0}] Running the asynchronous task for the request {1}."; 

    public static int _4035; 
    public final static Level _4035_LEVEL = Level.FINE;
    public final static String _4035_MSG = "[{0}] Dispatching the asynchronous request to {1}."; 

    public static int _4036; 
    public final static Level _4036_LEVEL = Level.FINE;
    /**
     * The text places {1} before {0}: the first argument is the request and the second is the
     * connection. For arguments (r7, c3) the output reads Closing the connection c3 of the
     * asynchronous request r7.
     */
    public final static String _4036_MSG = "Closing the connection {1} of the asynchronous request {0}."; 

    public static int _4050; 
    public final static Level _4050_LEVEL = Level.WARNING;
    /**
     * From _4050 on, the codes concern the Tmax TMM connector. _4050, _4053 and _4057 have no
     * placeholders and always produce the same line.
     */
    public final static String _4050_MSG = "Connecting to the Tmax TMM failed."; 

    public static int _4051; 
    public final static Level _4051_LEVEL = Level.WARNING;
    public final static String _4051_MSG = "[{0}] An I/O error occurred while handling a Tmax TMM request."; 

    public static int _4052; 
    public final static Level _4052_LEVEL = Level.WARNING;
    public final static String _4052_MSG = "[{0}] An error occurred while handling a Tmax TMM request."; 

    public static int _4053; 
    public final static Level _4053_LEVEL = Level.INFO;
    public final static String _4053_MSG = "Reconnecting to the Tmax TMM."; 

    public static int _4055; 
    public final static Level _4055_LEVEL = Level.INFO;
    public final static String _4055_MSG = "The {0} listener started on the port {1}."; 

    public static int _4057; 
    public final static Level _4057_LEVEL = Level.INFO;
    public final static String _4057_MSG = "Trying to reconnect to the Tmax TMM."; 

    public static int _4058; 
    public final static Level _4058_LEVEL = Level.WARNING;
    public final static String _4058_MSG = "Connecting the tmax-connector {0} to the Tmax TMM failed."; 

    public static int _4059; 
    public final static Level _4059_LEVEL = Level.WARNING;
    /**
     * _4059 and _4067 have identical text and level. Only the code number tells their log lines
     * apart.
     */
    public final static String _4059_MSG = "Unregistering the connector from the Tmax TMM failed."; 

    public static int _4060; 
    public final static Level _4060_LEVEL = Level.FINE;
    public final static String _4060_MSG = "Destroying the thread pool managers of the tmax-connector."; 

    public static int _4061; 
    public final static Level _4061_LEVEL = Level.INFO;
    /**
     * Four arguments, filled strictly by index: spri in {0}, clh count in {1}, cpc count in {2}
     * and process type in {3}.
     */
    public final static String _4061_MSG = "Connected to the Tmax TMM: spri = {0}, clh count = {1}, cpc count = {2}, process type = {3}"; 

    public static int _4062; 
    public final static Level _4062_LEVEL = Level.FINE;
    public final static String _4062_MSG = "A request was sent to the Tmax TMM."; 

    public static int _4063; 
    public final static Level _4063_LEVEL = Level.WARNING;
    /**
     * _4063 names the XA resource in {0}. _4064 is fixed text with no count, while _4065 puts the
     * number of transactions in {0}.
     */
    public final static String _4063_MSG = "Recovering the transactions of the XA resource {0} failed."; 

    public static int _4064; 
    public final static Level _4064_LEVEL = Level.INFO;
    public final static String _4064_MSG = "There are no transactions to recover."; 

    public static int _4065; 
    public final static Level _4065_LEVEL = Level.INFO;
    public final static String _4065_MSG = "{0} transactions will be recovered."; 

    public static int _4066; 
    public final static Level _4066_LEVEL = Level.INFO;
    public final static String _4066_MSG = "The connector has been unregistered from the Tmax TMM."; 

    public static int _4067; 
    public final static Level _4067_LEVEL = Level.WARNING;
    public final static String _4067_MSG = "Unregistering the connector from the Tmax TMM failed."; 

    public static int _4068; 
    public final static Level _4068_LEVEL = Level.INFO;
    public final static String _4068_MSG = "The tmax-connector {0} received a down request from the Tmax TMM."; 

    public static int _4069; 
    public final static Level _4069_LEVEL = Level.FINE;
    public final static String _4069_MSG = "A ping request was received from the Tmax TMM."; 

    public static int _4070; 
    public final static Level _4070_LEVEL = Level.WARNING;
    public final static String _4070_MSG = "Creating a connection pool for the Tmax CLH failed."; 

    public static int _4071; 
    public final static Level _4071_LEVEL = Level.WARNING;
    /**
     * Takes two arguments: the message type in {0} and the rcode in {1}.
     */
    public final static String _4071_MSG = "An unknown request was received from the Tmax TMM: message type = {0}, rcode = {1}"; 

    public static int _4072; 
    /**
     * SEVERE is the highest standard java.util.logging level. _4072 through _4076 are the only
     * SEVERE entries in this class.
     */
    public final static Level _4072_LEVEL = Level.SEVERE;
    public final static String _4072_MSG = "Initializing the dispatcher configuration class {0} failed."; 

    public static int _4073; 
    public final static Level _4073_LEVEL = Level.SEVERE;
    public final static String _4073_MSG = "Creating the XA resource {0} failed."; 

    public static int _4074; 
    public final static Level _4074_LEVEL = Level.SEVERE;
    public final static String _4074_MSG = "The Tmax version {0} is not supported."; 

    public static int _4075; 
    public final static Level _4075_LEVEL = Level.SEVERE;
    public final static String _4075_MSG = "An invalid reply message type {0} was received from the Tmax TMM."; 

    public static int _4076; 
    public final static Level _4076_LEVEL = Level.SEVERE;
    /**
     * {0} is the minimum expected byte count and {1} the actual length. For arguments (32, 20) the
     * text reads expected at least 32 bytes, but the data length is 20.
     */
    public final static String _4076_MSG = "The reply of the Tmax TMM is too short: expected at least {0} bytes, but the data length is {1}."; 

    public static int _4077; 
    public final static Level _4077_LEVEL = Level.INFO;
    public final static String _4077_MSG = "The tmax-connector {0} received a connection request for the CLH {1}."; 

    public static int _4078; 
    public final static Level _4078_LEVEL = Level.INFO;
    public final static String _4078_MSG = "The tmax-connector {0} already has the connection pool for the CLH."; 

    public static int _4401; 
    /**
     * From _4401 to the end, every entry is FINEST, the lowest named standard level. Each takes a
     * single value in {0}, except _4507.
     */
    public final static Level _4401_LEVEL = Level.FINEST;
    public final static String _4401_MSG = "The web server header size is {0}."; 

    public static int _4402; 
    public final static Level _4402_LEVEL = Level.FINEST;
    public final static String _4402_MSG = "The web server specific body size is {0}."; 

    public static int _4501; 
    public final static Level _4501_LEVEL = Level.FINEST;
    public final static String _4501_MSG = "The size of the HTTP gateway metadata is {0}."; 

    public static int _4502; 
    public final static Level _4502_LEVEL = Level.FINEST;
    public final static String _4502_MSG = "The Tmax header size is {0}."; 

    public static int _4503; 
    public final static Level _4503_LEVEL = Level.FINEST;
    public final static String _4503_MSG = "The Tmax header size for the HTTP gateway is {0}."; 

    public static int _4504; 
    public final static Level _4504_LEVEL = Level.FINEST;
    public final static String _4504_MSG = "The service input length of the Tmax header is {0}."; 

    public static int _4505; 
    public final static Level _4505_LEVEL = Level.FINEST;
    public final static String _4505_MSG = "The service input length of the Tmax header for the HTTP gateway is {0}."; 

    public static int _4507; 
    public final static Level _4507_LEVEL = Level.FINEST;
    /**
     * _4507 is the only FINEST entry with two arguments: the header name in {0} and its value in
     * {1}, joined by an equals sign.
     */
    public final static String _4507_MSG = "Writing the metadata header {0} = {1}."; 

    public static int _4508; 
    public final static Level _4508_LEVEL = Level.FINEST;
    public final static String _4508_MSG = "Writing the HTTP status {0}."; 

    static {
        // Runs once during class initialization. Java runs static initializers in textual order,
        // so this block sees every field above it already assigned. Moved above the fields, it
        // would see the _LEVEL fields still null, because they are not compile-time constants. The
        // int code fields are still 0 at this point unless assigned elsewhere.
        ErrorMsgManager.init(JeusMessage_WebContainer4.class);
    }
}
