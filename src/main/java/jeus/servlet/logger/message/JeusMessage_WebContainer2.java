/*
 * Holds the main web container message catalog. For each message number there is an int id, a
 * java.util.logging Level and a pattern whose {n} placeholders refer to arguments by position. The
 * entries cover descriptor and fragment merging, listener and thread pool handling, request and
 * response I/O, non-blocking and asynchronous processing, connector headers, encodings, size
 * limits, transactions and session clustering. Nothing here formats or logs anything. The static
 * block hands the class to ErrorMsgManager.init, and it runs only after every field above it has
 * been assigned.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Final, with a public no-argument constructor. All content is static, so instances carry no
 * state.
 */
public final class JeusMessage_WebContainer2  extends JeusMessage {
    
    public JeusMessage_WebContainer2() {}
    
    /**
     * Holds the same value, WEB, as moduleName in the other web catalog classes. It is the only
     * static final field here not tied to a message number.
     */
    public static final String moduleName = "WEB";    
    /**
     * Like every id in this class, _3000 is neither final nor initialized, so it reads 0 until
     * assigned and cannot be used as a constant in a switch label.
     */
    public static int _3000; 
    public final static Level _3000_LEVEL = Level.INFO;
    /**
     * The bracketed {0} comes first and {1} follows after a space: arguments A and B give "[A] B".
     * This is INFO (800), so a logger at WARNING drops it.
     */
    public final static String _3000_MSG = "[{0}] {1}"; 

    public static int _3001; 
    public final static Level _3001_LEVEL = Level.WARNING;
    /**
     * {1}, the encoding, is printed before {0}, the multipart item. The item is therefore the
     * first argument even though the sentence names it second.
     */
    public final static String _3001_MSG = "The encoding {1} of the multipart item {0} is not supported."; 

    public static int _3002; 
    public final static Level _3002_LEVEL = Level.SEVERE;
    /**
     * SEVERE is 1000, the highest standard level, so this message and the fragment-conflict
     * messages after it pass any logger threshold except OFF.
     */
    public final static String _3002_MSG = "There is more than one web fragment named {0}."; 

    public static int _3003; 
    public final static Level _3003_LEVEL = Level.SEVERE;
    public final static String _3003_MSG = "A ServletContextListener declared in a TLD of the context {0} cannot call this method."; 

    /**
     * No placeholders, so the text is the same every time it is reported.
     */
    public static int _3004; 
    public final static Level _3004_LEVEL = Level.SEVERE;
    public final static String _3004_MSG = "This method cannot be called after the context has been initialized."; 

    /**
     * {0} is the servlet and {1} is the init parameter, so the arguments follow the order in which
     * the sentence names them.
     */
    public static int _3005; 
    public final static Level _3005_LEVEL = Level.SEVERE;
    public final static String _3005_MSG = "The init parameter {1} of the servlet {0} has conflicting values in the web fragments."; 

    /**
     * Takes three arguments: {0} is the servlet, {1} is where one load-on-startup value came from,
     * and {2} is where the other one came from. _3082 reports the same clash with only the servlet
     * name.
     */
    public static int _3007; 
    public final static Level _3007_LEVEL = Level.SEVERE;
    public final static String _3007_MSG = "The load-on-startup of the servlet {0} set by {1} conflicts with the value in {2}."; 

    public static int _3008; 
    public final static Level _3008_LEVEL = Level.SEVERE;
    public final static String _3008_MSG = "The MIME mapping for {0} has conflicting values in the web fragments."; 

    /**
     * {1} and {2} name the two sources that give different locations. _3069 uses the same
     * three-argument layout for error pages.
     */
    public static int _3009; 
    public final static Level _3009_LEVEL = Level.SEVERE;
    public final static String _3009_MSG = "The taglib {0} has conflicting locations in {1} and {2}."; 

    /**
     * Only {0} varies. The rest of the sentence is shared with the other "conflicting values in
     * the web fragments" entries.
     */
    public static int _3010; 
    public final static Level _3010_LEVEL = Level.SEVERE;
    public final static String _3010_MSG = "The locale encoding mapping for {0} has conflicting values in the web fragments."; 

    public static int _3011; 
    public final static Level _3011_LEVEL = Level.SEVERE;
    public final static String _3011_MSG = "The servlet {0} has conflicting servlet classes in the web fragments."; 

    public static int _3012; 
    public final static Level _3012_LEVEL = Level.SEVERE;
    public final static String _3012_MSG = "The servlet {0} has conflicting JSP files in the web fragments."; 

    public static int _3013; 
    public final static Level _3013_LEVEL = Level.SEVERE;
    public final static String _3013_MSG = "The async-supported of the servlet {0} has conflicting values in the web fragments."; 

    public static int _3014; 
    public final static Level _3014_LEVEL = Level.SEVERE;
    public final static String _3014_MSG = "The enabled of the servlet {0} has conflicting values in the web fragments."; 

    public static int _3015; 
    public final static Level _3015_LEVEL = Level.SEVERE;
    public final static String _3015_MSG = "The run-as of the servlet {0} has conflicting values in the web fragments."; 

    public static int _3016; 
    public final static Level _3016_LEVEL = Level.SEVERE;
    public final static String _3016_MSG = "The multipart-config of the servlet {0} has conflicting values in the web fragments."; 

    /**
     * _3017 has no placeholders, so its text is fixed. _3029 is the other fixed-text fragment
     * conflict.
     */
    public static int _3017; 
    public final static Level _3017_LEVEL = Level.SEVERE;
    public final static String _3017_MSG = "The session timeout has conflicting values in the web fragments."; 

    /**
     * _3020 through _3028 share one sentence shape and differ only in the element name. Each takes
     * the name of the conflicting entry as {0}.
     */
    public static int _3020; 
    public final static Level _3020_LEVEL = Level.SEVERE;
    public final static String _3020_MSG = "The env-entry {0} has conflicting values in the web fragments."; 

    public static int _3021; 
    public final static Level _3021_LEVEL = Level.SEVERE;
    public final static String _3021_MSG = "The ejb-ref {0} has conflicting values in the web fragments."; 

    public static int _3022; 
    public final static Level _3022_LEVEL = Level.SEVERE;
    public final static String _3022_MSG = "The ejb-local-ref {0} has conflicting values in the web fragments."; 

    public static int _3023; 
    public final static Level _3023_LEVEL = Level.SEVERE;
    public final static String _3023_MSG = "The resource-ref {0} has conflicting values in the web fragments."; 

    public static int _3024; 
    public final static Level _3024_LEVEL = Level.SEVERE;
    public final static String _3024_MSG = "The resource-env-ref {0} has conflicting values in the web fragments."; 

    public static int _3025; 
    public final static Level _3025_LEVEL = Level.SEVERE;
    public final static String _3025_MSG = "The message-destination-ref {0} has conflicting values in the web fragments."; 

    public static int _3026; 
    public final static Level _3026_LEVEL = Level.SEVERE;
    public final static String _3026_MSG = "The persistence-context-ref {0} has conflicting values in the web fragments."; 

    public static int _3027; 
    public final static Level _3027_LEVEL = Level.SEVERE;
    public final static String _3027_MSG = "The persistence-unit-ref {0} has conflicting values in the web fragments."; 

    public static int _3028; 
    public final static Level _3028_LEVEL = Level.SEVERE;
    public final static String _3028_MSG = "The data-source {0} has conflicting values in the web fragments."; 

    public static int _3029; 
    public final static Level _3029_LEVEL = Level.SEVERE;
    public final static String _3029_MSG = "The session-config cookie-config has conflicting values in the web fragments."; 

    /**
     * _3030 is WARNING (900) while _3031, for the same repository, is SEVERE. A logger at SEVERE
     * records only _3031.
     */
    public static int _3030; 
    public final static Level _3030_LEVEL = Level.WARNING;
    public final static String _3030_MSG = "Creating the multipart repository directory {0} failed."; 

    public static int _3031; 
    public final static Level _3031_LEVEL = Level.SEVERE;
    public final static String _3031_MSG = "The multipart repository {0} is not a directory."; 

    public static int _3032; 
    public final static Level _3032_LEVEL = Level.SEVERE;
    public final static String _3032_MSG = "The request is not a multipart/form-data request."; 

    /**
     * {0} is the pool and {1} is the rejected task, in that order.
     */
    public static int _3044; 
    public final static Level _3044_LEVEL = Level.WARNING;
    public final static String _3044_MSG = "The thread pool {0} rejected the task {1}."; 

    public static int _3045; 
    public final static Level _3045_LEVEL = Level.SEVERE;
    public final static String _3045_MSG = "The dispatcher configuration class {0} is not a TCPDispatcherConfig."; 

    /**
     * Shares its wording with _3133, but this entry is WARNING and that one is SEVERE. The two are
     * told apart by id and level, not by text.
     */
    public static int _3046; 
    public final static Level _3046_LEVEL = Level.WARNING;
    public final static String _3046_MSG = "Creating the listener {0} failed."; 

    public static int _3047; 
    public final static Level _3047_LEVEL = Level.SEVERE;
    public final static String _3047_MSG = "The input stream is not available in this state."; 

    /**
     * FINE (500), so a context that turns JSP off is only reported when the logger is set to FINE
     * or lower.
     */
    public static int _3049; 
    public final static Level _3049_LEVEL = Level.FINE;
    public final static String _3049_MSG = "JSP is disabled for the context {0}. The JSP engine is not initialized."; 

    public static int _3050; 
    public final static Level _3050_LEVEL = Level.WARNING;
    public final static String _3050_MSG = "Destroying the listener {0} failed."; 

    /**
     * WARNING, unlike _3163, which reports a failed listener initialization at SEVERE. The wording
     * here also says the failure is ignored.
     */
    public static int _3052; 
    public final static Level _3052_LEVEL = Level.WARNING;
    public final static String _3052_MSG = "Initializing the listener {0} failed. The failure is ignored."; 

    public static int _3053; 
    public final static Level _3053_LEVEL = Level.SEVERE;
    public final static String _3053_MSG = "The servlet {0} is declared more than once."; 

    /**
     * INFO and no placeholders, so the text does not say which URL was refused.
     */
    public static int _3057; 
    public final static Level _3057_LEVEL = Level.INFO;
    public final static String _3057_MSG = "The request URL is not allowed."; 

    public static int _3058; 
    public final static Level _3058_LEVEL = Level.SEVERE;
    public final static String _3058_MSG = "Creating the worker threads of the thread pool {0} failed."; 

    /**
     * {1}, the class, appears before {0}, the pool, so the pool is passed first.
     */
    public static int _3059; 
    public final static Level _3059_LEVEL = Level.SEVERE;
    public final static String _3059_MSG = "Initializing the dispatcher configuration class {1} of the thread pool {0} failed."; 

    public static int _3061; 
    public final static Level _3061_LEVEL = Level.WARNING;
    public final static String _3061_MSG = "The class {0} was not found."; 

    public static int _3062; 
    public final static Level _3062_LEVEL = Level.WARNING;
    public final static String _3062_MSG = "The annotations of the class {0} are not valid."; 

    public static int _3065; 
    public final static Level _3065_LEVEL = Level.WARNING;
    public final static String _3065_MSG = "Destroying the HTTP upgrade handler {0} failed."; 

    public static int _3067; 
    public final static Level _3067_LEVEL = Level.SEVERE;
    public final static String _3067_MSG = "The socket is closed."; 

    /**
     * {0} is printed just before "ms", so the caller supplies the timeout in milliseconds. For
     * example, 3000 reads "after 3000 ms".
     */
    public static int _3068; 
    public final static Level _3068_LEVEL = Level.SEVERE;
    public final static String _3068_MSG = "Reading from the socket timed out after {0} ms."; 

    /**
     * Three arguments: {0} is the error code or type, and {1} and {2} are the two sources with
     * different locations.
     */
    public static int _3069; 
    public final static Level _3069_LEVEL = Level.SEVERE;
    public final static String _3069_MSG = "The error page for {0} has conflicting locations in {1} and {2}."; 

    /**
     * _3070 and _3071 are a request/response pair with no placeholders, both SEVERE.
     */
    public static int _3070; 
    public final static Level _3070_LEVEL = Level.SEVERE;
    public final static String _3070_MSG = "The request has already been finished."; 

    public static int _3071; 
    public final static Level _3071_LEVEL = Level.SEVERE;
    public final static String _3071_MSG = "The response has already been finished."; 

    /**
     * Unlike the fragment entries, this text does not say where the conflicting values come from.
     * Only the parameter name is passed.
     */
    public static int _3072; 
    public final static Level _3072_LEVEL = Level.SEVERE;
    public final static String _3072_MSG = "The context parameter {0} has conflicting values."; 

    public static int _3073; 
    public final static Level _3073_LEVEL = Level.SEVERE;
    public final static String _3073_MSG = "The context {0} has a user-defined JSP servlet that conflicts with {1}."; 

    /**
     * From _3074 to _3078, {0}@{1} joins two arguments with @ and no spaces: Foo and 1a2b give
     * Foo@1a2b. All five are FINE.
     */
    public static int _3074; 
    public final static Level _3074_LEVEL = Level.FINE;
    public final static String _3074_MSG = "The ReadListener {0}@{1} has been registered."; 

    public static int _3075; 
    public final static Level _3075_LEVEL = Level.FINE;
    public final static String _3075_MSG = "onDataAvailable() of the ReadListener {0}@{1} has been called."; 

    public static int _3076; 
    public final static Level _3076_LEVEL = Level.FINE;
    public final static String _3076_MSG = "onAllDataRead() of the ReadListener {0}@{1} has been called."; 

    public static int _3077; 
    public final static Level _3077_LEVEL = Level.FINE;
    public final static String _3077_MSG = "The WriteListener {0}@{1} has been registered."; 

    public static int _3078; 
    public final static Level _3078_LEVEL = Level.FINE;
    public final static String _3078_MSG = "onWritePossible() of the WriteListener {0}@{1} has been called."; 

    public static int _3079; 
    public final static Level _3079_LEVEL = Level.SEVERE;
    public final static String _3079_MSG = "The service-ref {0} has conflicting values in the web fragments."; 

    /**
     * {1} comes after a colon at the end, so the list of servlets can be any length without
     * changing the sentence.
     */
    public static int _3080; 
    public final static Level _3080_LEVEL = Level.SEVERE;
    public final static String _3080_MSG = "The URL pattern {0} is mapped to more than one servlet: {1}"; 

    /**
     * The text lists NONE, INTEGRAL and CONFIDENTIAL as the accepted guarantees. {0} is the value
     * that was rejected.
     */
    public static int _3081; 
    public final static Level _3081_LEVEL = Level.SEVERE;
    public final static String _3081_MSG = "The transport guarantee {0} is not valid. It must be NONE, INTEGRAL or CONFIDENTIAL."; 

    public static int _3082; 
    public final static Level _3082_LEVEL = Level.SEVERE;
    public final static String _3082_MSG = "The load-on-startup of the servlet {0} has conflicting values in the web fragments."; 

    /**
     * No placeholders, so the fragments involved are not named in this text.
     */
    public static int _3083; 
    public final static Level _3083_LEVEL = Level.SEVERE;
    public final static String _3083_MSG = "The web fragments cannot be ordered because their ordering conflicts."; 

    public static int _3099; 
    public final static Level _3099_LEVEL = Level.SEVERE;
    public final static String _3099_MSG = "The servlet has no multipart-config. getParts() and getPart() cannot be used."; 

    /**
     * {0} is the bytes needed and {1} the bytes free. Arguments 8192 and 4096 read "required 8192
     * bytes, but 4096 bytes are free".
     */
    public static int _3100; 
    public final static Level _3100_LEVEL = Level.SEVERE;
    public final static String _3100_MSG = "The output buffer is too small: required {0} bytes, but {1} bytes are free."; 

    /**
     * FINEST is 300, the lowest named level above ALL. Only a logger at FINEST or ALL records
     * _3101 and _3103.
     */
    public static int _3101; 
    public final static Level _3101_LEVEL = Level.FINEST;
    public final static String _3101_MSG = "The call stack of the application that committed the response."; 

    public static int _3103; 
    public final static Level _3103_LEVEL = Level.FINEST;
    public final static String _3103_MSG = "The call stack of the application that wrote the response."; 

    /**
     * _3104 and _3106 both report a chunk size as {0}. _3105 and _3113 have no placeholders and
     * differ only in whether the size was being parsed.
     */
    public static int _3104; 
    public final static Level _3104_LEVEL = Level.SEVERE;
    public final static String _3104_MSG = "The chunk size {0} is not valid."; 

    public static int _3105; 
    public final static Level _3105_LEVEL = Level.SEVERE;
    public final static String _3105_MSG = "The chunked request body ended unexpectedly."; 

    public static int _3106; 
    public final static Level _3106_LEVEL = Level.SEVERE;
    public final static String _3106_MSG = "The chunk size {0} is negative."; 

    public static int _3109; 
    public final static Level _3109_LEVEL = Level.SEVERE;
    public final static String _3109_MSG = "The Tmax header of the request is not available."; 

    public static int _3110; 
    public final static Level _3110_LEVEL = Level.SEVERE;
    public final static String _3110_MSG = "The end of the stream was reached while reading the Tmax message."; 

    /**
     * {0} is the magic number that was rejected. _3172 and _3361 carry the same sentence for other
     * header types.
     */
    public static int _3111; 
    public final static Level _3111_LEVEL = Level.SEVERE;
    public final static String _3111_MSG = "The Tmax magic number {0} is not valid."; 

    public static int _3112; 
    public final static Level _3112_LEVEL = Level.SEVERE;
    public final static String _3112_MSG = "The end of the channel was reached while reading the Tmax reply."; 

    public static int _3113; 
    public final static Level _3113_LEVEL = Level.SEVERE;
    public final static String _3113_MSG = "The chunked request body ended while the chunk size was being parsed."; 

    public static int _3114; 
    public final static Level _3114_LEVEL = Level.SEVERE;
    public final static String _3114_MSG = "The class {0} is not a supported listener type."; 

    /**
     * _3115 and _3116 each take one field value as {0}: the client ID and the sequence number
     * respectively.
     */
    public static int _3115; 
    public final static Level _3115_LEVEL = Level.SEVERE;
    public final static String _3115_MSG = "The client ID {0} of the WebtoB header is not valid."; 

    public static int _3116; 
    public final static Level _3116_LEVEL = Level.SEVERE;
    public final static String _3116_MSG = "The sequence number {0} of the WebtoB header is not valid."; 

    /**
     * _3117 to _3122 are SEVERE with no placeholders, so none of them names the context. _3123 is
     * the first in this run to take one.
     */
    public static int _3117; 
    public final static Level _3117_LEVEL = Level.SEVERE;
    public final static String _3117_MSG = "Reading and merging the web deployment descriptors failed."; 

    public static int _3118; 
    public final static Level _3118_LEVEL = Level.SEVERE;
    public final static String _3118_MSG = "Creating the redirect strategy failed."; 

    public static int _3119; 
    public final static Level _3119_LEVEL = Level.SEVERE;
    public final static String _3119_MSG = "Initializing the persistence units failed."; 

    public static int _3120; 
    public final static Level _3120_LEVEL = Level.SEVERE;
    public final static String _3120_MSG = "Deploying the embedded EJB module failed."; 

    public static int _3121; 
    public final static Level _3121_LEVEL = Level.SEVERE;
    public final static String _3121_MSG = "Reading the web fragments failed."; 

    public static int _3122; 
    public final static Level _3122_LEVEL = Level.SEVERE;
    public final static String _3122_MSG = "Distributing the embedded EJB module failed."; 

    public static int _3123; 
    public final static Level _3123_LEVEL = Level.SEVERE;
    public final static String _3123_MSG = "Processing the service references of the context {0} failed."; 

    public static int _3125; 
    public final static Level _3125_LEVEL = Level.SEVERE;
    public final static String _3125_MSG = "Processing the JNDI environment entries failed."; 

    public static int _3126; 
    public final static Level _3126_LEVEL = Level.SEVERE;
    public final static String _3126_MSG = "Binding the JNDI environment entries failed."; 

    /**
     * _3127 names no target, while _3128 takes the servlet as {0}.
     */
    public static int _3127; 
    public final static Level _3127_LEVEL = Level.SEVERE;
    public final static String _3127_MSG = "Acquiring the write lock for reloading the context timed out."; 

    public static int _3128; 
    public final static Level _3128_LEVEL = Level.SEVERE;
    public final static String _3128_MSG = "Acquiring the write lock for restarting the servlet {0} timed out."; 

    public static int _3129; 
    public final static Level _3129_LEVEL = Level.WARNING;
    public final static String _3129_MSG = "Access to {0} is not allowed."; 

    /**
     * {0} is the interface the servlet implements, not the servlet itself.
     */
    public static int _3130; 
    public final static Level _3130_LEVEL = Level.SEVERE;
    public final static String _3130_MSG = "A servlet that implements {0} cannot be added."; 

    /**
     * _3131, _3132 and _3133 use one sentence shape for servlet, filter and listener, each taking
     * the name as {0}.
     */
    public static int _3131; 
    public final static Level _3131_LEVEL = Level.SEVERE;
    public final static String _3131_MSG = "Creating the servlet {0} failed."; 

    public static int _3132; 
    public final static Level _3132_LEVEL = Level.SEVERE;
    public final static String _3132_MSG = "Creating the filter {0} failed."; 

    public static int _3133; 
    public final static Level _3133_LEVEL = Level.SEVERE;
    public final static String _3133_MSG = "Creating the listener {0} failed."; 

    /**
     * _3134 and _3135 are argument checks with fixed text and no placeholders.
     */
    public static int _3134; 
    public final static Level _3134_LEVEL = Level.SEVERE;
    public final static String _3134_MSG = "The session tracking modes must not be null."; 

    public static int _3135; 
    public final static Level _3135_LEVEL = Level.SEVERE;
    public final static String _3135_MSG = "A role name must not be null or empty."; 

    public static int _3137; 
    public final static Level _3137_LEVEL = Level.SEVERE;
    public final static String _3137_MSG = "The request is not associated with a context."; 

    public static int _3140; 
    public final static Level _3140_LEVEL = Level.SEVERE;
    public final static String _3140_MSG = "The socket {0} is not connected."; 

    public static int _3141; 
    public final static Level _3141_LEVEL = Level.SEVERE;
    public final static String _3141_MSG = "The argument must not be null or empty."; 

    public static int _3142; 
    public final static Level _3142_LEVEL = Level.SEVERE;
    public final static String _3142_MSG = "Authenticating the request failed."; 

    public static int _3143; 
    public final static Level _3143_LEVEL = Level.SEVERE;
    public final static String _3143_MSG = "Logging out failed."; 

    /**
     * Same wording as _3488. The two ids are separate, so each keeps its own text and level.
     */
    public static int _3144; 
    public final static Level _3144_LEVEL = Level.SEVERE;
    public final static String _3144_MSG = "The request is not in asynchronous mode."; 

    public static int _3145; 
    public final static Level _3145_LEVEL = Level.SEVERE;
    public final static String _3145_MSG = "The request and the response must not be null."; 

    public static int _3146; 
    public final static Level _3146_LEVEL = Level.SEVERE;
    public final static String _3146_MSG = "A filter or servlet in the current chain does not support asynchronous operations."; 

    public static int _3147; 
    public final static Level _3147_LEVEL = Level.SEVERE;
    public final static String _3147_MSG = "The response has already been closed."; 

    /**
     * Fixed text. It names startAsync() directly, so no argument is needed.
     */
    public static int _3148; 
    public final static Level _3148_LEVEL = Level.SEVERE;
    public final static String _3148_MSG = "startAsync() cannot be called more than once in the same dispatch."; 

    public static int _3149; 
    public final static Level _3149_LEVEL = Level.SEVERE;
    public final static String _3149_MSG = "Making the redirect URL failed."; 

    /**
     * {1} is put in parentheses after the context name {0}: arguments ctx and 2 read "context ctx
     * (application index 2)".
     */
    public static int _3150; 
    public final static Level _3150_LEVEL = Level.WARNING;
    public final static String _3150_MSG = "The context {0} (application index {1}) is not available through this listener."; 

    public static int _3151; 
    public final static Level _3151_LEVEL = Level.WARNING;
    public final static String _3151_MSG = "The application is not available."; 

    /**
     * _3152 to _3158 are SEVERE argument checks. Only _3153 and _3156 take the rejected pattern as
     * {0}.
     */
    public static int _3152; 
    public final static Level _3152_LEVEL = Level.SEVERE;
    public final static String _3152_MSG = "The mapping must not be null."; 

    public static int _3153; 
    public final static Level _3153_LEVEL = Level.SEVERE;
    public final static String _3153_MSG = "The URL pattern {0} is not valid."; 

    public static int _3154; 
    public final static Level _3154_LEVEL = Level.SEVERE;
    public final static String _3154_MSG = "The filter of the filter mapping is not defined."; 

    public static int _3155; 
    public final static Level _3155_LEVEL = Level.SEVERE;
    public final static String _3155_MSG = "The URL patterns must not be null."; 

    /**
     * The text lists the two accepted prefixes for a URL pattern, a slash and star-dot, after the
     * pattern given as {0}.
     */
    public static int _3156; 
    public final static Level _3156_LEVEL = Level.SEVERE;
    public final static String _3156_MSG = "The URL pattern {0} is not valid. It must start with '/' or '*.'."; 

    public static int _3157; 
    public final static Level _3157_LEVEL = Level.SEVERE;
    public final static String _3157_MSG = "The init parameters must not be null."; 

    public static int _3158; 
    public final static Level _3158_LEVEL = Level.SEVERE;
    public final static String _3158_MSG = "The name and the value of an init parameter must not be null."; 

    public static int _3159; 
    public final static Level _3159_LEVEL = Level.SEVERE;
    public final static String _3159_MSG = "The server is not running."; 

    /**
     * {0} is the listener class. The text names both ServletContainerInitializer and listeners as
     * callers that cannot add it.
     */
    public static int _3162; 
    public final static Level _3162_LEVEL = Level.SEVERE;
    public final static String _3162_MSG = "A ServletContextListener {0} cannot be added by a ServletContainerInitializer or a listener."; 

    /**
     * SEVERE, while _3052 reports a listener initialization failure at WARNING and adds that it is
     * ignored.
     */
    public static int _3163; 
    public final static Level _3163_LEVEL = Level.SEVERE;
    public final static String _3163_MSG = "Initializing the listener {0} failed."; 

    public static int _3164; 
    public final static Level _3164_LEVEL = Level.SEVERE;
    public final static String _3164_MSG = "A TCP servlet response does not support redirection."; 

    /**
     * {0} is the actual header size and {1} is the expected size, e.g. 40 and 48 read "size 40
     * does not match the expected size 48".
     */
    public static int _3165; 
    public final static Level _3165_LEVEL = Level.SEVERE;
    public final static String _3165_MSG = "The size of the HTTP header {0} does not match the expected size {1}."; 

    public static int _3166; 
    public final static Level _3166_LEVEL = Level.SEVERE;
    public final static String _3166_MSG = "The field size {0} is not valid."; 

    public static int _3167; 
    public final static Level _3167_LEVEL = Level.SEVERE;
    public final static String _3167_MSG = "The context {0} is not deployed."; 

    public static int _3168; 
    public final static Level _3168_LEVEL = Level.WARNING;
    public final static String _3168_MSG = "Terminating the servlet {0} was interrupted."; 

    /**
     * FINE, with the bracketed {0} prefix used by the per-request messages.
     */
    public static int _3169; 
    public final static Level _3169_LEVEL = Level.FINE;
    public final static String _3169_MSG = "[{0}] An I/O error occurred while flushing the response."; 

    public static int _3170; 
    public final static Level _3170_LEVEL = Level.SEVERE;
    public final static String _3170_MSG = "The WebtoB body size {0} is not valid."; 

    public static int _3171; 
    public final static Level _3171_LEVEL = Level.SEVERE;
    public final static String _3171_MSG = "The header size {0} is too small."; 

    public static int _3172; 
    public final static Level _3172_LEVEL = Level.SEVERE;
    public final static String _3172_MSG = "The magic number {0} of the header is not valid."; 

    /**
     * _3173 and _3174 are a FINE pair. Both take the bracketed {0} and the request as {1}, and
     * differ only in "is being completed" and "has been completed".
     */
    public static int _3173; 
    public final static Level _3173_LEVEL = Level.FINE;
    public final static String _3173_MSG = "[{0}] The asynchronous request {1} is being completed."; 

    public static int _3174; 
    public final static Level _3174_LEVEL = Level.FINE;
    public final static String _3174_MSG = "[{0}] The asynchronous request {1} has been completed."; 

    /**
     * _3175 and _3176 are FINE and take the bracketed {0} and the connection as {1}.
     */
    public static int _3175; 
    public final static Level _3175_LEVEL = Level.FINE;
    public final static String _3175_MSG = "[{0}] A new WebtoB connection was requested instead of {1}."; 

    public static int _3176; 
    public final static Level _3176_LEVEL = Level.FINE;
    public final static String _3176_MSG = "[{0}] The WebtoB connection {1} has been returned."; 

    public static int _3177; 
    public final static Level _3177_LEVEL = Level.SEVERE;
    public final static String _3177_MSG = "Creating the HTTP upgrade handler {0} failed."; 

    public static int _3180; 
    public final static Level _3180_LEVEL = Level.SEVERE;
    public final static String _3180_MSG = "The EJB engine is not available. The embedded EJB module cannot be deployed."; 

    public static int _3181; 
    public final static Level _3181_LEVEL = Level.SEVERE;
    public final static String _3181_MSG = "The listener {0} does not support the protocol upgrade."; 

    /**
     * {0} is followed by "ms", so the caller passes milliseconds, as in _3068.
     */
    public static int _3182; 
    public final static Level _3182_LEVEL = Level.SEVERE;
    public final static String _3182_MSG = "Waiting for the output to be written timed out after {0} ms."; 

    /**
     * Same text as _3489 but FINE rather than WARNING. A logger at INFO records only _3489.
     */
    public static int _3186; 
    public final static Level _3186_LEVEL = Level.FINE;
    public final static String _3186_MSG = "An I/O error occurred while writing the response of the request {0}."; 

    /**
     * FINE and fixed text, so it carries no detail about which response was involved.
     */
    public static int _3187; 
    public final static Level _3187_LEVEL = Level.FINE;
    public final static String _3187_MSG = "The response data has already been compressed. It will not be compressed again."; 

    /**
     * WARNING with the bracketed {0}. The FINE entries after it report the individual steps.
     */
    public static int _3201; 
    public final static Level _3201_LEVEL = Level.WARNING;
    public final static String _3201_MSG = "[{0}] Clearing the thread local variables failed."; 

    /**
     * _3202 and _3204 are FINE and take the class as {0}. _3203 is a fixed phrase in parentheses
     * with no placeholders, at INFO.
     */
    public static int _3202; 
    public final static Level _3202_LEVEL = Level.FINE;
    public final static String _3202_MSG = "Calling toString() of the thread local key of the class {0} failed."; 

    public static int _3203; 
    public final static Level _3203_LEVEL = Level.INFO;
    public final static String _3203_MSG = "(toString() failed)"; 

    public static int _3204; 
    public final static Level _3204_LEVEL = Level.FINE;
    public final static String _3204_MSG = "Calling toString() of the thread local value of the class {0} failed."; 

    /**
     * Five arguments: [{0}], then key {1} with {2} in parentheses, then value {3} with {4}.
     * Arguments t, k, K, v and V give "[t] ... key = k (K), value = v (V)".
     */
    public static int _3205; 
    public final static Level _3205_LEVEL = Level.FINE;
    public final static String _3205_MSG = "[{0}] The thread local entry has been removed: key = {1} ({2}), value = {3} ({4})"; 

    /**
     * Same five-argument layout as _3205, but WARNING, so a failed removal shows at the default
     * levels while successful ones do not.
     */
    public static int _3206; 
    public final static Level _3206_LEVEL = Level.WARNING;
    public final static String _3206_MSG = "[{0}] The thread local entry could not be removed: key = {1} ({2}), value = {3} ({4})"; 

    public static int _3207; 
    public final static Level _3207_LEVEL = Level.FINE;
    public final static String _3207_MSG = "[{0}] The thread local entry has been cleared: key = {1} ({2}), value = {3} ({4})"; 

    public static int _3233; 
    public final static Level _3233_LEVEL = Level.SEVERE;
    public final static String _3233_MSG = "Creating an instance of the servlet {0} failed."; 

    /**
     * _3246 to _3250 are lower-case sentence fragments with no final period, at INFO. _3249 has a
     * fixed version in the text; _3250 takes it as {0}.
     */
    public static int _3246; 
    public final static Level _3246_LEVEL = Level.INFO;
    public final static String _3246_MSG = "it must occur only once before Servlet 2.5"; 

    public static int _3247; 
    public final static Level _3247_LEVEL = Level.INFO;
    public final static String _3247_MSG = "it is allowed only in Servlet 2.3"; 

    public static int _3249; 
    public final static Level _3249_LEVEL = Level.INFO;
    public final static String _3249_MSG = "it is allowed from Servlet 3.0"; 

    public static int _3250; 
    public final static Level _3250_LEVEL = Level.INFO;
    public final static String _3250_MSG = "it is allowed from Servlet {0}"; 

    public static int _3253; 
    public final static Level _3253_LEVEL = Level.SEVERE;
    public final static String _3253_MSG = "A servlet must have a servlet-class or a jsp-file."; 

    /**
     * {0} is the element and {1} follows a colon before the closing period.
     */
    public static int _3254; 
    public final static Level _3254_LEVEL = Level.SEVERE;
    public final static String _3254_MSG = "The element {0} is not valid in this version of the deployment descriptor: {1}."; 

    /**
     * {1}, the directory, comes before {0}, the context, so the context is the first argument.
     */
    public static int _3255; 
    public final static Level _3255_LEVEL = Level.FINE;
    public final static String _3255_MSG = "The JSP work directory {1} in the WAR of the context {0} is not used."; 

    /**
     * The \n in _3260, _3263 and _3264 splits the text into two lines: the first ends with {0} and
     * a colon, and the second holds {1}.
     */
    public static int _3260; 
    public final static Level _3260_LEVEL = Level.FINE;
    public final static String _3260_MSG = "The AJP13 request {0}:\n{1}"; 

    /**
     * FINEST, with three values labelled last, message length and request header length in that
     * order.
     */
    public static int _3261; 
    public final static Level _3261_LEVEL = Level.FINEST;
    public final static String _3261_MSG = "The WJP request header has been parsed: last = {0}, message length = {1}, request header length = {2}"; 

    public static int _3263; 
    public final static Level _3263_LEVEL = Level.FINE;
    public final static String _3263_MSG = "The HTTP request {0}:\n{1}"; 

    public static int _3264; 
    public final static Level _3264_LEVEL = Level.FINE;
    public final static String _3264_MSG = "The WebtoB request {0}:\n{1}"; 

    /**
     * FINE and takes only the bracketed {0}.
     */
    public static int _3265; 
    public final static Level _3265_LEVEL = Level.FINE;
    public final static String _3265_MSG = "[{0}] The WebtoB connection has been released for the asynchronous request."; 

    /**
     * From _3269 to _3273 each text puts the header dump after a \n, so it starts on its own line.
     * _3271 and _3273 have identical text.
     */
    public static int _3269; 
    public final static Level _3269_LEVEL = Level.FINE;
    public final static String _3269_MSG = "The HTTP/2 response headers of the stream {0}:\n{1}"; 

    public static int _3270; 
    public final static Level _3270_LEVEL = Level.FINE;
    public final static String _3270_MSG = "The AJP13 response headers:\n{0}"; 

    public static int _3271; 
    public final static Level _3271_LEVEL = Level.FINE;
    public final static String _3271_MSG = "The response header:\n{0}"; 

    /**
     * {0} is the header count in parentheses and {1} is the dump on the next line.
     */
    public static int _3272; 
    public final static Level _3272_LEVEL = Level.FINE;
    public final static String _3272_MSG = "The chunked response header ({0} headers):\n{1}"; 

    public static int _3273; 
    public final static Level _3273_LEVEL = Level.FINE;
    public final static String _3273_MSG = "The response header:\n{0}"; 

    /**
     * FINEST, one level below the FINE header dumps around it.
     */
    public static int _3274; 
    public final static Level _3274_LEVEL = Level.FINEST;
    public final static String _3274_MSG = "The response {0} has been committed."; 

    /**
     * _3275 and _3276 each append {0} after a colon and are FINE.
     */
    public static int _3275; 
    public final static Level _3275_LEVEL = Level.FINE;
    public final static String _3275_MSG = "HTTP/2 window update: {0}"; 

    public static int _3276; 
    public final static Level _3276_LEVEL = Level.FINE;
    public final static String _3276_MSG = "HTTP/2 push promise: {0}"; 

    /**
     * Four arguments: [{0}/{1}] is the prefix, {2} is the pool and {3} is the count. _3317 gives
     * the same information without the prefix.
     */
    public static int _3316; 
    public final static Level _3316_LEVEL = Level.WARNING;
    public final static String _3316_MSG = "[{0}/{1}] The thread pool {2} will be restarted because {3} worker threads are stuck."; 

    public static int _3317; 
    public final static Level _3317_LEVEL = Level.WARNING;
    public final static String _3317_MSG = "The thread pool {0} will be restarted because {1} worker threads are stuck."; 

    /**
     * {3}, the count, is printed before {2}, the pool, so the pool is still the third argument and
     * the count the fourth.
     */
    public static int _3319; 
    public final static Level _3319_LEVEL = Level.WARNING;
    public final static String _3319_MSG = "[{0}/{1}] {3} worker threads of the thread pool {2} are stuck."; 

    /**
     * INFO, with the reason appended as {1} after a colon.
     */
    public static int _3320; 
    public final static Level _3320_LEVEL = Level.INFO;
    public final static String _3320_MSG = "[{0}] Preparing the request processing failed: {1}"; 

    /**
     * Six placeholders, {0} to {5}: the pool, then threads, stuck threads, newly stuck, idle
     * threads removed and threads created, each after its own label.
     */
    public static int _3321; 
    public final static Level _3321_LEVEL = Level.FINE;
    public final static String _3321_MSG = "The thread pool {0} has changed: threads = {1}, stuck threads = {2}, newly stuck = {3}, idle threads removed = {4}, threads created = {5}"; 

    /**
     * {1} is the source and {2} is appended after a colon. The bracketed {0} leads.
     */
    public static int _3322; 
    public final static Level _3322_LEVEL = Level.INFO;
    public final static String _3322_MSG = "[{0}] Reading the request from {1} failed: {2}"; 

    public static int _3323; 
    public final static Level _3323_LEVEL = Level.WARNING;
    public final static String _3323_MSG = "[{0}] An error occurred while processing the request."; 

    public static int _3324; 
    public final static Level _3324_LEVEL = Level.FINE;
    public final static String _3324_MSG = "The worker thread {0} has exited."; 

    /**
     * Fixed text at SEVERE. _3441 gives the byte counts for a similar early end of stream.
     */
    public static int _3325; 
    public final static Level _3325_LEVEL = Level.SEVERE;
    public final static String _3325_MSG = "The end of the stream was reached before the request was fully read."; 

    /**
     * FINEST with no placeholders, so the offending line is not included in the text.
     */
    public static int _3326; 
    public final static Level _3326_LEVEL = Level.FINEST;
    public final static String _3326_MSG = "A request header line without a colon was found."; 

    /**
     * INFO, so access refusals on a listener are recorded at the default threshold. {1} is the
     * refused address.
     */
    public static int _3327; 
    public final static Level _3327_LEVEL = Level.INFO;
    public final static String _3327_MSG = "[{0}] The address {1} is not allowed to access this listener."; 

    /**
     * Same text as _3806. The two stay separate ids with separate fields.
     */
    public static int _3328; 
    public final static Level _3328_LEVEL = Level.SEVERE;
    public final static String _3328_MSG = "The request body is too large."; 

    public static int _3329; 
    public final static Level _3329_LEVEL = Level.FINE;
    public final static String _3329_MSG = "[{0}] The thread pool is shutting down."; 

    public static int _3330; 
    public final static Level _3330_LEVEL = Level.SEVERE;
    public final static String _3330_MSG = "The request body has already been read."; 

    public static int _3331; 
    public final static Level _3331_LEVEL = Level.SEVERE;
    public final static String _3331_MSG = "The request is not valid."; 

    public static int _3332; 
    public final static Level _3332_LEVEL = Level.SEVERE;
    public final static String _3332_MSG = "The Content-Length header is not valid: {0}"; 

    /**
     * _3333 and _3334 take the timeout as {0} inside parentheses with "ms"; 5000 reads "(5000
     * ms)".
     */
    public static int _3333; 
    public final static Level _3333_LEVEL = Level.SEVERE;
    public final static String _3333_MSG = "Reading the request body timed out ({0} ms)."; 

    public static int _3334; 
    public final static Level _3334_LEVEL = Level.SEVERE;
    public final static String _3334_MSG = "Reading the request timed out ({0} ms)."; 

    /**
     * INFO, while _3769 has the same text at FINE.
     */
    public static int _3335; 
    public final static Level _3335_LEVEL = Level.INFO;
    public final static String _3335_MSG = "The resource {0} was not found."; 

    /**
     * _3336 is FINE and stops after {1}. _3337 is INFO and adds {2} after a colon.
     */
    public static int _3336; 
    public final static Level _3336_LEVEL = Level.FINE;
    public final static String _3336_MSG = "[{0}] A socket error occurred while processing the request from {1}."; 

    public static int _3337; 
    public final static Level _3337_LEVEL = Level.INFO;
    public final static String _3337_MSG = "[{0}] A socket error occurred while processing the request from {1}: {2}"; 

    public static int _3340; 
    public final static Level _3340_LEVEL = Level.SEVERE;
    public final static String _3340_MSG = "This connector does not support suspending."; 

    /**
     * _3346 is WARNING and _3347 is INFO. Both take the connection as {0} and the detail as {1}.
     */
    public static int _3346; 
    public final static Level _3346_LEVEL = Level.WARNING;
    public final static String _3346_MSG = "An error occurred on the WebtoB connection {0}: {1}"; 

    public static int _3347; 
    public final static Level _3347_LEVEL = Level.INFO;
    public final static String _3347_MSG = "A socket error occurred on the WebtoB connection {0}: {1}"; 

    /**
     * {0} is the unexpected body size in bytes.
     */
    public static int _3348; 
    public final static Level _3348_LEVEL = Level.SEVERE;
    public final static String _3348_MSG = "The WJP registration reply has an unexpected body of {0} bytes."; 

    /**
     * _3349 and _3350 each take the old size as {0} and the new one as {1}.
     */
    public static int _3349; 
    public final static Level _3349_LEVEL = Level.FINE;
    public final static String _3349_MSG = "The socket send buffer size has been changed from {0} to {1}."; 

    public static int _3350; 
    public final static Level _3350_LEVEL = Level.FINE;
    public final static String _3350_MSG = "The socket receive buffer size has been changed from {0} to {1}."; 

    /**
     * {0} is the bytes read and {1} the bytes expected, e.g. 10 and 24 give "Only 10 bytes ... 24
     * bytes were expected."
     */
    public static int _3354; 
    public final static Level _3354_LEVEL = Level.SEVERE;
    public final static String _3354_MSG = "Only {0} bytes of the header were read. {1} bytes were expected."; 

    /**
     * _3355 to _3357 report header fields. _3357 has no placeholders, while the others take the
     * rejected value as {0}.
     */
    public static int _3355; 
    public final static Level _3355_LEVEL = Level.SEVERE;
    public final static String _3355_MSG = "The header field size {0} is not valid."; 

    public static int _3356; 
    public final static Level _3356_LEVEL = Level.SEVERE;
    public final static String _3356_MSG = "The header field ID {0} is not valid."; 

    public static int _3357; 
    public final static Level _3357_LEVEL = Level.SEVERE;
    public final static String _3357_MSG = "The header length is not valid."; 

    /**
     * _3358 and _3359 are FINE and describe input that is ignored rather than rejected.
     */
    public static int _3358; 
    public final static Level _3358_LEVEL = Level.FINE;
    public final static String _3358_MSG = "The header line {0} is ignored."; 

    public static int _3359; 
    public final static Level _3359_LEVEL = Level.FINE;
    public final static String _3359_MSG = "The header value {0} is not valid. It is ignored."; 

    public static int _3360; 
    public final static Level _3360_LEVEL = Level.SEVERE;
    public final static String _3360_MSG = "The WJP header size {0} is not valid."; 

    public static int _3361; 
    public final static Level _3361_LEVEL = Level.SEVERE;
    public final static String _3361_MSG = "The magic number {0} is not valid."; 

    /**
     * INFO with no placeholders.
     */
    public static int _3362; 
    public final static Level _3362_LEVEL = Level.INFO;
    public final static String _3362_MSG = "WebtoB is shutting down."; 

    /**
     * _3366 takes the version as {0}. _3386 reports the same problem without naming the version.
     */
    public static int _3366; 
    public final static Level _3366_LEVEL = Level.SEVERE;
    public final static String _3366_MSG = "The WJP version {0} is not supported."; 

    /**
     * FINE. {0} is the listener and {1} the connection.
     */
    public static int _3367; 
    public final static Level _3367_LEVEL = Level.FINE;
    public final static String _3367_MSG = "The listener {0} closed the idle connection {1}."; 

    /**
     * _3368 and _3369 take two arguments. _3396 and _3397 add the timeout as {2} in ms.
     */
    public static int _3368; 
    public final static Level _3368_LEVEL = Level.FINE;
    public final static String _3368_MSG = "Reading the request on the listener {0} timed out. connection = {1}"; 

    public static int _3369; 
    public final static Level _3369_LEVEL = Level.FINE;
    public final static String _3369_MSG = "Reading the request body on the listener {0} timed out. connection = {1}"; 

    /**
     * _3370 to _3373 cover a registration reply. Only _3372 is FINE, because its text says the
     * unknown ID is ignored.
     */
    public static int _3370; 
    public final static Level _3370_LEVEL = Level.SEVERE;
    public final static String _3370_MSG = "The message type {0} of the registration reply is not valid."; 

    public static int _3371; 
    public final static Level _3371_LEVEL = Level.SEVERE;
    public final static String _3371_MSG = "WebtoB refused the registration: {0}"; 

    public static int _3372; 
    public final static Level _3372_LEVEL = Level.FINE;
    public final static String _3372_MSG = "The registration attribute ID {0} is unknown. It is ignored."; 

    public static int _3373; 
    public final static Level _3373_LEVEL = Level.SEVERE;
    public final static String _3373_MSG = "The registration attribute type {0} is not valid."; 

    /**
     * _3374 to _3376 are FINE, not SEVERE, so an invalid or unknown ID here stays out of a log at
     * INFO.
     */
    public static int _3374; 
    public final static Level _3374_LEVEL = Level.FINE;
    public final static String _3374_MSG = "The HTTP method ID {0} is not valid."; 

    public static int _3375; 
    public final static Level _3375_LEVEL = Level.FINE;
    public final static String _3375_MSG = "The ID {0} is not valid."; 

    public static int _3376; 
    public final static Level _3376_LEVEL = Level.FINE;
    public final static String _3376_MSG = "The attribute ID {0} is unknown. It is ignored."; 

    /**
     * {0} is the number of servers and {1} the connection count, e.g. 2 and 8 read "All 2 ...
     * servers have 8 connections".
     */
    public static int _3377; 
    public final static Level _3377_LEVEL = Level.FINE;
    public final static String _3377_MSG = "All {0} WebtoB servers have {1} connections. Waiting for a new WebtoB server."; 

    /**
     * {0} is the server the connection leaves and {1} the one it moves to.
     */
    public static int _3378; 
    public final static Level _3378_LEVEL = Level.FINE;
    public final static String _3378_MSG = "The connection is moved from the WebtoB {0} to the WebtoB {1}."; 

    /**
     * _3379 and _3380 are an INFO pair that take the server as {0}.
     */
    public static int _3379; 
    public final static Level _3379_LEVEL = Level.INFO;
    public final static String _3379_MSG = "The WebtoB {0} has been added."; 

    public static int _3380; 
    public final static Level _3380_LEVEL = Level.INFO;
    public final static String _3380_MSG = "The WebtoB {0} has been removed."; 

    public static int _3381; 
    public final static Level _3381_LEVEL = Level.WARNING;
    public final static String _3381_MSG = "Getting the web server addresses from the domain administration server failed."; 

    /**
     * {1} is followed by "ms", so the caller passes milliseconds.
     */
    public static int _3382; 
    public final static Level _3382_LEVEL = Level.FINE;
    public final static String _3382_MSG = "Registering with the WebtoB {0}. timeout = {1} ms"; 

    public static int _3383; 
    public final static Level _3383_LEVEL = Level.FINE;
    public final static String _3383_MSG = "The WebtoB connection {0} has been registered."; 

    /**
     * SEVERE with fixed text.
     */
    public static int _3384; 
    public final static Level _3384_LEVEL = Level.SEVERE;
    public final static String _3384_MSG = "There is no available WebtoB server."; 

    public static int _3386; 
    public final static Level _3386_LEVEL = Level.SEVERE;
    public final static String _3386_MSG = "The WJP version is not supported."; 

    /**
     * _3388 takes only the listener. _3389 prints the class {1} before the listener {0}.
     */
    public static int _3388; 
    public final static Level _3388_LEVEL = Level.SEVERE;
    public final static String _3388_MSG = "The dispatcher configuration class of the listener {0} is not specified."; 

    public static int _3389; 
    public final static Level _3389_LEVEL = Level.SEVERE;
    public final static String _3389_MSG = "The dispatcher configuration class {1} of the listener {0} was not found."; 

    public static int _3395; 
    public final static Level _3395_LEVEL = Level.SEVERE;
    public final static String _3395_MSG = "The servlet was not found in the context {0}."; 

    public static int _3396; 
    public final static Level _3396_LEVEL = Level.FINE;
    public final static String _3396_MSG = "Reading the request on the listener {0} timed out. connection = {1}, timeout = {2} ms"; 

    public static int _3397; 
    public final static Level _3397_LEVEL = Level.FINE;
    public final static String _3397_MSG = "Reading the request body on the listener {0} timed out. connection = {1}, timeout = {2} ms"; 

    /**
     * FINER is 400, so _3400 to _3405 appear only at FINER or FINEST and stay hidden at FINE.
     */
    public static int _3400; 
    public final static Level _3400_LEVEL = Level.FINER;
    public final static String _3400_MSG = "The request URL encoding is {0}."; 

    /**
     * Two arguments: the cookie value in parentheses as {0} and the resulting encoding as {1}.
     */
    public static int _3401; 
    public final static Level _3401_LEVEL = Level.FINER;
    public final static String _3401_MSG = "The request encoding (cookie = {0}) is {1}."; 

    public static int _3402; 
    public final static Level _3402_LEVEL = Level.FINER;
    public final static String _3402_MSG = "The request body encoding (servlet API = {0}) is {1}."; 

    public static int _3403; 
    public final static Level _3403_LEVEL = Level.FINER;
    public final static String _3403_MSG = "The request character encoding has been set to {0}."; 

    public static int _3404; 
    public final static Level _3404_LEVEL = Level.FINER;
    public final static String _3404_MSG = "The response character encoding is {0}."; 

    public static int _3405; 
    public final static Level _3405_LEVEL = Level.FINER;
    public final static String _3405_MSG = "The response character encoding has been set to {0}."; 

    /**
     * FINE. {0} is the listener and {1} the connection.
     */
    public static int _3406; 
    public final static Level _3406_LEVEL = Level.FINE;
    public final static String _3406_MSG = "Waiting for the HTTP/2 SETTINGS ACK on the listener {0} timed out. connection = {1}"; 

    /**
     * INFO and fixed text.
     */
    public static int _3413; 
    public final static Level _3413_LEVEL = Level.INFO;
    public final static String _3413_MSG = "All web listeners have been started."; 

    /**
     * _3417 takes the servlet, _3418 the count, and _3419 the number removed, all at FINE.
     */
    public static int _3417; 
    public final static Level _3417_LEVEL = Level.FINE;
    public final static String _3417_MSG = "The JSP servlet {0} has not been used. It will be removed."; 

    public static int _3418; 
    public final static Level _3418_LEVEL = Level.FINE;
    public final static String _3418_MSG = "The number of loaded JSP servlets is {0}."; 

    public static int _3419; 
    public final static Level _3419_LEVEL = Level.FINE;
    public final static String _3419_MSG = "{0} unused JSP servlets have been removed."; 

    /**
     * {1}, the value, is printed before {0}, the header name, so the header is passed first.
     */
    public static int _3421; 
    public final static Level _3421_LEVEL = Level.SEVERE;
    public final static String _3421_MSG = "The value {1} of the header {0} cannot be converted to a date."; 

    /**
     * _3422 and _3423 pair with _3426 and _3427 as the four "already been called" messages, all
     * with fixed text.
     */
    public static int _3422; 
    public final static Level _3422_LEVEL = Level.SEVERE;
    public final static String _3422_MSG = "getReader() has already been called for this request."; 

    public static int _3423; 
    public final static Level _3423_LEVEL = Level.SEVERE;
    public final static String _3423_MSG = "getInputStream() has already been called for this request."; 

    public static int _3425; 
    public final static Level _3425_LEVEL = Level.SEVERE;
    public final static String _3425_MSG = "The output buffer is not empty."; 

    public static int _3426; 
    public final static Level _3426_LEVEL = Level.SEVERE;
    public final static String _3426_MSG = "getWriter() has already been called for this response."; 

    public static int _3427; 
    public final static Level _3427_LEVEL = Level.SEVERE;
    public final static String _3427_MSG = "getOutputStream() has already been called for this response."; 

    /**
     * FINEST with three labelled values: last, length and client reset, in that order.
     */
    public static int _3430; 
    public final static Level _3430_LEVEL = Level.FINEST;
    public final static String _3430_MSG = "A WJP body message was received: last = {0}, length = {1}, client reset = {2}"; 

    /**
     * FINE and fixed text.
     */
    public static int _3433; 
    public final static Level _3433_LEVEL = Level.FINE;
    public final static String _3433_MSG = "The end of the WJP request body was reached while clearing the post data."; 

    /**
     * WARNING, while the encoding choices around it are at FINER.
     */
    public static int _3434; 
    public final static Level _3434_LEVEL = Level.WARNING;
    public final static String _3434_MSG = "The request URL encoding {0} is not supported."; 

    /**
     * {1}, the listener, is printed before {0}, the request, in both _3435 and _3436.
     */
    public static int _3435; 
    public final static Level _3435_LEVEL = Level.WARNING;
    public final static String _3435_MSG = "An I/O error occurred in the ReadListener {1} of the request {0}."; 

    public static int _3436; 
    public final static Level _3436_LEVEL = Level.WARNING;
    public final static String _3436_MSG = "An I/O error occurred in the WriteListener {1} of the request {0}."; 

    /**
     * _3437, _3446 and _3487 are null checks with fixed SEVERE text.
     */
    public static int _3437; 
    public final static Level _3437_LEVEL = Level.SEVERE;
    public final static String _3437_MSG = "The WriteListener must not be null."; 

    /**
     * Same text as _3422, and _3439 repeats _3426. Each pair holds two ids, so changing one
     * wording leaves its twin unchanged.
     */
    public static int _3438; 
    public final static Level _3438_LEVEL = Level.SEVERE;
    public final static String _3438_MSG = "getReader() has already been called for this request."; 

    public static int _3439; 
    public final static Level _3439_LEVEL = Level.SEVERE;
    public final static String _3439_MSG = "getWriter() has already been called for this response."; 

    /**
     * {0} is the expected count and {1} the count read. This is the reverse of _3354, which puts
     * the bytes read first.
     */
    public static int _3441; 
    public final static Level _3441_LEVEL = Level.SEVERE;
    public final static String _3441_MSG = "The end of the stream was reached: {0} bytes were expected, but only {1} bytes were read."; 

    /**
     * Same text as _3490, and _3444 is the reading-side counterpart.
     */
    public static int _3442; 
    public final static Level _3442_LEVEL = Level.SEVERE;
    public final static String _3442_MSG = "A WriteListener has already been set."; 

    /**
     * _3443 and _3445 have fixed text. _3445 names asynchronous mode and HTTP upgrade as the only
     * allowed cases.
     */
    public static int _3443; 
    public final static Level _3443_LEVEL = Level.SEVERE;
    public final static String _3443_MSG = "Non-blocking I/O is not supported for this request."; 

    public static int _3444; 
    public final static Level _3444_LEVEL = Level.SEVERE;
    public final static String _3444_MSG = "A ReadListener has already been set."; 

    public static int _3445; 
    public final static Level _3445_LEVEL = Level.SEVERE;
    public final static String _3445_MSG = "Non-blocking I/O can be used only in asynchronous mode or in an HTTP upgrade."; 

    public static int _3446; 
    public final static Level _3446_LEVEL = Level.SEVERE;
    public final static String _3446_MSG = "The ReadListener must not be null."; 

    /**
     * WARNING, while _3233, about creating a servlet instance, is SEVERE.
     */
    public static int _3447; 
    public final static Level _3447_LEVEL = Level.WARNING;
    public final static String _3447_MSG = "Initializing the servlet {0} failed."; 

    public static int _3448; 
    public final static Level _3448_LEVEL = Level.SEVERE;
    public final static String _3448_MSG = "The request body has been read in non-blocking mode."; 

    /**
     * {0} is the output adaptor that cannot write without blocking.
     */
    public static int _3449; 
    public final static Level _3449_LEVEL = Level.SEVERE;
    public final static String _3449_MSG = "The output adaptor {0} does not support non-blocking output."; 

    /**
     * SEVERE, while _3660 has a similar rule at INFO. The two texts differ only in naming the
     * length or the content length.
     */
    public static int _3450; 
    public final static Level _3450_LEVEL = Level.SEVERE;
    public final static String _3450_MSG = "The length must not be negative."; 

    /**
     * _3452 and _3453 differ only in the added sentence about authentication. Both have fixed
     * text.
     */
    public static int _3452; 
    public final static Level _3452_LEVEL = Level.SEVERE;
    public final static String _3452_MSG = "The response has already been committed."; 

    public static int _3453; 
    public final static Level _3453_LEVEL = Level.SEVERE;
    public final static String _3453_MSG = "The response has already been committed. Authentication cannot be performed."; 

    /**
     * {0} is the permission being checked.
     */
    public static int _3454; 
    public final static Level _3454_LEVEL = Level.WARNING;
    public final static String _3454_MSG = "Checking the permission {0} failed."; 

    public static int _3456; 
    public final static Level _3456_LEVEL = Level.WARNING;
    public final static String _3456_MSG = "An error occurred while the servlet {0} was processing the request."; 

    /**
     * {0} is the header size and {1} the bytes read, e.g. 8 and 3 read "is 8 bytes, but only 3
     * bytes were read".
     */
    public static int _3457; 
    public final static Level _3457_LEVEL = Level.SEVERE;
    public final static String _3457_MSG = "The WJP body message header is {0} bytes, but only {1} bytes were read."; 

    public static int _3458; 
    public final static Level _3458_LEVEL = Level.SEVERE;
    public final static String _3458_MSG = "The client {0} has reset the connection."; 

    public static int _3459; 
    public final static Level _3459_LEVEL = Level.SEVERE;
    public final static String _3459_MSG = "The WJP request body is not complete."; 

    public static int _3468; 
    public final static Level _3468_LEVEL = Level.SEVERE;
    public final static String _3468_MSG = "The HTTP body buffer is not available."; 

    /**
     * _3469 to _3473 are fixed SEVERE texts about calls made after the response is committed. Only
     * _3472 and _3473 are not about sending.
     */
    public static int _3469; 
    public final static Level _3469_LEVEL = Level.SEVERE;
    public final static String _3469_MSG = "sendRedirect() cannot be called after the response has been committed."; 

    public static int _3470; 
    public final static Level _3470_LEVEL = Level.SEVERE;
    public final static String _3470_MSG = "sendError() cannot be called after the response has been committed."; 

    public static int _3472; 
    public final static Level _3472_LEVEL = Level.SEVERE;
    public final static String _3472_MSG = "setBufferSize() cannot be called after the response has been committed."; 

    public static int _3473; 
    public final static Level _3473_LEVEL = Level.SEVERE;
    public final static String _3473_MSG = "The buffer cannot be reset after the response has been committed."; 

    /**
     * WARNING with the size as {0}. No limit is given in the text.
     */
    public static int _3474; 
    public final static Level _3474_LEVEL = Level.WARNING;
    public final static String _3474_MSG = "The response buffer size {0} is very large."; 

    /**
     * _3479 and _3480 put the context in brackets. _3482 has the same meaning as _3479 but without
     * brackets.
     */
    public static int _3479; 
    public final static Level _3479_LEVEL = Level.INFO;
    public final static String _3479_MSG = "The context [{0}] has been reloaded."; 

    public static int _3480; 
    public final static Level _3480_LEVEL = Level.INFO;
    public final static String _3480_MSG = "The context [{0}] has been started."; 

    /**
     * _3481 and _3483 take the context as {0}. _3481 is SEVERE and _3483 is WARNING.
     */
    public static int _3481; 
    public final static Level _3481_LEVEL = Level.SEVERE;
    public final static String _3481_MSG = "Distributing the context {0} failed."; 

    public static int _3482; 
    public final static Level _3482_LEVEL = Level.INFO;
    public final static String _3482_MSG = "The context {0} has been reloaded."; 

    public static int _3483; 
    public final static Level _3483_LEVEL = Level.WARNING;
    public final static String _3483_MSG = "Reloading the context {0} failed."; 

    /**
     * _3484 and _3485 are an INFO start/stop pair with the module in brackets.
     */
    public static int _3484; 
    public final static Level _3484_LEVEL = Level.INFO;
    public final static String _3484_MSG = "The web module [{0}] has been started."; 

    public static int _3485; 
    public final static Level _3485_LEVEL = Level.INFO;
    public final static String _3485_MSG = "The web module [{0}] has been stopped."; 

    /**
     * {0} is the interval, followed by "ms".
     */
    public static int _3486; 
    public final static Level _3486_LEVEL = Level.FINE;
    public final static String _3486_MSG = "The JSP monitor has been scheduled every {0} ms."; 

    public static int _3487; 
    public final static Level _3487_LEVEL = Level.SEVERE;
    public final static String _3487_MSG = "The write event callback must not be null."; 

    /**
     * Same text as _3144, under a separate id.
     */
    public static int _3488; 
    public final static Level _3488_LEVEL = Level.SEVERE;
    public final static String _3488_MSG = "The request is not in asynchronous mode."; 

    /**
     * WARNING, while _3186 has the same text at FINE.
     */
    public static int _3489; 
    public final static Level _3489_LEVEL = Level.WARNING;
    public final static String _3489_MSG = "An I/O error occurred while writing the response of the request {0}."; 

    public static int _3490; 
    public final static Level _3490_LEVEL = Level.SEVERE;
    public final static String _3490_MSG = "A WriteListener has already been set."; 

    /**
     * _3500 to _3503 are FINEST. _3503 takes the byte count as {0} and the flag as {1} in
     * parentheses.
     */
    public static int _3500; 
    public final static Level _3500_LEVEL = Level.FINEST;
    public final static String _3500_MSG = "Read {0} bytes in non-blocking mode."; 

    public static int _3501; 
    public final static Level _3501_LEVEL = Level.FINEST;
    public final static String _3501_MSG = "The read event has been prepared."; 

    public static int _3502; 
    public final static Level _3502_LEVEL = Level.FINEST;
    public final static String _3502_MSG = "No data is available in non-blocking mode. The read event is registered. (prepare read event = {0})"; 

    public static int _3503; 
    public final static Level _3503_LEVEL = Level.FINEST;
    public final static String _3503_MSG = "{0} bytes are available in non-blocking mode. (prepare read event = {1})"; 

    /**
     * SEVERE with fixed text.
     */
    public static int _3510; 
    public final static Level _3510_LEVEL = Level.SEVERE;
    public final static String _3510_MSG = "The buffer of an unbuffered writer cannot be cleared."; 

    public static int _3513; 
    public final static Level _3513_LEVEL = Level.FINE;
    public final static String _3513_MSG = "The Host header {0} is not valid."; 

    /**
     * {0} is the encoding that was rejected and {1} the default used instead.
     */
    public static int _3514; 
    public final static Level _3514_LEVEL = Level.WARNING;
    public final static String _3514_MSG = "The encoding {0} is not supported. The default encoding {1} will be used."; 

    /**
     * _3515 to _3520 are FINEST and take the bracketed {0}. _3515, _3516 and _3519 also take the
     * last flag as {1}.
     */
    public static int _3515; 
    public final static Level _3515_LEVEL = Level.FINEST;
    public final static String _3515_MSG = "[{0}] The final flush is performed by the selector thread. (last = {1})"; 

    public static int _3516; 
    public final static Level _3516_LEVEL = Level.FINEST;
    public final static String _3516_MSG = "[{0}] The non-blocking write has completed. (last = {1})"; 

    public static int _3517; 
    public final static Level _3517_LEVEL = Level.FINEST;
    public final static String _3517_MSG = "[{0}] The write event processor is scheduled."; 

    public static int _3518; 
    public final static Level _3518_LEVEL = Level.FINEST;
    public final static String _3518_MSG = "[{0}] The final flush is delegated to the selector thread."; 

    public static int _3519; 
    public final static Level _3519_LEVEL = Level.FINEST;
    public final static String _3519_MSG = "[{0}] The write is delegated to the selector thread. (last = {1})"; 

    public static int _3520; 
    public final static Level _3520_LEVEL = Level.FINEST;
    public final static String _3520_MSG = "[{0}] The non-blocking write has failed."; 

    /**
     * FINEST. {0} describes the buffer.
     */
    public static int _3521; 
    public final static Level _3521_LEVEL = Level.FINEST;
    public final static String _3521_MSG = "The initial request body buffer is {0}."; 

    /**
     * {0} is the session limit.
     */
    public static int _3530; 
    public final static Level _3530_LEVEL = Level.WARNING;
    public final static String _3530_MSG = "A new session cannot be created because the number of sessions has reached the limit of {0}."; 

    /**
     * _3550 and _3556 are FINE and both say that a dummy push builder is returned. They differ
     * only in the cause.
     */
    public static int _3550; 
    public final static Level _3550_LEVEL = Level.FINE;
    public final static String _3550_MSG = "Server push is not supported for this protocol. A dummy push builder is returned."; 

    public static int _3556; 
    public final static Level _3556_LEVEL = Level.FINE;
    public final static String _3556_MSG = "Server push is disabled by the client or the server. A dummy push builder is returned."; 

    /**
     * {1}, the servlet, is printed before {0}, the context, so the context is passed first.
     */
    public static int _3600; 
    public final static Level _3600_LEVEL = Level.FINE;
    public final static String _3600_MSG = "Logging in the servlet caller of the servlet {1} in the context {0} failed."; 

    /**
     * Same text as _3400 at the same FINER level. _3603 is the body-encoding counterpart without
     * the API label.
     */
    public static int _3602; 
    public final static Level _3602_LEVEL = Level.FINER;
    public final static String _3602_MSG = "The request URL encoding is {0}."; 

    public static int _3603; 
    public final static Level _3603_LEVEL = Level.FINER;
    public final static String _3603_MSG = "The request body encoding is {0}."; 

    /**
     * _3604 to _3608 are WARNING with no placeholders, so none of them names the listener or
     * attribute.
     */
    public static int _3604; 
    public final static Level _3604_LEVEL = Level.WARNING;
    public final static String _3604_MSG = "A ServletRequestAttributeListener failed while handling the removal of an attribute."; 

    public static int _3605; 
    public final static Level _3605_LEVEL = Level.WARNING;
    public final static String _3605_MSG = "A ServletRequestAttributeListener failed while handling the replacement of an attribute."; 

    public static int _3606; 
    public final static Level _3606_LEVEL = Level.WARNING;
    public final static String _3606_MSG = "A ServletRequestAttributeListener failed while handling the addition of an attribute."; 

    public static int _3607; 
    public final static Level _3607_LEVEL = Level.WARNING;
    public final static String _3607_MSG = "A ServletRequestListener failed while handling the initialization of the request."; 

    public static int _3608; 
    public final static Level _3608_LEVEL = Level.WARNING;
    public final static String _3608_MSG = "A ServletRequestListener failed while handling the destruction of the request."; 

    /**
     * FINER. {0} is the response encoding and {1} the writer's encoding.
     */
    public static int _3609; 
    public final static Level _3609_LEVEL = Level.FINER;
    public final static String _3609_MSG = "The response encoding is {0}. The encoding of the writer is {1}."; 

    /**
     * INFO. {0} is the negative length that is ignored.
     */
    public static int _3610; 
    public final static Level _3610_LEVEL = Level.INFO;
    public final static String _3610_MSG = "The content length {0} is negative. It is ignored."; 

    public static int _3611; 
    public final static Level _3611_LEVEL = Level.WARNING;
    public final static String _3611_MSG = "Processing the multipart request {0} failed."; 

    /**
     * INFO with the cause appended after a colon.
     */
    public static int _3612; 
    public final static Level _3612_LEVEL = Level.INFO;
    public final static String _3612_MSG = "Reading the form data failed: {0}"; 

    public static int _3613; 
    public final static Level _3613_LEVEL = Level.WARNING;
    public final static String _3613_MSG = "The cookie encoding {0} is not supported."; 

    public static int _3614; 
    public final static Level _3614_LEVEL = Level.WARNING;
    public final static String _3614_MSG = "Creating the multipart processor failed."; 

    /**
     * FINE. It is ignored rather than rejected, like _3359.
     */
    public static int _3615; 
    public final static Level _3615_LEVEL = Level.FINE;
    public final static String _3615_MSG = "The header value {0} is not a valid number. It is ignored."; 

    /**
     * {0} is the request and {1} is what upgrades it.
     */
    public static int _3616; 
    public final static Level _3616_LEVEL = Level.FINE;
    public final static String _3616_MSG = "The request {0} is being upgraded by {1}."; 

    public static int _3617; 
    public final static Level _3617_LEVEL = Level.FINE;
    public final static String _3617_MSG = "Deleting the multipart parts {0}."; 

    public static int _3660; 
    public final static Level _3660_LEVEL = Level.INFO;
    public final static String _3660_MSG = "The content length must not be negative."; 

    /**
     * INFO with fixed text and no placeholder for the target location.
     */
    public static int _3661; 
    public final static Level _3661_LEVEL = Level.INFO;
    public final static String _3661_MSG = "The document has moved."; 

    public static int _3700; 
    public final static Level _3700_LEVEL = Level.WARNING;
    public final static String _3700_MSG = "Creating the temporary directory {0} failed."; 

    /**
     * {0} is the fragment ignored and {1} the one it duplicates.
     */
    public static int _3701; 
    public final static Level _3701_LEVEL = Level.WARNING;
    public final static String _3701_MSG = "The web fragment {0} is duplicated by {1}. It is ignored."; 

    public static int _3702; 
    public final static Level _3702_LEVEL = Level.FINE;
    public final static String _3702_MSG = "The system configuration {0} is used."; 

    /**
     * _3703, _3708 and _3715 are SEVERE "can occur only once" rules for login-config,
     * session-config and jsp-config, each with fixed text.
     */
    public static int _3703; 
    public final static Level _3703_LEVEL = Level.SEVERE;
    public final static String _3703_MSG = "The login-config element can occur only once."; 

    /**
     * _3705 and _3707 are WARNING and take the servlet as {0}.
     */
    public static int _3705; 
    public final static Level _3705_LEVEL = Level.WARNING;
    public final static String _3705_MSG = "Loading the servlet {0} on startup failed."; 

    public static int _3707; 
    public final static Level _3707_LEVEL = Level.WARNING;
    public final static String _3707_MSG = "The servlet {0} is temporarily unavailable."; 

    public static int _3708; 
    public final static Level _3708_LEVEL = Level.SEVERE;
    public final static String _3708_MSG = "The session-config element can occur only once."; 

    /**
     * _3709 and _3711 are fixed-text rules about paths and URL patterns.
     */
    public static int _3709; 
    public final static Level _3709_LEVEL = Level.SEVERE;
    public final static String _3709_MSG = "A URL pattern must not contain a line feed."; 

    public static int _3711; 
    public final static Level _3711_LEVEL = Level.SEVERE;
    public final static String _3711_MSG = "The path must start with '/'."; 

    /**
     * _3712 is SEVERE for creation; _3714 is WARNING for removal.
     */
    public static int _3712; 
    public final static Level _3712_LEVEL = Level.SEVERE;
    public final static String _3712_MSG = "Creating the security policy of the context {0} failed."; 

    public static int _3714; 
    public final static Level _3714_LEVEL = Level.WARNING;
    public final static String _3714_MSG = "Removing the servlet security policy of the context {0} failed."; 

    public static int _3715; 
    public final static Level _3715_LEVEL = Level.SEVERE;
    public final static String _3715_MSG = "The jsp-config element can occur only once."; 

    /**
     * WARNING, taking the context as {0}.
     */
    public static int _3716; 
    public final static Level _3716_LEVEL = Level.WARNING;
    public final static String _3716_MSG = "Waiting for the components of the context {0} to complete was interrupted."; 

    /**
     * _3730 to _3733 are SEVERE header and framing errors. Only _3731 has no placeholder.
     */
    public static int _3730; 
    public final static Level _3730_LEVEL = Level.SEVERE;
    public final static String _3730_MSG = "The AJP13 opcode {0} is not expected."; 

    public static int _3731; 
    public final static Level _3731_LEVEL = Level.SEVERE;
    public final static String _3731_MSG = "The AJP13 connection was closed while the header was being read."; 

    /**
     * "0x" is fixed text just before {0}, so a value that already starts with 0x would be printed
     * with the prefix twice.
     */
    public static int _3732; 
    public final static Level _3732_LEVEL = Level.SEVERE;
    public final static String _3732_MSG = "The AJP13 magic number 0x{0} is not valid."; 

    public static int _3733; 
    public final static Level _3733_LEVEL = Level.SEVERE;
    public final static String _3733_MSG = "The AJP13 payload length {0} is not valid."; 

    /**
     * Fixed SEVERE text.
     */
    public static int _3734; 
    public final static Level _3734_LEVEL = Level.SEVERE;
    public final static String _3734_MSG = "The character conversion made no progress."; 

    public static int _3735; 
    public final static Level _3735_LEVEL = Level.SEVERE;
    public final static String _3735_MSG = "The output stream must not be null."; 

    public static int _3737; 
    public final static Level _3737_LEVEL = Level.WARNING;
    public final static String _3737_MSG = "Destroying the MBean of the embedded EJB module of the context {0} failed."; 

    /**
     * FINEST. The request is on the first line and the data after \n.
     */
    public static int _3738; 
    public final static Level _3738_LEVEL = Level.FINEST;
    public final static String _3738_MSG = "The response data of the request {0} has been written:\n{1}"; 

    /**
     * {0} follows a space after the first sentence, so an empty argument leaves a trailing space.
     */
    public static int _3739; 
    public final static Level _3739_LEVEL = Level.SEVERE;
    public final static String _3739_MSG = "The WebtoB header is not valid. {0}"; 

    /**
     * FINEST with three values: the request, committed and last.
     */
    public static int _3740; 
    public final static Level _3740_LEVEL = Level.FINEST;
    public final static String _3740_MSG = "The response of the request {0} has been flushed: committed = {1}, last = {2}"; 

    /**
     * {0} is the charset and {1} the detail after a colon.
     */
    public static int _3741; 
    public final static Level _3741_LEVEL = Level.SEVERE;
    public final static String _3741_MSG = "Encoding the characters with the charset {0} failed: {1}"; 

    /**
     * Four arguments. The handler appears as {2}@{3}, joined with no spaces.
     */
    public static int _3742; 
    public final static Level _3742_LEVEL = Level.FINEST;
    public final static String _3742_MSG = "The response data of the request {0} is pending: flushed = {1}, handler = {2}@{3}"; 

    /**
     * {1} ends the first line with a colon, and {2} starts after the \n.
     */
    public static int _3743; 
    public final static Level _3743_LEVEL = Level.FINEST;
    public final static String _3743_MSG = "The non-blocking write of the request {0} has completed by the selector. {1}:\n{2}"; 

    public static int _3744; 
    public final static Level _3744_LEVEL = Level.WARNING;
    public final static String _3744_MSG = "The final flush of the response of the request {0} failed."; 

    /**
     * The order is reversed from the text's labels: last is {0} and the request is {1}.
     */
    public static int _3745; 
    public final static Level _3745_LEVEL = Level.FINEST;
    public final static String _3745_MSG = "There is no response data to write: last = {0}, request = {1}"; 

    /**
     * Four arguments: the request, then committed, last and output in that order.
     */
    public static int _3746; 
    public final static Level _3746_LEVEL = Level.FINE;
    public final static String _3746_MSG = "Writing the response of the request {0} failed: committed = {1}, last = {2}, output = {3}"; 

    /**
     * SEVERE with fixed text.
     */
    public static int _3747; 
    public final static Level _3747_LEVEL = Level.SEVERE;
    public final static String _3747_MSG = "The previous write has not completed yet."; 

    /**
     * {0} is the query string, decoded from {1} to {2}.
     */
    public static int _3762; 
    public final static Level _3762_LEVEL = Level.FINER;
    public final static String _3762_MSG = "The query string {0} is decoded from {1} to {2}."; 

    /**
     * _3765 and _3767 are WARNING. _3768 and _3769 are FINE, and _3768 puts {1} in parentheses
     * after the path.
     */
    public static int _3765; 
    public final static Level _3765_LEVEL = Level.WARNING;
    public final static String _3765_MSG = "Reading the resources of {0} failed."; 

    public static int _3767; 
    public final static Level _3767_LEVEL = Level.WARNING;
    public final static String _3767_MSG = "Getting the resource paths of the context {0} failed."; 

    public static int _3768; 
    public final static Level _3768_LEVEL = Level.FINE;
    public final static String _3768_MSG = "The resource path {0} ({1}) is not a directory."; 

    public static int _3769; 
    public final static Level _3769_LEVEL = Level.FINE;
    public final static String _3769_MSG = "The resource {0} was not found."; 

    public static int _3770; 
    public final static Level _3770_LEVEL = Level.SEVERE;
    public final static String _3770_MSG = "The AJP13 request body ended before it was fully read."; 

    /**
     * SEVERE with fixed text.
     */
    public static int _3771; 
    public final static Level _3771_LEVEL = Level.SEVERE;
    public final static String _3771_MSG = "No session manager provider is available."; 

    /**
     * The limit is {0} in _3801 at WARNING. _3802 states the same problem at SEVERE with no
     * number.
     */
    public static int _3801; 
    public final static Level _3801_LEVEL = Level.WARNING;
    public final static String _3801_MSG = "The number of request headers exceeds the limit of {0}."; 

    public static int _3802; 
    public final static Level _3802_LEVEL = Level.SEVERE;
    public final static String _3802_MSG = "There are too many request headers."; 

    /**
     * {0} is the actual size and {1} the limit. _3804 is its fixed-text SEVERE counterpart.
     */
    public static int _3803; 
    public final static Level _3803_LEVEL = Level.WARNING;
    public final static String _3803_MSG = "The request header size {0} exceeds the limit of {1}."; 

    public static int _3804; 
    public final static Level _3804_LEVEL = Level.SEVERE;
    public final static String _3804_MSG = "The request header is too large."; 

    public static int _3806; 
    public final static Level _3806_LEVEL = Level.SEVERE;
    public final static String _3806_MSG = "The request body is too large."; 

    /**
     * _3806 and _3807 are fixed SEVERE texts. _3809 and _3810 give the sizes at WARNING.
     */
    public static int _3807; 
    public final static Level _3807_LEVEL = Level.SEVERE;
    public final static String _3807_MSG = "The post data is too large."; 

    /**
     * {0} is the content length and {1} the max post size, e.g. 5000 and 2048 read "5000 exceeds
     * the max post size 2048".
     */
    public static int _3809; 
    public final static Level _3809_LEVEL = Level.WARNING;
    public final static String _3809_MSG = "The content length {0} exceeds the max post size {1}."; 

    public static int _3810; 
    public final static Level _3810_LEVEL = Level.WARNING;
    public final static String _3810_MSG = "The post data exceeds the max post size {0}."; 

    /**
     * _3812 takes only the limit. _3815 takes the count as {0} and the limit as {1}.
     */
    public static int _3812; 
    public final static Level _3812_LEVEL = Level.WARNING;
    public final static String _3812_MSG = "The number of request parameters exceeds the limit of {0}."; 

    /**
     * _3813 and _3817 share the first sentence. They differ in the label before {2}: request or
     * query.
     */
    public static int _3813; 
    public final static Level _3813_LEVEL = Level.WARNING;
    public final static String _3813_MSG = "The query string length {0} exceeds the limit of {1}. request = {2}"; 

    public static int _3814; 
    public final static Level _3814_LEVEL = Level.SEVERE;
    public final static String _3814_MSG = "The query string is too long."; 

    public static int _3815; 
    public final static Level _3815_LEVEL = Level.WARNING;
    public final static String _3815_MSG = "The number of request parameters {0} exceeds the limit of {1}."; 

    /**
     * FINEST. The bracketed {0} is followed by the header name {1} and the value {2}.
     */
    public static int _3816; 
    public final static Level _3816_LEVEL = Level.FINEST;
    public final static String _3816_MSG = "[{0}] request header {1}: {2}"; 

    public static int _3817; 
    public final static Level _3817_LEVEL = Level.WARNING;
    public final static String _3817_MSG = "The query string length {0} exceeds the limit of {1}. query = {2}"; 

    /**
     * _3827 takes the source and _3828 the context, both as {0}.
     */
    public static int _3827; 
    public final static Level _3827_LEVEL = Level.WARNING;
    public final static String _3827_MSG = "Setting the SSL attributes of the request from {0} failed."; 

    public static int _3828; 
    public final static Level _3828_LEVEL = Level.WARNING;
    public final static String _3828_MSG = "Getting the client certificate of the request to the context {0} failed."; 

    /**
     * _3829 is INFO and adds {1} after a colon. _3830 is FINE and has only the prefix.
     */
    public static int _3829; 
    public final static Level _3829_LEVEL = Level.INFO;
    public final static String _3829_MSG = "[{0}] Sending the error response failed: {1}"; 

    public static int _3830; 
    public final static Level _3830_LEVEL = Level.FINE;
    public final static String _3830_MSG = "[{0}] Sending the error response failed."; 

    /**
     * _3850 to _3852 are FINE. _3852 takes three arguments, with {2} in parentheses.
     */
    public static int _3850; 
    public final static Level _3850_LEVEL = Level.FINE;
    public final static String _3850_MSG = "[{0}] Processing the request {1}."; 

    public static int _3851; 
    public final static Level _3851_LEVEL = Level.FINE;
    public final static String _3851_MSG = "[{0}] The request {1} has started asynchronous processing."; 

    public static int _3852; 
    public final static Level _3852_LEVEL = Level.FINE;
    public final static String _3852_MSG = "[{0}] The request is dispatched to the servlet {1} ({2})."; 

    /**
     * WARNING, taking the context as {0}.
     */
    public static int _3853; 
    public final static Level _3853_LEVEL = Level.WARNING;
    public final static String _3853_MSG = "Configuring the user logger of the context {0} failed."; 

    /**
     * FINE. {1} follows a colon after the context.
     */
    public static int _3857; 
    public final static Level _3857_LEVEL = Level.FINE;
    public final static String _3857_MSG = "The session configuration of the context {0}: {1}"; 

    /**
     * Fixed SEVERE text. _3859 takes a single argument, {0}.
     */
    public static int _3858; 
    public final static Level _3858_LEVEL = Level.SEVERE;
    public final static String _3858_MSG = "The SSL session tracking mode cannot be combined with the COOKIE or URL session tracking mode."; 

    public static int _3859; 
    public final static Level _3859_LEVEL = Level.SEVERE;
    public final static String _3859_MSG = "The SSL session tracking mode is not supported by JEUS {0}."; 

    /**
     * SEVERE with fixed text.
     */
    public static int _3860; 
    public final static Level _3860_LEVEL = Level.SEVERE;
    public final static String _3860_MSG = "This operation is not supported in this context."; 

    /**
     * FINE with three arguments: the prefix, the port as {1} and the local port as {2}.
     */
    public static int _3902; 
    public final static Level _3902_LEVEL = Level.FINE;
    public final static String _3902_MSG = "[{0}] Connected to the Tmax CLH port {1}. local port = {2}"; 

    /**
     * _3903 to _3905 trace a reconnect: attempt, success at INFO, and failure at WARNING.
     */
    public static int _3903; 
    public final static Level _3903_LEVEL = Level.INFO;
    public final static String _3903_MSG = "[{0}] Reconnecting to {1}."; 

    public static int _3904; 
    public final static Level _3904_LEVEL = Level.INFO;
    public final static String _3904_MSG = "[{0}] Reconnected to {1}."; 

    public static int _3905; 
    public final static Level _3905_LEVEL = Level.WARNING;
    public final static String _3905_MSG = "[{0}] Reconnecting to {1} failed."; 

    public static int _3906; 
    public final static Level _3906_LEVEL = Level.FINE;
    public final static String _3906_MSG = "[{0}] The Tmax connection has been registered."; 

    /**
     * INFO, with {0} as the transaction and {1} after a colon.
     */
    public static int _3907; 
    public final static Level _3907_LEVEL = Level.INFO;
    public final static String _3907_MSG = "The transaction {0} is recovered: {1}"; 

    public static int _3909; 
    public final static Level _3909_LEVEL = Level.WARNING;
    public final static String _3909_MSG = "[{0}] The transaction {1} to recover was not found."; 

    /**
     * {1} follows a colon after the class.
     */
    public static int _3910; 
    public final static Level _3910_LEVEL = Level.WARNING;
    public final static String _3910_MSG = "Processing the annotations of the class {0} failed: {1}"; 

    /**
     * _3911 and _3923 are WARNING and take one class or element as {0}.
     */
    public static int _3911; 
    public final static Level _3911_LEVEL = Level.WARNING;
    public final static String _3911_MSG = "Checking the @HandlesTypes of the class {0} failed."; 

    /**
     * In _3912 and _3913, {1}, the initializer, is printed before {0}, the context.
     */
    public static int _3912; 
    public final static Level _3912_LEVEL = Level.FINE;
    public final static String _3912_MSG = "The ServletContainerInitializer {1} is excluded for the context {0}."; 

    public static int _3913; 
    public final static Level _3913_LEVEL = Level.FINE;
    public final static String _3913_MSG = "The ServletContainerInitializer {1} is found for the context {0}."; 

    public static int _3915; 
    public final static Level _3915_LEVEL = Level.WARNING;
    public final static String _3915_MSG = "The ServletContainerInitializer {0} is not valid."; 

    /**
     * _3916 to _3918 are single INFO words with no placeholders and no final period.
     */
    public static int _3916; 
    public final static Level _3916_LEVEL = Level.INFO;
    public final static String _3916_MSG = "committed"; 

    public static int _3917; 
    public final static Level _3917_LEVEL = Level.INFO;
    public final static String _3917_MSG = "rolled back"; 

    public static int _3918; 
    public final static Level _3918_LEVEL = Level.INFO;
    public final static String _3918_MSG = "not found"; 

    /**
     * _3920 and _3921 take the type as {0}. _3922 adds a bracketed prefix, so the type moves to
     * {1}.
     */
    public static int _3920; 
    public final static Level _3920_LEVEL = Level.SEVERE;
    public final static String _3920_MSG = "The message type {0} of the Tmax registration reply is not valid."; 

    public static int _3921; 
    public final static Level _3921_LEVEL = Level.SEVERE;
    public final static String _3921_MSG = "The message type {0} of the Tmax transaction recovery message is not valid."; 

    public static int _3922; 
    public final static Level _3922_LEVEL = Level.SEVERE;
    public final static String _3922_MSG = "[{0}] The Tmax transaction message type {1} is not valid."; 

    public static int _3923; 
    public final static Level _3923_LEVEL = Level.WARNING;
    public final static String _3923_MSG = "Processing the @HandlesTypes annotation on {0} failed."; 

    /**
     * WARNING and names the filter. _3154 reports a missing filter at SEVERE without a name.
     */
    public static int _3950; 
    public final static Level _3950_LEVEL = Level.WARNING;
    public final static String _3950_MSG = "The filter {0} of the filter mapping is not defined."; 

    /**
     * Fixed text. It requires exactly one of the servlet name and the URL pattern.
     */
    public static int _3951; 
    public final static Level _3951_LEVEL = Level.WARNING;
    public final static String _3951_MSG = "The filter mapping must have exactly one of the servlet name and the URL pattern."; 

    public static int _3952; 
    public final static Level _3952_LEVEL = Level.WARNING;
    public final static String _3952_MSG = "The URL pattern {0} of the filter mapping is not valid."; 

    /**
     * _3954 and _3959 are WARNING and take the filter as {0}.
     */
    public static int _3954; 
    public final static Level _3954_LEVEL = Level.WARNING;
    public final static String _3954_MSG = "Initializing the filter {0} failed."; 

    public static int _3959; 
    public final static Level _3959_LEVEL = Level.WARNING;
    public final static String _3959_MSG = "The filter {0} is temporarily unavailable."; 

    /**
     * _3961 announces the rollback and _3960 reports its failure. Both take only the bracketed
     * {0}.
     */
    public static int _3960; 
    public final static Level _3960_LEVEL = Level.WARNING;
    public final static String _3960_MSG = "[{0}] Rolling back the transaction left by the application failed."; 

    public static int _3961; 
    public final static Level _3961_LEVEL = Level.WARNING;
    public final static String _3961_MSG = "[{0}] The transaction left by the application will be rolled back."; 

    /**
     * _3964 and _3965 are fixed WARNING texts for the processing and finishing steps.
     */
    public static int _3964; 
    public final static Level _3964_LEVEL = Level.WARNING;
    public final static String _3964_MSG = "An error occurred while processing the asynchronous request."; 

    public static int _3965; 
    public final static Level _3965_LEVEL = Level.WARNING;
    public final static String _3965_MSG = "An error occurred while finishing the asynchronous request."; 

    /**
     * _3966 and _3967 are FINE. _3967 adds the connection as {1}.
     */
    public static int _3966; 
    public final static Level _3966_LEVEL = Level.FINE;
    public final static String _3966_MSG = "[{0}] Requesting a WebtoB connection."; 

    public static int _3967; 
    public final static Level _3967_LEVEL = Level.FINE;
    public final static String _3967_MSG = "[{0}] The WebtoB connection {1} is available."; 

    /**
     * _3970 and _3971 are a FINE suspend/resume pair with the bracketed {0}.
     */
    public static int _3970; 
    public final static Level _3970_LEVEL = Level.FINE;
    public final static String _3970_MSG = "[{0}] A suspend request was sent to WebtoB."; 

    public static int _3971; 
    public final static Level _3971_LEVEL = Level.FINE;
    public final static String _3971_MSG = "[{0}] A resume request was sent to WebtoB."; 

    /**
     * FINE. {1} follows a colon after the pool.
     */
    public static int _3972; 
    public final static Level _3972_LEVEL = Level.FINE;
    public final static String _3972_MSG = "The thread states of the thread pool {0}: {1}"; 

    public static int _3973; 
    public final static Level _3973_LEVEL = Level.WARNING;
    public final static String _3973_MSG = "Undeploying the embedded EJB module failed."; 

    /**
     * Only the user name is a placeholder ({0}); the password does not appear in the text.
     */
    public static int _3974; 
    public final static Level _3974_LEVEL = Level.SEVERE;
    public final static String _3974_MSG = "The user name and the password must not be null. user = {0}"; 

    /**
     * _3975 takes the directory. _3976 puts the list of files after a \n.
     */
    public static int _3975; 
    public final static Level _3975_LEVEL = Level.WARNING;
    public final static String _3975_MSG = "Deleting the resource directory {0} failed."; 

    public static int _3976; 
    public final static Level _3976_LEVEL = Level.FINE;
    public final static String _3976_MSG = "The following files have been deleted:\n{0}"; 

    /**
     * _3978 to _3982 follow a listener shutdown. Only _3982, the timeout, is INFO; the rest are
     * FINE.
     */
    public static int _3978; 
    public final static Level _3978_LEVEL = Level.FINE;
    public final static String _3978_MSG = "The thread pool {0} has been shut down."; 

    public static int _3979; 
    public final static Level _3979_LEVEL = Level.FINE;
    public final static String _3979_MSG = "Waiting for the requests of the listener {0} to complete ({1})."; 

    public static int _3980; 
    public final static Level _3980_LEVEL = Level.FINE;
    public final static String _3980_MSG = "Blocking new requests on the listener {0}."; 

    public static int _3981; 
    public final static Level _3981_LEVEL = Level.FINE;
    public final static String _3981_MSG = "The requests have completed. remaining time = {0} ms"; 

    public static int _3982; 
    public final static Level _3982_LEVEL = Level.INFO;
    public final static String _3982_MSG = "Waiting for the requests of the listener {0} has timed out ({1})."; 

    /**
     * SEVERE. {0} is the address that was refused.
     */
    public static int _3983; 
    public final static Level _3983_LEVEL = Level.SEVERE;
    public final static String _3983_MSG = "The address {0} is not allowed."; 

    /**
     * From here the fields carry a descriptive prefix before the number, so code refers to names
     * like SpecificScopeConflictWithDomainWide_4100 rather than _4100. Each entry still has the
     * same three fields.
     */
    public static int SpecificScopeConflictWithDomainWide_4100; 
    public final static Level SpecificScopeConflictWithDomainWide_4100_LEVEL = Level.SEVERE;
    public final static String SpecificScopeConflictWithDomainWide_4100_MSG = "The session cluster {0} cannot be used because the domain-wide session cluster is configured."; 

    /**
     * SEVERE, taking the cluster as {0}.
     */
    public static int SpecificScopeConflictWithShared_4101; 
    public final static Level SpecificScopeConflictWithShared_4101_LEVEL = Level.SEVERE;
    public final static String SpecificScopeConflictWithShared_4101_MSG = "The session cluster {0} cannot be used by a context that shares sessions."; 

    public static int CanNotFindSpecificScope_4200; 
    public final static Level CanNotFindSpecificScope_4200_LEVEL = Level.SEVERE;
    public final static String CanNotFindSpecificScope_4200_MSG = "The session cluster {0} was not found."; 

    /**
     * INFO with fixed text.
     */
    public static int SessionShareForciblyActivated_4300; 
    public final static Level SessionShareForciblyActivated_4300_LEVEL = Level.INFO;
    public final static String SessionShareForciblyActivated_4300_MSG = "Session sharing has been activated because the domain-wide session cluster is configured."; 

    /**
     * SEVERE, taking the context as {0}.
     */
    public static int SessionManagerCreationFailed_4301; 
    public final static Level SessionManagerCreationFailed_4301_LEVEL = Level.SEVERE;
    public final static String SessionManagerCreationFailed_4301_MSG = "Creating the session manager of the context {0} failed."; 

    static {
        // Runs after every field above it has been assigned, so ErrorMsgManager.init sees all
        // Level and message values set.
        ErrorMsgManager.init(JeusMessage_WebContainer2.class);
    }
}
