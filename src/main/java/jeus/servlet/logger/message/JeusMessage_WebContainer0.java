/*
 * Defines a catalogue of web-container log messages, each identified by a number N and declared as
 * three static members: `_N`, an int left unassigned here; `_N_LEVEL`, a java.util.logging Level;
 * and `_N_MSG`, a text template whose `{0}`, `{1}` slots are filled with arguments in index order.
 * The entries fall into rough bands: engine startup and listener configuration, SSL and deployment
 * settings, graceful undeployment, HTTP and TCP NIO tracing, the CWDP listener, license and access
 * logging, and HTTP/2 frame validation and tracing. The static block at the end passes the class
 * object to `ErrorMsgManager.init`. It runs once, when the class is initialized, after every field
 * above it has its value.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Final, so no subclass can add entries. The only instance-level member it declares is the
 * no-argument constructor. Every message member is static, so callers read them through the class
 * name, for example `JeusMessage_WebContainer0._1005_MSG`.
 */
public final class JeusMessage_WebContainer0  extends JeusMessage {
    
    /**
     * Takes no arguments and sets nothing. All message data lives in static fields that the
     * constructor never touches.
     */
    public JeusMessage_WebContainer0() {}
    
    /**
     * The one field outside the numbered triples. It is a compile-time constant, so any class that
     * reads it gets the value `"WEB"` copied into its own class file when it is compiled.
     */
    public static final String moduleName = "WEB";    
    /**
     * Like every `_N` int here, it is neither final nor assigned in this class, so it holds 0
     * until code outside this declaration writes to it. Because it is not a constant, callers read
     * the current value at run time rather than a value copied in when they were compiled.
     */
    public static int _1000; 
    /**
     * `Level.WARNING` is an object reference, not a compile-time constant. Each `_N_LEVEL` field
     * is therefore assigned in declaration order during class initialization, and all of them are
     * set before the static block at the bottom runs. Moving that block above the fields would let
     * `ErrorMsgManager.init` see null levels.
     */
    public final static Level _1000_LEVEL = Level.WARNING;
    /**
     * Each `_N_MSG` string is a compile-time constant, initialized before any other static field,
     * and its text is copied into every class that references it. Editing a message therefore only
     * reaches callers once they are recompiled.
     */
    public final static String _1000_MSG = "Initializing the access logger failed."; 

    public static int _1002; 
    public final static Level _1002_LEVEL = Level.WARNING;
    /**
     * `{0}` is the first argument the caller supplies. If the argument is `"threadMonitor"`, the
     * line reads "An error occurred in the monitor[threadMonitor]."
     */
    public final static String _1002_MSG = "An error occurred in the monitor[{0}]."; 

    public static int _1003; 
    public final static Level _1003_LEVEL = Level.INFO;
    /**
     * Two arguments, used in order. With 8192 and 32768 the text shows the OS send buffer size
     * first, then the container's default output buffer size.
     */
    public final static String _1003_MSG = "Socket send buffer size of this operating system = [{0}], JEUS default output buffer size = [{1}]"; 

    public static int _1004; 
    public final static Level _1004_LEVEL = Level.SEVERE;
    /**
     * `_1004` and `_1005` are both SEVERE with no placeholders. One covers configuration
     * validation and the other the start step itself, so a log reader can tell which phase of
     * engine startup stopped.
     */
    public final static String _1004_MSG = "Validating web engine configuration failed."; 

    public static int _1005; 
    public final static Level _1005_LEVEL = Level.SEVERE;
    public final static String _1005_MSG = "Starting web engine failed."; 

    public static int _1006; 
    public final static Level _1006_LEVEL = Level.WARNING;
    /**
     * A WARNING carrying guidance rather than data. It takes no arguments, so callers pass none
     * and the text is logged exactly as written.
     */
    public final static String _1006_MSG = "ISO-8859-1 is not supported for this system. Note that ISO-8859-1 is the default charset encoding of the web container as defined by Servlet Specification. Behaviours related to charset encoding processing would be inconsistent. Therefore, it's recommended to make the system support ISO-8859-1."; 

    public static int _1008; 
    public final static Level _1008_LEVEL = Level.WARNING;
    /**
     * `_1008` (scanning a location) and `_1009` (reading one file) both take a single path
     * argument. `_1010` marks the case where the location is absent.
     */
    public final static String _1008_MSG = "Scanning a .tld file in {0} failed."; 

    public static int _1009; 
    public final static Level _1009_LEVEL = Level.WARNING;
    public final static String _1009_MSG = "Reading the .tld file {0} failed"; 

    public static int _1010; 
    public final static Level _1010_LEVEL = Level.FINEST;
    /**
     * `Level.FINEST` is the lowest standard java.util.logging level. A logger whose level is FINER
     * or higher drops this record, so a missing scan location normally stays out of the log.
     */
    public final static String _1010_MSG = "{0} doesn't exist for scanning a .tld file."; 

    public static int _1011; 
    public final static Level _1011_LEVEL = Level.WARNING;
    /**
     * The configured value goes into `{0}` as given. A value such as `"abc"` is shown verbatim
     * inside the message.
     */
    public final static String _1011_MSG = "WEBTOB_IPCBASEPORT {0} is wrong."; 

    public static int _1012; 
    public final static Level _1012_LEVEL = Level.SEVERE;
    /**
     * SEVERE with no placeholder: the reserved name appears literally in the text, so the caller
     * passes nothing.
     */
    public final static String _1012_MSG = "DEFAULT_HOST is a reserved virtual host name."; 

    public static int _1013; 
    public final static Level _1013_LEVEL = Level.WARNING;
    /**
     * Takes the clashing listener ID. The entry does not record which of the two listeners came
     * first, so callers must supply any further context themselves.
     */
    public final static String _1013_MSG = "There is a duplicate listener ID: {0}."; 

    public static int _1014; 
    public final static Level _1014_LEVEL = Level.WARNING;
    /**
     * The start of a run of listener-sharing rules, up to `_1021`. Most are SEVERE. `_1015`
     * through `_1018` each take the listener name as `{0}`, while `_1014`, `_1020` and `_1021`
     * state a rule without naming a listener.
     */
    public final static String _1014_MSG = "Web listeners that are the same type cannot share the same server listener."; 

    public static int _1015; 
    public final static Level _1015_LEVEL = Level.SEVERE;
    public final static String _1015_MSG = "The ajp13-listener[{0}] cannot use the server's base listener."; 

    public static int _1016; 
    public final static Level _1016_LEVEL = Level.SEVERE;
    public final static String _1016_MSG = "The tcp-listener[{0}] cannot use the server's base listener."; 

    public static int _1017; 
    public final static Level _1017_LEVEL = Level.SEVERE;
    public final static String _1017_MSG = "The tcp-listener[{0}] cannot share the server listener with other listeners."; 

    public static int _1018; 
    public final static Level _1018_LEVEL = Level.SEVERE;
    public final static String _1018_MSG = "The tcp-listener[{0}] cannot use the base server listener."; 

    public static int _1019; 
    public final static Level _1019_LEVEL = Level.SEVERE;
    /**
     * Only HTTP listeners may use the name ADMIN-HTTP. `{0}` receives the offending connection
     * name.
     */
    public final static String _1019_MSG = "Web connection[{0}] names other than HTTP listeners cannot be ADMIN-HTTP."; 

    public static int _1020; 
    public final static Level _1020_LEVEL = Level.SEVERE;
    /**
     * `_1020` and `_1021` are two sides of one rule: the admin listener must point to the base
     * server listener, and a non-admin one must not. `_1042` is a variant that takes two allowed
     * listener names.
     */
    public final static String _1020_MSG = "The ADMIN-HTTP http-listener can only have a reference to the base server listener."; 

    public static int _1021; 
    public final static Level _1021_LEVEL = Level.SEVERE;
    public final static String _1021_MSG = "Non-admin http-listener cannot have a reference to the base server listener."; 

    public static int _1022; 
    public final static Level _1022_LEVEL = Level.SEVERE;
    /**
     * The length limit is in the text: a registration ID of 16 characters triggers this SEVERE
     * entry, while 15 or fewer does not. `{0}` is the connector name, not the ID.
     */
    public final static String _1022_MSG = "The webtob-connector[{0}]'s <registration-id> contains more than 15 characters."; 

    public static int _1023; 
    public final static Level _1023_LEVEL = Level.SEVERE;
    /**
     * The file path `lib/system/jasper.jar` is written into the text itself rather than passed as
     * an argument.
     */
    public final static String _1023_MSG = "jasper.jar does not belong to JEUS. Verify that lib/system/jasper.jar was properly loaded."; 

    public static int _1024; 
    public final static Level _1024_LEVEL = Level.INFO;
    /**
     * INFO when the file is absent, SEVERE for reading (`_1025`) and parsing (`_1026`) failures.
     * An absent file is thus logged at a lower level than a broken one.
     */
    public final static String _1024_MSG = "webcommon.xml[{0}] was not found."; 

    public static int _1025; 
    public final static Level _1025_LEVEL = Level.SEVERE;
    public final static String _1025_MSG = "Reading webcommon.xml[{0}] failed."; 

    public static int _1026; 
    public final static Level _1026_LEVEL = Level.SEVERE;
    public final static String _1026_MSG = "Parsing webcommon.xml failed."; 

    public static int _1027; 
    public final static Level _1027_LEVEL = Level.SEVERE;
    /**
     * One of three license entries with `_1805` and `_1806`. This one is SEVERE and means the
     * client limit could not be determined at all.
     */
    public final static String _1027_MSG = "Unable to get the number of licensed clients. Check the license."; 

    public static int _1029; 
    public final static Level _1029_LEVEL = Level.SEVERE;
    public final static String _1029_MSG = "Making the directory {0} failed."; 

    public static int _1030; 
    public final static Level _1030_LEVEL = Level.INFO;
    /**
     * `_1030` and `_1031` are plain INFO lifecycle markers with no arguments, one logged on a
     * successful start and one on shutdown.
     */
    public final static String _1030_MSG = "The web engine has started successfully."; 

    public static int _1031; 
    public final static Level _1031_LEVEL = Level.INFO;
    public final static String _1031_MSG = "The web engine has shut down."; 

    public static int _1032; 
    public final static Level _1032_LEVEL = Level.INFO;
    /**
     * The literal `\n` splits the record: line one names the context (`{0}`), and `{1}` starts on
     * a new line, so a multi-line block passed as `{1}` stays readable.
     */
    public final static String _1032_MSG = "Distributed the web context [{0}] information\n{1}"; 

    public static int _1033; 
    public final static Level _1033_LEVEL = Level.WARNING;
    public final static String _1033_MSG = "Dynamically adding the web listener {0} failed."; 

    public static int _1034; 
    public final static Level _1034_LEVEL = Level.INFO;
    /**
     * `_1034`, `_1035` and `_1036` are INFO entries telling the operator that a dynamic
     * configuration change needs a restart. Only `_1034` takes an argument.
     */
    public final static String _1034_MSG = "The {0} web listener will only be removed from the XML. Restart this server."; 

    public static int _1035; 
    public final static Level _1035_LEVEL = Level.INFO;
    public final static String _1035_MSG = "'6deprecated' format is not supported for dynamic configuration changes. Restart this server."; 

    public static int _1036; 
    public final static Level _1036_LEVEL = Level.INFO;
    public final static String _1036_MSG = "If the '6deprecated' access logger is used, dynamic configuration changes are not supported. Restart this server."; 

    public static int _1037; 
    public final static Level _1037_LEVEL = Level.INFO;
    /**
     * Same layout as `_1032`, with the context on the first line and details after the newline,
     * for the graceful variant of distribution.
     */
    public final static String _1037_MSG = "Gracefully distributed the web context [{0}] information\n{1}"; 

    public static int _1038; 
    public final static Level _1038_LEVEL = Level.SEVERE;
    public final static String _1038_MSG = "An exception occurred during the shutdown process."; 

    public static int _1039; 
    public final static Level _1039_LEVEL = Level.INFO;
    /**
     * `_1039` and `_1040` differ only in the kind of connection named in the text. Both take the
     * connection name as `{0}`.
     */
    public final static String _1039_MSG = "The dispatch-config-class configuration for the tcp-listener[{0}] cannot be loaded. Restart this server."; 

    public static int _1040; 
    public final static Level _1040_LEVEL = Level.INFO;
    public final static String _1040_MSG = "The dispatch-config-class configuration for the tmax-connector[{0}] cannot be loaded. Restart this server."; 

    public static int _1041; 
    public final static Level _1041_LEVEL = Level.INFO;
    /**
     * `{0}` appears twice, so a single argument fills both slots. For `"hth1"` the text begins
     * `"hth1 : "` and later shows `"HTH[hth1]"`.
     */
    public final static String _1041_MSG = "{0} : Some HTH processes are unable to connect. We need to check another HTH[{0}] process."; 

    public static int _1042; 
    public final static Level _1042_LEVEL = Level.SEVERE;
    public final static String _1042_MSG = "The ADMIN-HTTP listener must have a reference to the {0} or {1} server listener."; 

    public static int _1043; 
    public final static Level _1043_LEVEL = Level.WARNING;
    /**
     * `_1043` through `_1047` each take a connector name as `{0}` and describe primary/backup
     * failover states. `_1045` alone is FINE, so that probe result is hidden at the default INFO
     * threshold while the others are WARNING.
     */
    public final static String _1043_MSG = "{0} : It seems that the backup WebtoB is failed. The background task will do failback to the primary WebtoB."; 

    public static int _1044; 
    public final static Level _1044_LEVEL = Level.WARNING;
    public final static String _1044_MSG = "{0} : It seems that the backup WebtoB is failed. But doing failback to the primary WebtoB may be already done."; 

    public static int _1045; 
    public final static Level _1045_LEVEL = Level.FINE;
    public final static String _1045_MSG = "{0} : The primary WebtoB seems to be in failure state."; 

    public static int _1046; 
    public final static Level _1046_LEVEL = Level.WARNING;
    public final static String _1046_MSG = "{0} : The primary WebtoB seems to be alive, and it has succeeded to do failback to it."; 

    public static int _1047; 
    public final static Level _1047_LEVEL = Level.WARNING;
    public final static String _1047_MSG = "{0} : It seems that the primary WebtoB is failed. It tries to do failover to the backup WebtoB."; 

    public static int _1048; 
    public final static Level _1048_LEVEL = Level.SEVERE;
    /**
     * `_1048` and `_1049` are SEVERE. `_1048` takes the connector name and `_1049` a directory
     * path.
     */
    public final static String _1048_MSG = "{0} : Unsupported WJP version."; 

    public static int _1049; 
    public final static Level _1049_LEVEL = Level.SEVERE;
    public final static String _1049_MSG = "Deleting temporary files in the directory {0} failed."; 

    public static int _1050; 
    public final static Level _1050_LEVEL = Level.WARNING;
    /**
     * `_1050` and `_1051` both take a client or listener identifier. `_1770` further down repeats
     * `_1050`'s text under a separate code.
     */
    public final static String _1050_MSG = "Accepting the new client {0} failed."; 

    public static int _1051; 
    public final static Level _1051_LEVEL = Level.WARNING;
    public final static String _1051_MSG = "Creating a selector for listener {0} failed."; 

    public static int _1070; 
    public final static Level _1070_LEVEL = Level.FINE;
    public final static String _1070_MSG = "Auto scale information[type = {0}, address = {1}:{2}] is notified."; 

    public static int _1102; 
    public final static Level _1102_LEVEL = Level.WARNING;
    /**
     * `_1102` through `_1106` cover SSL client-certificate and handshake problems. `_1103` is FINE
     * while the rest are WARNING, so only that one is hidden at a default INFO threshold.
     */
    public final static String _1102_MSG = "The SSL handshake timed out."; 

    public static int _1103; 
    public final static Level _1103_LEVEL = Level.FINE;
    public final static String _1103_MSG = "An error occurred while getting client certificates."; 

    public static int _1104; 
    public final static Level _1104_LEVEL = Level.WARNING;
    public final static String _1104_MSG = "An error occurred while attempting to obtain a certificate from the client."; 

    public static int _1105; 
    public final static Level _1105_LEVEL = Level.WARNING;
    public final static String _1105_MSG = "An error occurred while translating the certificate."; 

    public static int _1106; 
    public final static Level _1106_LEVEL = Level.WARNING;
    public final static String _1106_MSG = "Unexpected data have been received from the peer while rehandshaking."; 

    public static int _1200; 
    public final static Level _1200_LEVEL = Level.WARNING;
    /**
     * `_1200`, `_1201` and `_1202` separate three cases of one setting: null, empty string, and
     * relative path. Only `_1202` takes an argument, since the first two have no useful value to
     * show.
     */
    public final static String _1200_MSG = "The document base must not be null."; 

    public static int _1201; 
    public final static Level _1201_LEVEL = Level.WARNING;
    public final static String _1201_MSG = "The document base must not be an empty string."; 

    public static int _1202; 
    public final static Level _1202_LEVEL = Level.WARNING;
    public final static String _1202_MSG = "The document base must be a absolute path: {0}."; 

    public static int _1203; 
    public final static Level _1203_LEVEL = Level.INFO;
    public final static String _1203_MSG = "The qname is not valid: {0}."; 

    public static int _1206; 
    public final static Level _1206_LEVEL = Level.INFO;
    /**
     * `_1206` through `_1209`, and later `_1511` and `_1512`, are short labels with no
     * placeholders. They read as field titles rather than sentences.
     */
    public final static String _1206_MSG = "Module version"; 

    public static int _1207; 
    public final static Level _1207_LEVEL = Level.INFO;
    public final static String _1207_MSG = "Virtual host"; 

    public static int _1208; 
    public final static Level _1208_LEVEL = Level.INFO;
    public final static String _1208_MSG = "Context path"; 

    public static int _1209; 
    public final static Level _1209_LEVEL = Level.INFO;
    public final static String _1209_MSG = "Document base"; 

    public static int _1210; 
    public final static Level _1210_LEVEL = Level.WARNING;
    /**
     * `_1210` and `_1211` show the rejected value in `{0}`. `_1573` covers a null URL pattern,
     * where there is no value to show.
     */
    public final static String _1210_MSG = "The URL pattern is not valid: {0}."; 

    public static int _1211; 
    public final static Level _1211_LEVEL = Level.WARNING;
    public final static String _1211_MSG = "The HTTP method is not valid: {0}."; 

    public static int _1212; 
    public final static Level _1212_LEVEL = Level.WARNING;
    public final static String _1212_MSG = "A web module deployment error occurred."; 

    public static int _1220; 
    public final static Level _1220_LEVEL = Level.WARNING;
    public final static String _1220_MSG = "A web container initialization error occurred."; 

    public static int _1230; 
    public final static Level _1230_LEVEL = Level.SEVERE;
    /**
     * The markup path is part of the text, and `{0}` is appended right after `<path>`, so a path
     * `"/api"` prints as `"...<path>/api"` with no separator.
     */
    public final static String _1230_MSG = "There is configuration duplicate for <encoding><request-encoding><url-mapping><path>{0}"; 

    public static int _1256; 
    public final static Level _1256_LEVEL = Level.SEVERE;
    public final static String _1256_MSG = "The context name must be specified."; 

    public static int _1259; 
    public final static Level _1259_LEVEL = Level.INFO;
    public final static String _1259_MSG = "The actual path of the alias must be an absolute path. alias = {0}, path = {1}."; 

    public static int _1276; 
    public final static Level _1276_LEVEL = Level.INFO;
    /**
     * The text states the fallback: an out-of-range version such as 2 is replaced by 0, and the
     * entry is INFO rather than an error.
     */
    public final static String _1276_MSG = "The session ID cookie version must be 0 or 1. Set the default value to 0."; 

    public static int _1277; 
    public final static Level _1277_LEVEL = Level.INFO;
    public final static String _1277_MSG = "The path for session ID cookie must begin with '/'."; 

    public static int _1296; 
    public final static Level _1296_LEVEL = Level.SEVERE;
    /**
     * `_1296` and `_1297` reject cookie domains. `"example.com"` fails the leading-dot rule, and
     * `".com"` has a dot only at the start, so it fails the embedded-dot rule.
     */
    public final static String _1296_MSG = "The cookie domain must begin with a dot: {0}."; 

    public static int _1297; 
    public final static Level _1297_LEVEL = Level.SEVERE;
    public final static String _1297_MSG = "The cookie domain has no embedded dots: {0}."; 

    public static int _1300; 
    public final static Level _1300_LEVEL = Level.WARNING;
    /**
     * A path such as `"app"` lacks the leading slash and triggers this. `"/app"` does not.
     */
    public final static String _1300_MSG = "The context path must begin with '/': {0}."; 

    public static int _1340; 
    public final static Level _1340_LEVEL = Level.WARNING;
    public final static String _1340_MSG = "The virtual host name is not valid: {0}."; 

    public static int _1341; 
    public final static Level _1341_LEVEL = Level.WARNING;
    public final static String _1341_MSG = "The virtual host name is unknown: {0}."; 

    public static int _1342; 
    public final static Level _1342_LEVEL = Level.SEVERE;
    /**
     * `_1342` (host name) and `_1344` (virtual host name) are separate SEVERE duplicates. `_1343`
     * is a WARNING about a context path already present on a virtual host and takes two arguments.
     */
    public final static String _1342_MSG = "The host name is a duplicate: {0}."; 

    public static int _1343; 
    public final static Level _1343_LEVEL = Level.WARNING;
    public final static String _1343_MSG = "The virtual host[{0}] already has the context path[{1}]."; 

    public static int _1344; 
    public final static Level _1344_LEVEL = Level.SEVERE;
    public final static String _1344_MSG = "The virtual host name is a duplicate: {0}."; 

    public static int _1345; 
    public final static Level _1345_LEVEL = Level.WARNING;
    public final static String _1345_MSG = "Wrong context name[{0}] from deployment module."; 

    public static int _1355; 
    public final static Level _1355_LEVEL = Level.SEVERE;
    /**
     * `_1355` through `_1357` are SEVERE webtob-connector checks, each taking the connector name
     * as `{0}`. `_1356` states a pairing rule between two settings.
     */
    public final static String _1355_MSG = "webtob-connector[{0}]: Domain socket cannot support <secure>."; 

    public static int _1356; 
    public final static Level _1356_LEVEL = Level.SEVERE;
    public final static String _1356_MSG = "webtob-connector[{0}]: <key-store-file-password> shall be set if <key-store-file-path> is set."; 

    public static int _1357; 
    public final static Level _1357_LEVEL = Level.SEVERE;
    public final static String _1357_MSG = "webtob-connector[{0}]: Decrypting password failed."; 

    public static int _1400; 
    public final static Level _1400_LEVEL = Level.INFO;
    /**
     * `_1400` through `_1407` trace one graceful undeployment. `{1}` in `_1400` is the timeout, so
     * 30 prints "timeout of 30 second".
     */
    public final static String _1400_MSG = "Graceful undeployment of the old servlet context[{0}] has been started with a timeout of {1} second."; 

    public static int _1401; 
    public final static Level _1401_LEVEL = Level.INFO;
    public final static String _1401_MSG = "There are no request processors that are accessing the old servlet context[{0}]. Waiting until all sessions are destroyed. Remaining time= {1} seconds."; 

    public static int _1402; 
    public final static Level _1402_LEVEL = Level.INFO;
    public final static String _1402_MSG = "Processing the undeployment of the old servlet context[{0}]."; 

    public static int _1403; 
    public final static Level _1403_LEVEL = Level.INFO;
    public final static String _1403_MSG = "Graceful undeployment of the old servlet context[{0}] has been cancelled."; 

    public static int _1404; 
    public final static Level _1404_LEVEL = Level.FINE;
    public final static String _1404_MSG = "Graceful undeployment of the old servlet context[{0}] has been cancelled because the system is shutting down."; 

    public static int _1405; 
    public final static Level _1405_LEVEL = Level.INFO;
    /**
     * `_1405` through `_1407` are the timeout outcomes. `_1406` and `_1407` add the remaining
     * session or request count as `{1}`.
     */
    public final static String _1405_MSG = "Forcibly processing the undeployment of the old servlet context[{0}] because of a timeout."; 

    public static int _1406; 
    public final static Level _1406_LEVEL = Level.INFO;
    public final static String _1406_MSG = "A timeout occurred. Forcibly processing the undeployment of the old servlet context[{0}] even though there are remaining sessions[{1}]."; 

    public static int _1407; 
    public final static Level _1407_LEVEL = Level.INFO;
    public final static String _1407_MSG = "A timeout occurred. Forcibly processing the undeployment of the old servlet context[{0}] even though there are remaining requests[{1}]."; 

    public static int _1500; 
    public final static Level _1500_LEVEL = Level.WARNING;
    /**
     * `_1500` through `_1514` concern deploying and undeploying web modules. `_1501` and `_1502`
     * are FINE, and `_1514` is FINER, so they normally stay hidden.
     */
    public final static String _1500_MSG = "Deploying the web module failed."; 

    public static int _1501; 
    public final static Level _1501_LEVEL = Level.FINE;
    public final static String _1501_MSG = "Undeploying the web module. ContextName = {0}"; 

    public static int _1502; 
    public final static Level _1502_LEVEL = Level.FINE;
    public final static String _1502_MSG = "Attempting to deploy the web module. sourcePath = {0}, moduleUri = {1}"; 

    public static int _1503; 
    public final static Level _1503_LEVEL = Level.WARNING;
    public final static String _1503_MSG = "An exception occurred while undeploying the web module[{0}], but the process will continue."; 

    public static int _1504; 
    public final static Level _1504_LEVEL = Level.INFO;
    public final static String _1504_MSG = "The web module[{0}] was successfully undistributed."; 

    public static int _1505; 
    public final static Level _1505_LEVEL = Level.WARNING;
    public final static String _1505_MSG = "Creating the temporary directory {0} for {1} failed."; 

    public static int _1506; 
    public final static Level _1506_LEVEL = Level.WARNING;
    public final static String _1506_MSG = "{0} and {1} cannot coexist for the CDI module."; 

    public static int _1507; 
    public final static Level _1507_LEVEL = Level.WARNING;
    /**
     * `_1507`, `_1508` and `_1509` share one shape, with the command as `{0}` and the target name
     * as `{1}`, e.g. `"suspend"` and `"myServlet"`.
     */
    public final static String _1507_MSG = "The servlet control failed. command = {0} servletName = {1}"; 

    public static int _1508; 
    public final static Level _1508_LEVEL = Level.WARNING;
    public final static String _1508_MSG = "The context control failed. command = {0} contextName = {1}"; 

    public static int _1509; 
    public final static Level _1509_LEVEL = Level.WARNING;
    public final static String _1509_MSG = "The webtob-listener control failed. command = {0} listenerId = {1}"; 

    public static int _1510; 
    public final static Level _1510_LEVEL = Level.WARNING;
    public final static String _1510_MSG = "Distributing the embedded EJB module failed."; 

    public static int _1511; 
    public final static Level _1511_LEVEL = Level.INFO;
    public final static String _1511_MSG = "Packaged time"; 

    public static int _1512; 
    public final static Level _1512_LEVEL = Level.INFO;
    public final static String _1512_MSG = "Mapped index"; 

    public static int _1514; 
    public final static Level _1514_LEVEL = Level.FINER;
    public final static String _1514_MSG = "Removing the application security policy {0} failed."; 

    public static int _1549; 
    public final static Level _1549_LEVEL = Level.WARNING;
    public final static String _1549_MSG = "Reloading the context {0} failed because it does not exist."; 

    public static int _1550; 
    public final static Level _1550_LEVEL = Level.WARNING;
    public final static String _1550_MSG = "Reloading the context {0} failed."; 

    public static int _1551; 
    public final static Level _1551_LEVEL = Level.WARNING;
    public final static String _1551_MSG = "Please use the thread information command."; 

    public static int _1553; 
    public final static Level _1553_LEVEL = Level.WARNING;
    /**
     * `_1553` and `_1554` quote `{0}` with escaped double quotes, so context `"shop"` prints as
     * `"the "shop" context"`.
     */
    public final static String _1553_MSG = "Suspending the \"{0}\" context failed. Attempting to resume the EAR module that includes the context."; 

    public static int _1554; 
    public final static Level _1554_LEVEL = Level.WARNING;
    public final static String _1554_MSG = "Resuming the \"{0}\" context failed. Attempting to resume the EAR module that includes the context."; 

    public static int _1555; 
    public final static Level _1555_LEVEL = Level.WARNING;
    /**
     * These two fixed WARNING texts name the setting `use-nio=true` in the message itself and take
     * no arguments.
     */
    public final static String _1555_MSG = "suspend is not supported for use-nio=true"; 

    public static int _1556; 
    public final static Level _1556_LEVEL = Level.WARNING;
    public final static String _1556_MSG = "resume is not supported for use-nio=true"; 

    public static int _1573; 
    public final static Level _1573_LEVEL = Level.WARNING;
    public final static String _1573_MSG = "The URL pattern is null."; 

    public static int _1574; 
    public final static Level _1574_LEVEL = Level.WARNING;
    public final static String _1574_MSG = "The mapped servlet context was not found."; 

    public static int _1575; 
    public final static Level _1575_LEVEL = Level.WARNING;
    public final static String _1575_MSG = "The mapped servlet context was not found."; 

    public static int _1601; 
    public final static Level _1601_LEVEL = Level.FINER;
    /**
     * The "[HTTP NIO Trace]" band runs from `_1601` through `_1655`. Most entries are FINER or
     * FINE and place an identifier right after `'@'`, so lines from one connection can be grouped
     * by searching for `"@" + id`.
     */
    public final static String _1601_MSG = "[HTTP NIO Trace] called for {0} : event={1}";

    public static int _1602; 
    public final static Level _1602_LEVEL = Level.FINE;
    /**
     * Four arguments in order. `{1}` and `{2}` each follow `'@'`, so both are identifiers printed
     * next to that prefix.
     */
    public final static String _1602_MSG = "[HTTP NIO Trace] called for {0}, UnifiedConnectorSocket=@{1}, and RequestHeader=@{2} : parsingState={3}";

    public static int _1603; 
    public final static Level _1603_LEVEL = Level.FINER;
    public final static String _1603_MSG = "[HTTP NIO Trace] for @{0} in parsing request header : bytesRead={1}, requestLineParsed={2}";

    public static int _1604; 
    public final static Level _1604_LEVEL = Level.FINER;
    public final static String _1604_MSG = "[HTTP NIO Trace] for @{0} : parsing request header done";

    public static int _1605; 
    public final static Level _1605_LEVEL = Level.FINER;
    public final static String _1605_MSG = "[HTTP NIO Trace] for @{0} : parsing header line result : line=[{1}], result={2}";

    public static int _1606; 
    public final static Level _1606_LEVEL = Level.FINER;
    public final static String _1606_MSG = "[HTTP NIO Trace] for @{0} : parsing request line result : line=[{1}], result={2}";

    public static int _1607; 
    public final static Level _1607_LEVEL = Level.FINER;
    public final static String _1607_MSG = "[HTTP NIO Trace] for @{0} : should read next bytes, currentLineRead={1}";

    public static int _1608; 
    public final static Level _1608_LEVEL = Level.FINER;
    /**
     * `pos` and `limit` are printed as `{1}` and `{2}`, e.g. `"pos=120, limit=512"` shows where
     * the handed-over body starts and ends in the buffer.
     */
    public final static String _1608_MSG = "[HTTP NIO Trace] for @{0} : request body is chunked so pass it to the worker, pos={1}, limit={2}";

    public static int _1609; 
    public final static Level _1609_LEVEL = Level.FINE;
    public final static String _1609_MSG = "[HTTP NIO Trace] for @{0} : request body contentLength={1}, currentBufferState={2}";

    public static int _1610; 
    public final static Level _1610_LEVEL = Level.FINE;
    /**
     * Five arguments, the most in this band. Every slot from `{0}` to `{4}` must be supplied, or
     * the remaining placeholders stay unfilled in the output.
     */
    public final static String _1610_MSG = "[HTTP NIO Trace] for @{0} : body buffer is prepared just after request header is parsed : dataLeft={1}, offsetOfStartBuffer={2}, lastBufferLimit={3}, adjustedBufferState={4}";

    public static int _1611; 
    public final static Level _1611_LEVEL = Level.FINE;
    public final static String _1611_MSG = "[HTTP NIO Trace] for @{0} : body buffer is prepared for the next stream of body bytes : BufferState={1}";

    public static int _1612; 
    public final static Level _1612_LEVEL = Level.FINER;
    public final static String _1612_MSG = "[HTTP NIO Trace] for @{0} : read bytes from socket : toRead={1}, actualRead={2}";

    public static int _1613; 
    public final static Level _1613_LEVEL = Level.FINE;
    public final static String _1613_MSG = "[HTTP NIO Trace] for @{0} : request read by selector done : bodyBufferSize={1}";

    public static int _1614; 
    public final static Level _1614_LEVEL = Level.FINER;
    public final static String _1614_MSG = "[HTTP NIO Trace] for @{0} : request processing by worker started : errorCode={1}";

    public static int _1615; 
    public final static Level _1615_LEVEL = Level.FINER;
    public final static String _1615_MSG = "[HTTP NIO Trace] for @{0} : read event occurred when the socket is using by a worker thread. So the read event is removed.";

    public static int _1616; 
    public final static Level _1616_LEVEL = Level.FINER;
    public final static String _1616_MSG = "[HTTP NIO Trace] for @{0} : request read by selector done but there're remainig data : remaining={1}";

    public static int _1617; 
    public final static Level _1617_LEVEL = Level.FINER;
    public final static String _1617_MSG = "[HTTP NIO Trace] for @{0} : request read by selector done but there're no remainig data";

    public static int _1618; 
    public final static Level _1618_LEVEL = Level.FINE;
    /**
     * `_1618` (abnormal close, FINE, with an error in `{1}`), `_1619` (selector thread, FINER) and
     * `_1652` (http-listener thread, FINE) record client closes from different threads.
     */
    public final static String _1618_MSG = "Client[{0}] has been closed abnormally. error={1}";

    public static int _1619; 
    public final static Level _1619_LEVEL = Level.FINER;
    public final static String _1619_MSG = "Client[{0}] has been closed. (closed by selector thread)";

    public static int _1620; 
    public final static Level _1620_LEVEL = Level.FINER;
    public final static String _1620_MSG = "[HTTP NIO Trace] for @{0} : processing the pipe-lined request. bufferState={1}";

    public static int _1621; 
    public final static Level _1621_LEVEL = Level.FINER;
    public final static String _1621_MSG = "[HTTP NIO Trace] for @{0} : 100 Continue sent";

    public static int _1622; 
    public final static Level _1622_LEVEL = Level.FINEST;
    /**
     * FINEST with a newline before `{1}`, so a raw byte dump starts on its own line. It is the
     * most verbose entry in the HTTP trace band.
     */
    public final static String _1622_MSG = "[HTTP NIO Trace] for @{0} : actual bytes : \n{1}";

    public static int _1623; 
    public final static Level _1623_LEVEL = Level.FINER;
    /**
     * `_1623` through `_1626` cover spilling a large Content-Length body to a temporary file.
     * `_1624` gives the offset and length of each saved slice.
     */
    public final static String _1623_MSG = "[HTTP NIO Trace] for @{0} : preparing a file to save the Content-Length body temporarily : path={1}";

    public static int _1624; 
    public final static Level _1624_LEVEL = Level.FINER;
    public final static String _1624_MSG = "[HTTP NIO Trace] for @{0} : saving data[off={1}, len={2}] to the temporal file";

    public static int _1625; 
    public final static Level _1625_LEVEL = Level.FINER;
    public final static String _1625_MSG = "[HTTP NIO Trace] for @{0} : the new memory buffer added : current buffer num={1}";

    public static int _1626; 
    public final static Level _1626_LEVEL = Level.WARNING;
    /**
     * The only WARNING in this trace band. It names the system property
     * `jeus.servlet.allowWorkerThreadToReadLargeBodyFromSocket` in its text as an alternative when
     * the disk is too small.
     */
    public final static String _1626_MSG = "Failed to save body contents to the file {0} : reason={1}. If the disk is too small to afford the large HTTP body, please specify jeus.servlet.allowWorkerThreadToReadLargeBodyFromSocket property as true.";

    public static int _1650; 
    public final static Level _1650_LEVEL = Level.FINER;
    public final static String _1650_MSG = "[HTTP NIO Trace] for @{0} : before final response";

    public static int _1651; 
    public final static Level _1651_LEVEL = Level.FINER;
    public final static String _1651_MSG = "[HTTP NIO Trace] for @{0} : final response finished";

    public static int _1652; 
    public final static Level _1652_LEVEL = Level.FINE;
    public final static String _1652_MSG = "Client[{0}] has been closed. (closed by http-listener thread)";

    public static int _1653; 
    public final static Level _1653_LEVEL = Level.FINER;
    public final static String _1653_MSG = "[HTTP NIO Trace] for @{0}/{1} : read event added by http-listener thread";

    public static int _1654; 
    public final static Level _1654_LEVEL = Level.FINE;
    /**
     * FINE, with the temporary file path in `{1}`. It reports that deletion is deferred rather
     * than failed.
     */
    public final static String _1654_MSG = "[HTTP NIO Trace] for @{0} : Temporary file {1} can't be deleted at this time. It will be deleted at booting time.";

    public static int _1655; 
    public final static Level _1655_LEVEL = Level.FINER;
    public final static String _1655_MSG = "[HTTP NIO Trace] for @{0}/{1} : new request scheduled by http-listener thread";

    public static int _1701; 
    public final static Level _1701_LEVEL = Level.FINER;
    /**
     * The "[TCP NIO Trace]" band, `_1701` through `_1753`, mirrors the HTTP trace entries for
     * tcp-listener connections, with a few TCP-only warnings mixed in.
     */
    public final static String _1701_MSG = "[TCP NIO Trace] called for {0} : event={1}";

    public static int _1702; 
    public final static Level _1702_LEVEL = Level.FINER;
    public final static String _1702_MSG = "[TCP NIO Trace] called for {0} : UnifiedConnectorSocket=@{1}, and RequestHeader=@{2} : parsingState={3}";

    public static int _1703; 
    public final static Level _1703_LEVEL = Level.FINER;
    public final static String _1703_MSG = "[TCP NIO Trace] for @{0} in parsing request header : bytesRead={1}, headerLineOffset={2}";

    public static int _1704; 
    public final static Level _1704_LEVEL = Level.FINE;
    public final static String _1704_MSG = "[TCO NIO Trace] for @{0} : parsing request header done, header size={1}";

    public static int _1705; 
    public final static Level _1705_LEVEL = Level.WARNING;
    /**
     * WARNING, with the client in `{0}`. It fires when the stream ends before a full header
     * arrives, so a header cut short is logged even at the default level.
     */
    public final static String _1705_MSG = "TCP header is not fully transferred from {0} but it has reached the end of stream.";

    public static int _1706; 
    public final static Level _1706_LEVEL = Level.FINER;
    public final static String _1706_MSG = "[TCP NIO Trace] for @{0} : request body pass it to the worker, pos={1}, limit={2}";

    public static int _1707; 
    public final static Level _1707_LEVEL = Level.FINER;
    public final static String _1707_MSG = "[TCP NIO Trace] for @{0} : should read next bytes, currentLineRead={1}";

    public static int _1708; 
    public final static Level _1708_LEVEL = Level.FINE;
    public final static String _1708_MSG = "TCP request is fully transeferred but data is remained. client={0} , remained buffer size={1}";

    public static int _1709; 
    public final static Level _1709_LEVEL = Level.FINE;
    public final static String _1709_MSG = "[TCP NIO Trace] for @{0} : request body contentLength={1}, currentBufferState={2}";

    public static int _1710; 
    public final static Level _1710_LEVEL = Level.FINE;
    public final static String _1710_MSG = "[TCP NIO Trace] for @{0} : body buffer is prepared just after request header is parsed : dataLeft={1}, offsetOfStartBuffer={2}, lastBufferLimit={3}, adjustedBufferState={4}";

    public static int _1711; 
    public final static Level _1711_LEVEL = Level.FINE;
    public final static String _1711_MSG = "[TCP NIO Trace] for @{0} : body buffer is prepared for the next stream of body bytes : BufferState={1}";

    public static int _1712; 
    public final static Level _1712_LEVEL = Level.FINER;
    public final static String _1712_MSG = "[TCP NIO Trace] for @{0} : read bytes from socket : toRead={1}, actualRead={2}, bufferRemaining={3}";

    public static int _1714; 
    public final static Level _1714_LEVEL = Level.FINER;
    public final static String _1714_MSG = "[TCP NIO Trace] for @{0} : request processing by worker started : errorCode={1}";

    public static int _1715; 
    public final static Level _1715_LEVEL = Level.FINER;
    public final static String _1715_MSG = "[TCP NIO Trace] for @{0} : read event occurred when the socket is using by a worker thread. So the read event is removed.";

    public static int _1717; 
    public final static Level _1717_LEVEL = Level.FINER;
    public final static String _1717_MSG = "[TCP NIO Trace] for @{0} : request read by selector done but there're no remainig data";

    public static int _1718; 
    public final static Level _1718_LEVEL = Level.WARNING;
    /**
     * Three arguments. For a client sending 2000000 bytes against a limit of 1048576, `{1}` is
     * 2000000 and `{2}` is 1048576, and the text states that the connection is closed.
     */
    public final static String _1718_MSG = "TCP request body is over max post size. so close connection immediately. client={0} , post size={1}, max post size={2}";

    public static int _1722; 
    public final static Level _1722_LEVEL = Level.FINEST;
    public final static String _1722_MSG = "[TCP NIO Trace] for @{0} : actual bytes : \n{1}";

    public static int _1750; 
    public final static Level _1750_LEVEL = Level.FINER;
    public final static String _1750_MSG = "[TCP NIO Trace] for @{0} : before final response";

    public static int _1751; 
    public final static Level _1751_LEVEL = Level.FINER;
    public final static String _1751_MSG = "[TCP NIO Trace] for @{0} : final response finished";

    public static int _1752; 
    public final static Level _1752_LEVEL = Level.FINE;
    public final static String _1752_MSG = "Client[{0}] has been closed. (closed by tcp-listener thread)";

    public static int _1753; 
    public final static Level _1753_LEVEL = Level.FINER;
    public final static String _1753_MSG = "[TCP NIO Trace] for @{0} : read event added by tcp-listener thread";

    public static int _1770; 
    public final static Level _1770_LEVEL = Level.WARNING;
    /**
     * The CWDP listener band, `_1770` through `_1792`, covers accepting clients, reading and
     * writing messages, registering and unregistering, and starting and stopping.
     */
    public final static String _1770_MSG = "Accepting the new client {0} failed.";

    public static int _1771; 
    public final static Level _1771_LEVEL = Level.FINEST;
    public final static String _1771_MSG = "Receive {0} from {1}.";

    public static int _1772; 
    public final static Level _1772_LEVEL = Level.FINE;
    public final static String _1772_MSG = "There is nothing to do for CWDP message {0}.";

    public static int _1773; 
    public final static Level _1773_LEVEL = Level.WARNING;
    /**
     * The placeholder order differs from the text order: `{1}` (the exception) appears before
     * `{0}` (the client). Callers still pass the client first.
     */
    public final static String _1773_MSG = "Exception[{1}] occure to client[{0}]. It will be unregistered.";

    public static int _1774; 
    public final static Level _1774_LEVEL = Level.WARNING;
    /**
     * Three arguments. `{0}` is what was written, `{1}` the target, and `{2}` trails the sentence
     * with extra detail.
     */
    public final static String _1774_MSG = "Writing {0} to {1} failed. {2}";

    public static int _1775; 
    public final static Level _1775_LEVEL = Level.WARNING;
    /**
     * `_1775` and `_1776` are fixed WARNING texts with no arguments. `_1777` adds the parse
     * problem in `{0}`.
     */
    public final static String _1775_MSG = "Invalid magic number.";

    public static int _1776; 
    public final static Level _1776_LEVEL = Level.WARNING;
    public final static String _1776_MSG = "Invalid opcode.";

    public static int _1777; 
    public final static Level _1777_LEVEL = Level.WARNING;
    public final static String _1777_MSG = "Failed to parse message. {0}";

    public static int _1778; 
    public final static Level _1778_LEVEL = Level.INFO;
    public final static String _1778_MSG = "Event occured. {0}";

    public static int _1779; 
    public final static Level _1779_LEVEL = Level.FINER;
    public final static String _1779_MSG = "Writing {0} to {1}.";

    public static int _1780; 
    public final static Level _1780_LEVEL = Level.WARNING;
    /**
     * `_1780` and `_1773` both end by stating that the client will be unregistered, one after a
     * timeout and one after an exception.
     */
    public final static String _1780_MSG = "Client {0} timed out. It will be unregistered.";

    public static int _1781; 
    public final static Level _1781_LEVEL = Level.WARNING;
    public final static String _1781_MSG = "Failed to get managed bean to notify auto scale.";

    public static int _1782; 
    public final static Level _1782_LEVEL = Level.FINE;
    /**
     * `_1782`, `_1783` and `_1784` give the three outcomes of removing a server (done, absent,
     * failed) and each take the server name.
     */
    public final static String _1782_MSG = "Server[{0}] was successfully removed.";

    public static int _1783; 
    public final static Level _1783_LEVEL = Level.FINE;
    public final static String _1783_MSG = "There is no server[{0}] to remove.";

    public static int _1784; 
    public final static Level _1784_LEVEL = Level.WARNING;
    public final static String _1784_MSG = "Failed to remove server[{0}].";

    public static int _1785; 
    public final static Level _1785_LEVEL = Level.FINE;
    public final static String _1785_MSG = "CWDP listener is not started. {0} will be ignored.";

    public static int _1786; 
    public final static Level _1786_LEVEL = Level.INFO;
    /**
     * `_1786` through `_1788` are listener lifecycle entries with no arguments. Only the start
     * failure is a WARNING.
     */
    public final static String _1786_MSG = "CWDP listener successfully started.";

    public static int _1787; 
    public final static Level _1787_LEVEL = Level.WARNING;
    public final static String _1787_MSG = "Failed to start CWDP listener.";

    public static int _1788; 
    public final static Level _1788_LEVEL = Level.INFO;
    public final static String _1788_MSG = "CWDP listener successfully stopped.";

    public static int _1789; 
    public final static Level _1789_LEVEL = Level.INFO;
    public final static String _1789_MSG = "WebtoB {0} was registered.";

    public static int _1790; 
    public final static Level _1790_LEVEL = Level.INFO;
    public final static String _1790_MSG = "WebtoB {0} was unregistered.";

    public static int _1791; 
    public final static Level _1791_LEVEL = Level.WARNING;
    /**
     * Two arguments: `{0}` the expected message type and `{1}` the one received.
     */
    public final static String _1791_MSG = "Payload is not completed. Expected message type is {0}, but received message type is {1}.";

    public static int _1792; 
    public final static Level _1792_LEVEL = Level.WARNING;
    public final static String _1792_MSG = "{0} is not registered.";

    public static int _1801; 
    public final static Level _1801_LEVEL = Level.INFO;
    /**
     * `_1801` takes the option name first and its bad value second, e.g. `"format"` and `"xyz"`.
     */
    public final static String _1801_MSG = "The {0} option has an invalid value of {1}."; 

    public static int _1802; 
    public final static Level _1802_LEVEL = Level.INFO;
    public final static String _1802_MSG = "A JEUS internal program error occurred."; 

    public static int _1803; 
    public final static Level _1803_LEVEL = Level.INFO;
    public final static String _1803_MSG = "JeusAccessRecord cannot be used as AccessFormatter: {0}"; 

    public static int _1804; 
    public final static Level _1804_LEVEL = Level.INFO;
    public final static String _1804_MSG = "The access logger has not been created. Check the server's startup log."; 

    public static int _1805; 
    public final static Level _1805_LEVEL = Level.WARNING;
    /**
     * `{0}` is the client limit, so 50 prints "The maximum number of clients is 50." The 403
     * status is part of the fixed text.
     */
    public final static String _1805_MSG = "Sending a 403 Forbidden response because the number of licensed clients was exceeded. The maximum number of clients is {0}."; 

    public static int _1806; 
    public final static Level _1806_LEVEL = Level.WARNING;
    public final static String _1806_MSG = "The number of licensed clients was exceeded."; 

    public static int _1807; 
    public final static Level _1807_LEVEL = Level.INFO;
    /**
     * Two arguments: the missing key as `{0}` and the scope as `{1}`.
     */
    public final static String _1807_MSG = "The key [{0}] does not have an entry. The current scope is {1}."; 

    public static int _1850; 
    public final static Level _1850_LEVEL = Level.WARNING;
    /**
     * `_1850` through `_1854` validate HTTP/2 settings values. `_1850` shows the raw header value
     * in `{0}`.
     */
    public final static String _1850_MSG = "Wrong formatted HTTP2-Settings header={0}."; 

    public static int _1851; 
    public final static Level _1851_LEVEL = Level.WARNING;
    /**
     * Under RFC 7540 each SETTINGS entry is 6 bytes (a 2-byte identifier and a 4-byte value). A
     * 12-byte payload holds two entries, while 13 bytes triggers this entry.
     */
    public final static String _1851_MSG = "A badly formed or incomplete SETTINGS frame because the length of payload is not the multiple of 6."; 

    public static int _1852; 
    public final static Level _1852_LEVEL = Level.WARNING;
    /**
     * Only 0 and 1 are accepted, so a received value of 2 is shown in `{0}`.
     */
    public final static String _1852_MSG = "SETTINGS_ENABLE_PUSH must have the value, 0 or 1. specified={0}"; 

    public static int _1853; 
    public final static Level _1853_LEVEL = Level.WARNING;
    /**
     * 2^31 - 1 is 2147483647. A value one above it is reported here, and the text itself marks the
     * value as overflowed.
     */
    public final static String _1853_MSG = "SETTINGS_INITIAL_WINDOW_SIZE must not exceed 2^31 - 1. specified={0} (overflowed)"; 

    public static int _1854; 
    public final static Level _1854_LEVEL = Level.WARNING;
    /**
     * 16384 is 2^14 and 16777215 is 2^24 - 1. A value of 16383 or 16777216 falls outside and
     * triggers this entry.
     */
    public final static String _1854_MSG = "SETTINGS_MAX_FRAME_SIZE must be in the range of 16384 ~ 16777215. specified={0}"; 

    public static int _1900; 
    public final static Level _1900_LEVEL = Level.FINE;
    /**
     * The "[HTTP/2 Trace]" entries put a connection identifier after `'@'`. `_1932` adds
     * `"|stream="` so the stream can be told apart on the same connection.
     */
    public final static String _1900_MSG = "[HTTP/2 Trace] @{0} : upgrading to HTTP 2.0"; 

    public static int _1901; 
    public final static Level _1901_LEVEL = Level.INFO;
    public final static String _1901_MSG = "Client[{0}] has been closed because its client connection preface(PRI) is not correct."; 

    public static int _1902; 
    public final static Level _1902_LEVEL = Level.INFO;
    public final static String _1902_MSG = "Client[{0}] is closed unexpectedly with TCP FIN because HTTP/2 frame is not fully sent."; 

    public static int _1903; 
    public final static Level _1903_LEVEL = Level.FINER;
    public final static String _1903_MSG = "[HTTP/2 Trace] @{0} : frame processing state={1}, stream processing count={2}"; 

    public static int _1904; 
    public final static Level _1904_LEVEL = Level.FINER;
    public final static String _1904_MSG = "[HTTP/2 Trace] @{0} : frame header={1}"; 

    public static int _1905; 
    public final static Level _1905_LEVEL = Level.FINER;
    public final static String _1905_MSG = "[HTTP/2 Trace] @{0} : read bytes from SocketChannel : toRead={1}, actualRead={2}, bufferRemaining={3}"; 

    public static int _1906; 
    public final static Level _1906_LEVEL = Level.FINER;
    public final static String _1906_MSG = "[HTTP/2 Trace] @{0} : read done for headerLength={1}, currentOffset={2}, bufferedLength={3}"; 

    public static int _1907; 
    public final static Level _1907_LEVEL = Level.FINE;
    public final static String _1907_MSG = "[HTTP/2 Trace] @{0} : TLS 1.2 ALPN for HTTP 2.0 is applied."; 

    public static int _1908; 
    public final static Level _1908_LEVEL = Level.WARNING;
    public final static String _1908_MSG = "Unknown frame[{0}] is received from the client[{1}]."; 

    public static int _1909; 
    public final static Level _1909_LEVEL = Level.WARNING;
    public final static String _1909_MSG = "Client[{0}] has been closed forcibly because WINDOW_UPDATE frame does not have payload."; 

    public static int _1910; 
    public final static Level _1910_LEVEL = Level.FINE;
    public final static String _1910_MSG = "Writing GOAWAY frame to the client[{0}] failed."; 

    public static int _1911; 
    public final static Level _1911_LEVEL = Level.WARNING;
    public final static String _1911_MSG = "Client[{0}] has been closed forcibly because WINDOW_UPDATE frame has invalid increment value={1}."; 

    public static int _1912; 
    public final static Level _1912_LEVEL = Level.WARNING;
    public final static String _1912_MSG = "RST_STREAM frame will be sent to the client[{0}] because WINDOW_UPDATE frame for stream={1} has invalid increment value={2}."; 

    public static int _1913; 
    public final static Level _1913_LEVEL = Level.WARNING;
    public final static String _1913_MSG = "Invalid SETTINGS frame is received from the client[{0}]; error={1}"; 

    public static int _1914; 
    public final static Level _1914_LEVEL = Level.WARNING;
    public final static String _1914_MSG = "SETTINGS frame with ACK flag cannot have payload. client[{0}], {1}"; 

    public static int _1915; 
    public final static Level _1915_LEVEL = Level.WARNING;
    public final static String _1915_MSG = "The stream id of SETTINGS frame must be 0. client[{0}], {1}"; 

    public static int _1916; 
    public final static Level _1916_LEVEL = Level.WARNING;
    public final static String _1916_MSG = "Client[{0}] has been closed forcibly because WINDOW_UPDATE frame has wrong payload length[{1}]."; 

    public static int _1917; 
    public final static Level _1917_LEVEL = Level.WARNING;
    /**
     * With a previous window of 2147483000 and an increment of 1000, the sum 2147484000 exceeds
     * 2147483647. `{0}` is the increment and `{1}` the previous value.
     */
    public final static String _1917_MSG = "WINDOW_UPDATE frame has wrong increment value because adding it[{0}] to the previous value[{1}] causes a flow control window to exceed 2^31 - 1."; 

    public static int _1918; 
    public final static Level _1918_LEVEL = Level.WARNING;
    public final static String _1918_MSG = "Invalid WINDOW_UPDATE frame is received from the client[{0}]; description={1}"; 

    public static int _1919; 
    public final static Level _1919_LEVEL = Level.WARNING;
    public final static String _1919_MSG = "RST_STREAM frame will be sent to the client[{0}] because WINDOW_UPDATE frame for stream={1} has invalid increment value. description={2}"; 

    public static int _1920; 
    public final static Level _1920_LEVEL = Level.WARNING;
    public final static String _1920_MSG = "HEADERS frame from the client[{0}] is not associated with a stream."; 

    public static int _1921; 
    public final static Level _1921_LEVEL = Level.WARNING;
    public final static String _1921_MSG = "HEADERS frame from the client[{0}] is not associated with an idle stream. openedLastStreamId={1}, {2}"; 

    public static int _1922; 
    public final static Level _1922_LEVEL = Level.WARNING;
    public final static String _1922_MSG = "Concurrent stream limit exceed. Reset current stream. client=[{0}], streamId = {1}"; 

    public static int _1923; 
    public final static Level _1923_LEVEL = Level.WARNING;
    /**
     * Under RFC 7540 client-initiated streams use odd IDs. A HEADERS frame on stream 4 triggers
     * this entry, while stream 3 does not.
     */
    public final static String _1923_MSG = "HEADERS frame from the client[{0}] cannot have even-number stream id. {1}"; 

    public static int _1924; 
    public final static Level _1924_LEVEL = Level.WARNING;
    /**
     * A frame whose dependency field names its own stream, e.g. stream 5 depending on 5, is
     * reported here with the client and the frame.
     */
    public final static String _1924_MSG = "A stream cannot depend on itself. client=[{0}], frame=[{1}]"; 

    public static int _1925; 
    public final static Level _1925_LEVEL = Level.WARNING;
    public final static String _1925_MSG = "CONTINUATION frame from the client[{0}] is not associated with a stream."; 

    public static int _1926; 
    public final static Level _1926_LEVEL = Level.FINER;
    public final static String _1926_MSG = "Send GOAWAY frame with processedStreamId={0}."; 

    public static int _1927; 
    public final static Level _1927_LEVEL = Level.WARNING;
    public final static String _1927_MSG = "CONTINUATION frame from the client[{0}] is associated with an idle or closed stream. openedLastStreamId={1}, receivedStreamId={2}"; 

    public static int _1928; 
    public final static Level _1928_LEVEL = Level.WARNING;
    /**
     * The text says the connection is closed with COMPRESSION_ERROR. `{0}` is the frame and `{1}`
     * the client.
     */
    public final static String _1928_MSG = "Decompression failed for the frame[{0}] from the client[{1}]. So we close the connection with COMPRESSION_ERROR."; 

    public static int _1929; 
    public final static Level _1929_LEVEL = Level.WARNING;
    public final static String _1929_MSG = "Malformed request is received from the client[{0}] for the stream[{1}]. reason={2}"; 

    public static int _1930; 
    public final static Level _1930_LEVEL = Level.WARNING;
    public final static String _1930_MSG = "Client[{0}] is closed unexpectedly with TCP FIN because HTTP/2 client connetion preface(PRI) is not fully sent."; 

    public static int _1931; 
    public final static Level _1931_LEVEL = Level.FINE;
    public final static String _1931_MSG = "Client[{0}] is closed with TCP FIN."; 

    public static int _1932; 
    public final static Level _1932_LEVEL = Level.FINEST;
    /**
     * FINEST with four arguments, one per header field. This is the most detailed HTTP/2 trace and
     * is normally dropped.
     */
    public final static String _1932_MSG = "[HTTP/2 Trace] @{0}|stream={1} : header name={2}, value={3}"; 

    public static int _1933; 
    public final static Level _1933_LEVEL = Level.WARNING;
    public final static String _1933_MSG = "Client[{0}] cannot send the PUSH_PROMISE frame."; 

    public static int _1934; 
    public final static Level _1934_LEVEL = Level.FINER;
    public final static String _1934_MSG = "PONG frame has been sent to the client[{0}]."; 

    public static int _1935; 
    public final static Level _1935_LEVEL = Level.FINE;
    public final static String _1935_MSG = "Currently, HTTP/2 listener does not support stream prioirty and dependency feature."; 

    public static int _1936; 
    public final static Level _1936_LEVEL = Level.WARNING;
    public final static String _1936_MSG = "DATA frame from the client[{0}] is not associated with a stream."; 

    public static int _1937; 
    public final static Level _1937_LEVEL = Level.FINER;
    public final static String _1937_MSG = "GOAWAY frame was sent before. Current frame[{0}] will be ignored."; 

    public static int _1938; 
    public final static Level _1938_LEVEL = Level.FINER;
    public final static String _1938_MSG = "RST_STREAM will be sent. streamId={0}."; 

    public static int _1939; 
    public final static Level _1939_LEVEL = Level.WARNING;
    /**
     * A request that declared content-length 0 must not carry DATA payload. `{1}` is the stream
     * ID.
     */
    public final static String _1939_MSG = "DATA frame from the client[{0}] for stream {1} cannot have payload because the request has 0 content-length value."; 

    public static int _1940; 
    public final static Level _1940_LEVEL = Level.FINER;
    public final static String _1940_MSG = "[HTTP/2 Trace] @{0} : read done for remainingPayload={1}, currentOffset={2}, bufferedLength={3}"; 

    public static int _1941; 
    public final static Level _1941_LEVEL = Level.FINER;
    public final static String _1941_MSG = "WINDOW_UPDATE from the client[{0}]; streamId={1}, window increment={2}"; 

    public static int _1942; 
    public final static Level _1942_LEVEL = Level.FINER;
    public final static String _1942_MSG = "GOAWAY frame with NO_ERROR is received from the client[{0}]."; 

    public static int _1943; 
    public final static Level _1943_LEVEL = Level.WARNING;
    public final static String _1943_MSG = "Illegal GOAWAY frame[{0}] is received from the client[{1}] because payload length is wrong."; 

    public static int _1944; 
    public final static Level _1944_LEVEL = Level.INFO;
    public final static String _1944_MSG = "GOAWAY frame with error[{0}] is received from the client[{1}]."; 

    public static int _1945; 
    public final static Level _1945_LEVEL = Level.WARNING;
    public final static String _1945_MSG = "Illegal GOAWAY frame[{0}] is received from the client[{1}] because its stream identifier is not 0."; 

    public static int _1946; 
    public final static Level _1946_LEVEL = Level.FINE;
    public final static String _1946_MSG = "There are pending {0} HTTP2 streams for the client[{1}]."; 

    public static int _1948; 
    public final static Level _1948_LEVEL = Level.WARNING;
    /**
     * PING payload must be exactly 8 bytes, so a 7- or 9-byte payload is reported here. `_1949`
     * covers a nonzero stream ID instead.
     */
    public final static String _1948_MSG = "Illegal PING frame[{0}] is received from the client[{1}] because payload length is not 8 bytes."; 

    public static int _1949; 
    public final static Level _1949_LEVEL = Level.WARNING;
    public final static String _1949_MSG = "Illegal PING frame[{0}] is received from the client[{1}] because its stream identifier is not 0."; 

    public static int _1950; 
    public final static Level _1950_LEVEL = Level.WARNING;
    public final static String _1950_MSG = "The stream id of RST_STREAM frame[{0}] cannot be 0. client[{1}]"; 

    public static int _1951; 
    public final static Level _1951_LEVEL = Level.WARNING;
    public final static String _1951_MSG = "Illegal RST_STREAM frame[{0}] is received from the client[{1}] because its payload length is not 0."; 

    public static int _1952; 
    public final static Level _1952_LEVEL = Level.INFO;
    public final static String _1952_MSG = "RST_STREAM frame for the stream={0} is received from the client[{1}]. errorCode={2}"; 

    public static int _1953; 
    public final static Level _1953_LEVEL = Level.WARNING;
    public final static String _1953_MSG = "Connection specific header field is not allowed. name={0}"; 

    public static int _1954; 
    public final static Level _1954_LEVEL = Level.WARNING;
    public final static String _1954_MSG = "PRIORITY frame from the client[{0}] is not associated with a stream."; 

    public static int _1955; 
    public final static Level _1955_LEVEL = Level.WARNING;
    public final static String _1955_MSG = "{0} pseudo header is duplicated."; 

    public static int _1956; 
    public final static Level _1956_LEVEL = Level.WARNING;
    public final static String _1956_MSG = "HTTP/2 header field name cannot have uppercase character. name={0}"; 

    public static int _1957; 
    public final static Level _1957_LEVEL = Level.WARNING;
    /**
     * PRIORITY payload is 5 bytes under RFC 7540: a 4-byte stream dependency and a 1-byte weight.
     * Any other length is reported with the frame and the client.
     */
    public final static String _1957_MSG = "Payload length of PRIORITY frame[{0}] from the client[{1}] should be 5."; 

    public static int _1958; 
    public final static Level _1958_LEVEL = Level.WARNING;
    /**
     * On an idle stream only HEADERS and PRIORITY are accepted. A DATA frame on a stream not yet
     * opened triggers this entry.
     */
    public final static String _1958_MSG = "Any frame types from the client[{0}] except HEADERS, PRIORITY cannot be received from IDLE stream state."; 

    public static int _1959; 
    public final static Level _1959_LEVEL = Level.WARNING;
    public final static String _1959_MSG = "Illegal frame[{0}] is recevied from client[{1}] because frame type is unknown. This frame will be ignored."; 

    public static int _1960; 
    public final static Level _1960_LEVEL = Level.WARNING;
    public final static String _1960_MSG = "{0} pseudo header must exist."; 

    public static int _1961; 
    public final static Level _1961_LEVEL = Level.WARNING;
    public final static String _1961_MSG = ":authority header must not contain 'userinfo'"; 

    public static int _1962; 
    public final static Level _1962_LEVEL = Level.WARNING;
    public final static String _1962_MSG = "Unknown pseudo header {0} exists."; 

    public static int _1963; 
    public final static Level _1963_LEVEL = Level.FINE;
    public final static String _1963_MSG = "Send Server SETTINGS frame to the client[{0}].\n{1}"; 

    public static int _1964; 
    public final static Level _1964_LEVEL = Level.FINE;
    public final static String _1964_MSG = "Receive right connection preface from the client[{0}]."; 

    public static int _1965; 
    public final static Level _1965_LEVEL = Level.FINE;
    public final static String _1965_MSG = "Send 101 response with upgrade header to the client[{0}]."; 

    public static int _1966; 
    public final static Level _1966_LEVEL = Level.FINE;
    public final static String _1966_MSG = "Send SETTINGS frame ack to the client[{0}]."; 

    public static int _1967; 
    public final static Level _1967_LEVEL = Level.FINE;
    public final static String _1967_MSG = "Receive client SETTINGS frame from the client[{0}].\n{1}"; 

    public static int _1969; 
    public final static Level _1969_LEVEL = Level.WARNING;
    /**
     * The TE header may only be `"trailers"`. A value such as `"gzip"` is shown in `{0}`.
     */
    public final static String _1969_MSG = "Any value other than \"trailers\" for TE header field is not allowed. value={0}"; 

    public static int _1970; 
    public final static Level _1970_LEVEL = Level.FINER;
    public final static String _1970_MSG = "[HTTP/2 Trace] stream={0} : flow-control window - connection-level={1}, stream-level={2}"; 

    public static int _1971; 
    public final static Level _1971_LEVEL = Level.FINER;
    public final static String _1971_MSG = "[HTTP/2 Trace] stream={0} : flow-control window={1}"; 

    public static int _1972; 
    public final static Level _1972_LEVEL = Level.FINER;
    public final static String _1972_MSG = "[HTTP/2 Trace] @{0}|stream={1} : window increment={2}, updated connection-level={3}, stream-level={4}"; 

    public static int _1973; 
    public final static Level _1973_LEVEL = Level.FINE;
    /**
     * The frame size in `{0}` was capped by the remaining window. For example, 16384 bytes queued
     * against a 10000-byte window yields a 10000-byte frame.
     */
    public final static String _1973_MSG = "Data Frame size({0}) of stream={1} was bounded by remaining windows size"; 

    public static int _1974; 
    public final static Level _1974_LEVEL = Level.WARNING;
    public final static String _1974_MSG = "Pseudo-header fields appear in the header block after regular header fields."; 

    public static int _1975; 
    public final static Level _1975_LEVEL = Level.INFO;
    public final static String _1975_MSG = "A read timeout occured."; 

    public static int _1976; 
    public final static Level _1976_LEVEL = Level.WARNING;
    public final static String _1976_MSG = "Stream {0} currently not exist. It probably closed."; 

    public static int _1979; 
    public final static Level _1979_LEVEL = Level.WARNING;
    public final static String _1979_MSG = "An runtime exception occured in Http2WriteProcessor."; 

    public static int _1980; 
    public final static Level _1980_LEVEL = Level.FINER;
    public final static String _1980_MSG = "An exception occured in Http2WriteProcessor."; 

    public static int _1981; 
    public final static Level _1981_LEVEL = Level.FINE;
    public final static String _1981_MSG = "A Http2WriteProcessor[{0}] is started."; 

    public static int _1982; 
    public final static Level _1982_LEVEL = Level.FINE;
    public final static String _1982_MSG = "Closing Http2WriteProcessor[{0}]"; 

    public static int _1983; 
    public final static Level _1983_LEVEL = Level.FINER;
    public final static String _1983_MSG = "Writing failed. Add current output[{0}] to pending list."; 

    public static int _1984; 
    public final static Level _1984_LEVEL = Level.FINER;
    /**
     * `{0}` appears twice, so a single argument fills both the bracket and the trailing `"output =
     * [...]"`.
     */
    public final static String _1984_MSG = "Writing output[{0}] is partially done. Wait window update in pending list. output = [{0}]"; 

    public static int _1985; 
    public final static Level _1985_LEVEL = Level.FINER;
    public final static String _1985_MSG = "OnWriteAvailable() for stream handler[{0}]."; 

    public static int _1986; 
    public final static Level _1986_LEVEL = Level.SEVERE;
    /**
     * SEVERE, with the connection name in `{0}`. The text limits the use-auto-tuning and limit
     * options to HTTP listeners.
     */
    public final static String _1986_MSG = "Auto-tuning related options (use-auto-tuning, limit) can only be applied to HTTP listener. check configurations on a connection [{0}]"; 

    public static int _1987; 
    public final static Level _1987_LEVEL = Level.FINER;
    /**
     * The last numbered entry. It pairs with `_1983` and `_1984` to trace the write outcomes:
     * failed, partial, or done.
     */
    public final static String _1987_MSG = "Writing output[{0}] is done."; 

    static {
        // Runs once, when the class is first initialized. Since it follows every field, all
        // `_N_LEVEL` and `_N_MSG` values are already set when the class object is handed to
        // `ErrorMsgManager.init`.
        ErrorMsgManager.init(JeusMessage_WebContainer0.class);
    }
}
