package jeus.servlet.property;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusBootstrapPropertyValues;
import jeus.xml.binding.jeusDD.PropertiesType;
import jeus.xml.binding.jeusDD.PropertyType;

/**
 * Holds one PropertyEntry per web container setting, reachable both through a public field and
 * through properties under its *_NAME key. Both must refer to the same entry object for user
 * values applied in init to be seen through the fields.
 */
public abstract class WebProperties {

    /** The logger. */
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.property");

    /** The name key map. */
    public static final HashMap<String, Object> nameKeyMap = new HashMap<String, Object>();

    /** The properties. */
    public final HashMap<String, PropertyEntry> properties = new HashMap<String, PropertyEntry>();

    /** The current scope. */
    protected PropertyScope currentScope;

    /**
     * Looks up each listed system property once through JeusBootstrapPropertyValues and discards
     * the result. Any use it has lies in the lookup itself. It needs only the name constants, so
     * it can run before any instance exists. A property is covered only if its name is added to
     * this list.
     */
    public static void initSystemProperty() {
        JeusBootstrapPropertyValues.getSystemProperty(COLLECT_STATISTICS_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(RETURN_EMPTY_COOKIE_ARRAY_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(RETURN_DECOED_REQUEST_URI_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(URL_ENCODE_JSP_PARAM_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(SERVLET23_CLASSLOADER_MODEL_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(ENFORCE_JSP_RECOMPILE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(RESPONSE_HEADER_INCLUDE_SERVER_INFO_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(USE_HTTP_REQUEST_VERSION_FOR_RESPONSE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(ALLOW_LOADING_SERVLET_API_CLASS_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JASPER_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(EVALUATE_BODY_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(FORWARD_FILENOTFOUND_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_NO_PACKAGE_PREFIX_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(ENSURE_CONTENT_ORDER_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(ENSURE_CONTENT_LENGTH_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(RELATIVE_PATH_IN_URL_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(URL_ALLOW_DOTDOT_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(J2EE_COMPATIBLE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(ENFORCE_RELOADING_NATIVE_LIBRARIES_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_ENABLE_RELOAD_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(COOKIE_VERSION0_STYLE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_INCLUDE_FLUSH_ENABLE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(REQUEST_GET_REMOTE_HOST_ENABLE_DNS_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(WELCOMEFILE_SENDREDIRECT_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(PERSISTENT_CONTEXT_ATTRIBUTE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(FORWARD_KEEP_ORIGINAL_QUERY_STRING_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(INCLUDE_KEEP_ORIGINAL_QUERY_STRING_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(MAX_JSPCOUNT_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_COMPILE_RETRYCOUNT_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(WEBTOB_SUSPEND_COMMAND_TIMEOUT_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_PRINT_NULL_AS_EMPTY_STRING_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_JSPWRITER_DEFAULT_NULL_STRING_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(DEFAULT_CONTENT_TYPE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(RESPONSE_HEADER_ENCODING_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(IGNORE_RESOURCE_FILENAME_CASE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_IGNORE_FILENAME_CASE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_COMPILE_DELAY_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_COMPILE_DELAY_COMPATIBLE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(USE_POSTDATA_PARSING_FOR_SPEC_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(ALLOW_RESPONSE_WRITE_AFTER_FORWARD_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_IGNORE_TAGLIB_SETTER_NAME_CASE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(GETQUERY_ENCODING_ENABLED_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(VALIDATE_WEB_XML_2_5_CHANGES_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_CONCURRENT_JAVA_COMPILE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_IGNORE_FILENAME_CASE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(SCAN_SERVLET_CONTAINER_INITIALIZERS_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(FORCE_STANDARD_SESSION_MANAGER_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(V6_COMPATIABLE_FORCED_RESPONSE_ENCODING_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JEUS_APPLICATION_LOGIN_KEY_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JEUS_APPLICATION_LOGIN_FORCIBLY_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(CALL_ACTIVATION_LISTENER_IF_SERIALIZE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(IGNORE_MULTILINE_HEADER_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(USE_SELECTOR_THREAD_STRATEGY_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(SORT_JAR_FILES_IN_WEBINF_LIB_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(PREVENT_BYTE_ORDER_MARK_JSP_FILE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(USE_CASE_INSENSITIVE_FILE_SYSTEM_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(ALLOW_ONLY_STANDARDIZED_METHOD_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(DISABLE_REQUEST_FINISH_CHECK_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(JSP_DEVELOPMENT_MODE_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(ALLOW_URL_ENCODE_JSESSIONID_NAME);
        JeusBootstrapPropertyValues.getSystemProperty(SHOW_DEFAULT_PORT_IN_REQUEST_URL_NAME);
    }

    // Container Level Property

    /** The Constant J2EE_COMPATIBLE. */
    public static PropertyEntryBoolean J2EE_COMPATIBLE = new PropertyEntryBoolean("jeus.webcontainer.j2ee.compatible",
            false);

    /** The property name of J2EE_COMPATIBLE. */
    public static final String J2EE_COMPATIBLE_NAME = "jeus.webcontainer.j2ee.compatible";

    static {
        // Gives the shared static entry container scope, so it is container-scoped before any
        // instance has run initDefaultValue.
        J2EE_COMPATIBLE.scope(PropertyScope.SCOPE_CONTAINER);
    }

    /** The collect statistics. */
    public PropertyEntryBoolean COLLECT_STATISTICS;

    /** The property name of COLLECT_STATISTICS. */
    public static final String COLLECT_STATISTICS_NAME = "jeus.servlet.collecStatistics";

    /** The big byte array dividing write factor. */
    public PropertyEntryInteger BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR;

    /** The property name of BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR. */
    public static final String BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR_NAME = "jeus.servlet.io.bigByteArrayDividingWriteFactor";

    /** The prevent forcibly threadlocal memoryleak. */
    public PropertyEntryBoolean PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK;

    /** The property name of PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK. */
    public static final String PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK_NAME = "jeus.servlet.prevent-forcibly-threadlocal-memoryleak";

    /** The ignore multiline header. */
    public PropertyEntryBoolean IGNORE_MULTILINE_HEADER;

    /** The property name of IGNORE_MULTILINE_HEADER. */
    public static final String IGNORE_MULTILINE_HEADER_NAME = "jeus.servlet.http.ignoreMultiLineHeader";
    
    /**
     * Container-scoped; it defaults to false in setContainerLevelProperties.
     */
    public PropertyEntryBoolean USE_CASE_INSENSITIVE_FILE_SYSTEM;

    public static final String USE_CASE_INSENSITIVE_FILE_SYSTEM_NAME = "jeus.servlet.useCaseInsensitiveFileSystem";

    /** The servlet23 classloader model. */
    public PropertyEntryBoolean SERVLET23_CLASSLOADER_MODEL;

    /** The property name of SERVLET23_CLASSLOADER_MODEL. */
    public static final String SERVLET23_CLASSLOADER_MODEL_NAME = "jeus.servlet.classloader.spec23";

    /** The response header include server info. */
    public PropertyEntryBoolean RESPONSE_HEADER_INCLUDE_SERVER_INFO;

    /** The property name of RESPONSE_HEADER_INCLUDE_SERVER_INFO. */
    public static final String RESPONSE_HEADER_INCLUDE_SERVER_INFO_NAME = "jeus.servlet.response.header.serverInfo";

    /** The use http request version for response. */
    public PropertyEntryBoolean USE_HTTP_REQUEST_VERSION_FOR_RESPONSE;

    /** The property name of USE_HTTP_REQUEST_VERSION_FOR_RESPONSE. */
    public static final String USE_HTTP_REQUEST_VERSION_FOR_RESPONSE_NAME = "jeus.servlet.response.useRequestHttpVersion";

    /** The allow loading servlet api class. */
    public PropertyEntryBoolean ALLOW_LOADING_SERVLET_API_CLASS;

    /** The property name of ALLOW_LOADING_SERVLET_API_CLASS. */
    public static final String ALLOW_LOADING_SERVLET_API_CLASS_NAME = "jeus.servlet.classloader.allowServletAPI";

    /** The forward filenotfound. */
    public PropertyEntryBoolean FORWARD_FILENOTFOUND;

    /** The property name of FORWARD_FILENOTFOUND. */
    public static final String FORWARD_FILENOTFOUND_NAME = "jeus.webcontainer.j2ee.compatible.forward";

    /** The ensure content order. */
    public PropertyEntryBoolean ENSURE_CONTENT_ORDER;

    /** The property name of ENSURE_CONTENT_ORDER. */
    public static final String ENSURE_CONTENT_ORDER_NAME = "jeus.servlet.out.ensureContentOrder";

    /** The ensure content length. */
    public PropertyEntryBoolean ENSURE_CONTENT_LENGTH;

    /** The property name of ENSURE_CONTENT_LENGTH. */
    public static final String ENSURE_CONTENT_LENGTH_NAME = "jeus.servlet.ensure.contentlength";

    // Web Application Level Property

    /** The cookie version0 style. */
    public PropertyEntryBoolean COOKIE_VERSION0_STYLE;

    /** The property name of COOKIE_VERSION0_STYLE. */
    public static final String COOKIE_VERSION0_STYLE_NAME = "jeus.servlet.response.cookie.version0Style";

    /** The request get remote host enable dns. */
    public PropertyEntryBoolean REQUEST_GET_REMOTE_HOST_ENABLE_DNS;

    /** The property name of REQUEST_GET_REMOTE_HOST_ENABLE_DNS. */
    public static final String REQUEST_GET_REMOTE_HOST_ENABLE_DNS_NAME = "jeus.servlet.request.enableDns";

    /** The welcomefile send redirect. */
    public PropertyEntryBoolean WELCOMEFILE_SENDREDIRECT;

    /** The property name of WELCOMEFILE_SENDREDIRECT. */
    public static final String WELCOMEFILE_SENDREDIRECT_NAME = "jeus.servlet.welcomefile.sendRedirect";

    /** The persistent context attribute. */
    public PropertyEntryBoolean PERSISTENT_CONTEXT_ATTRIBUTE;

    /** The property name of PERSISTENT_CONTEXT_ATTRIBUTE. */
    public static final String PERSISTENT_CONTEXT_ATTRIBUTE_NAME = "jeus.servlet.context.attribute.serialize";

    /** The relative path in url. */
    public PropertyEntryString RELATIVE_PATH_IN_URL;

    /** The property name of RELATIVE_PATH_IN_URL. */
    public static final String RELATIVE_PATH_IN_URL_NAME = "jeus.servlet.request.url.relativePathInURL";

    /** The url allow dotdot. */
    @Deprecated
    public PropertyEntryBoolean URL_ALLOW_DOTDOT;

    /** The property name of URL_ALLOW_DOTDOT. */
    public static final String URL_ALLOW_DOTDOT_NAME = "jeus.servlet.request.url.allowDotDot";
    
    /** The allow non standard percent character. */
    public PropertyEntryBoolean URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE;
    
    /** The property name of URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE. */
    public static final String URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE_NAME = "jeus.servlet.request.url.allowNonStandardPercentCharacterUsage";

    /** The Constant FORWARD_KEEP_ORIGINAL_QUERY_STRING. */
    public PropertyEntryBoolean FORWARD_KEEP_ORIGINAL_QUERY_STRING;

    /** The Constant FORWARD_KEEP_ORIGINAL_QUERY_STRING. */
    public static final String FORWARD_KEEP_ORIGINAL_QUERY_STRING_NAME = "jeus.servlet.keep-original-query-string-on-forward";

    /** The Constant INCLUDE_KEEP_ORIGINAL_QUERY_STRING. */
    public PropertyEntryBoolean INCLUDE_KEEP_ORIGINAL_QUERY_STRING;

    /** The Constant INCLUDE_KEEP_ORIGINAL_QUERY_STRING. */
    public static final String INCLUDE_KEEP_ORIGINAL_QUERY_STRING_NAME = "jeus.servlet.keep-original-query-string-on-include";

    /** The ignore resource filename case. */
    public PropertyEntryBoolean IGNORE_RESOURCE_FILENAME_CASE;

    /** The Constant IGNORE_RESOURCE_FILENAME_CASE. */
    public static final String IGNORE_RESOURCE_FILENAME_CASE_NAME = "jeus.servlet.resource.ignore-filename-case";

    /**
     * Timeout value for the suspend command of WebAdmin.
     */
    public PropertyEntryLong WEBTOB_SUSPEND_COMMAND_TIMEOUT;

    /** The Constant WEBTOB_SUSPEND_COMMAND_TIMEOUT. */
    public static final String WEBTOB_SUSPEND_COMMAND_TIMEOUT_NAME = "jeus.servlet.webadmin.suspendCmd.tmout";

    /** The default content type. */
    public PropertyEntryString DEFAULT_CONTENT_TYPE;

    /** The Constant DEFAULT_CONTENT_TYPE. */
    public static final String DEFAULT_CONTENT_TYPE_NAME = "jeus.servlet.response.defaultContentType";

    /** The response header encoding. */
    public PropertyEntryString RESPONSE_HEADER_ENCODING;

    /** The Constant RESPONSE_HEADER_ENCODING. */
    public static final String RESPONSE_HEADER_ENCODING_NAME = "jeus.servlet.response.header.encoding";

    /** The response header include content type charset. */
    public PropertyEntryBoolean RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET;

    /** The Constant RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET. */
    public static final String RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET_NAME = "jeus.servlet.response.header.include-content-type-charset";

    /** The use postdata parsing for spec. */
    public PropertyEntryBoolean USE_POSTDATA_PARSING_FOR_SPEC;

    /** The Constant USE_POSTDATA_PARSING_FOR_SPEC. */
    public static final String USE_POSTDATA_PARSING_FOR_SPEC_NAME = "jeus.servlet.postdataParsingForSPEC";

    /** The allow response write after forward. */
    public PropertyEntryBoolean ALLOW_RESPONSE_WRITE_AFTER_FORWARD;

    /** The Constant ALLOW_RESPONSE_WRITE_AFTER_FORWARD. */
    public static final String ALLOW_RESPONSE_WRITE_AFTER_FORWARD_NAME = "jeus.servlet.response.allow-write-after-forward";

    /** The getquery encoding enabled. */
    public PropertyEntryBoolean GETQUERY_ENCODING_ENABLED;

    /** The Constant GETQUERY_ENCODING_ENABLED. */
    public static final String GETQUERY_ENCODING_ENABLED_NAME = "jeus.servlet.query.encoding.Enabled";

    /** The validate web xml 2_5 changes. */
    public PropertyEntryBoolean VALIDATE_WEB_XML_2_5_CHANGES;

    /** The Constant VALIDATE_WEB_XML_2_5_CHANGES. */
    public static final String VALIDATE_WEB_XML_2_5_CHANGES_NAME = "jeus.servlet.validate-2_5-web-xml-changes";

    /** The scan servlet container initializers. */
    public PropertyEntryBoolean SCAN_SERVLET_CONTAINER_INITIALIZERS;

    /** The Constant SCAN_SERVLET_CONTAINER_INITIALIZERS. */
    public static final String SCAN_SERVLET_CONTAINER_INITIALIZERS_NAME = "jeus.servlet.scan-servlet-container-initializers";

    /** The return empty cookie array. */
    public PropertyEntryBoolean RETURN_EMPTY_COOKIE_ARRAY;

    /** The Constant RETURN_EMPTY_COOKIE_ARRAY. */
    public static final String RETURN_EMPTY_COOKIE_ARRAY_NAME = "jeus.servlet.request.returnEmptyCookieArray";

    /** The return decoed request uri. */
    public PropertyEntryBoolean RETURN_DECOED_REQUEST_URI;

    /** The Constant RETURN_DECOED_REQUEST_URI. */
    public static final String RETURN_DECOED_REQUEST_URI_NAME = "jeus.servlet.request.returnDecodedRequestURI";

    /** The force per web app standard session manager. */
    public PropertyEntryBoolean FORCE_STANDARD_SESSION_MANAGER;

    /** The Constant FORCE_STANDARD_SESSION_MANAGER. */
    public static final String FORCE_STANDARD_SESSION_MANAGER_NAME = "jeus.sessionmanager.standard";

    /**
     * The apply content language header properly with set locale.
     */
    public PropertyEntryBoolean APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE;

    /** The Constant APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE. */
    public static final String APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE_NAME = "jeus.servlet.response.applyContentLanguageProperlyWithSetLocaleAPI";

    /** The v6 compatiable request set character encoding. */
    public PropertyEntryBoolean V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING;

    /** The Constant V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING. */
    public static final String V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING_NAME = "jeus.servlet.request.6CompatibleSetCharacterEncoding";

    /**
     * The v6 compatiable response forced encoding.
     */
    public PropertyEntryBoolean V6_COMPATIABLE_RESPONSE_FORCED_ENCODING;

    /** The Constant RESPONSE_FORCED_ENCODING. */
    public static final String V6_COMPATIABLE_FORCED_RESPONSE_ENCODING_NAME = "jeus.servlet.response.6CompatibleForcedEncoding";

    /**
     * The v6 compatiable response set character encoding.
     */
    public PropertyEntryBoolean V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING;

    /** The Constant RESPONSE_SET_CHARACTER_ENCODING. */
    public static final String V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING_NAME = "jeus.servlet.response.6CompatibleSetCharacterEncoding";

    /** The welcomefile contextroot request with filter. */
    public PropertyEntryBoolean WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER;

    /** The Constant WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER. */
    public static final String WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER_NAME = "jeus.servlet.filter.applyOnWelcomeFileRequest";

    /**
     * Sort jar files in web-inf lib property.
     */
    public PropertyEntryString SORT_JAR_FILES_IN_WEBINF_LIB;

    /** The Constant SORT_JAR_FILES_IN_WEBINF_LIB. */
    public static final String SORT_JAR_FILES_IN_WEBINF_LIB_NAME = "jeus.servlet.sortWebinfLibraries";

    /** The use selector thread strategy. */
    public PropertyEntryBoolean USE_SELECTOR_THREAD_STRATEGY;

    /** The Constant USE_SELECTOR_THREAD_STRATEGY. */
    public static final String USE_SELECTOR_THREAD_STRATEGY_NAME = "jeus.servlet.useSelectorThreadStrategyForNonBlockingIO";

    /** The ignore web component failure when deploying. */
    public PropertyEntryBoolean IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING;

    /** The Constant IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING. */
    public static final String IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING_NAME = "jeus.servlet.ignoreWebComponentFailureWhenDeploying";

    /** The use metadata complete deployment. */
    public PropertyEntryBoolean USE_METADATA_COMPLETE_DEPLOY;

    /** The Constant USE_METADATA_COMPLETE_DEPLOY. */
    public static final String USE_METADATA_COMPLETE_DEPLOY_NAME = "jeus.servlet.useMetadataCompleteDeploy";
    
    /** The Constant ALLOW_URL_ENCODE_JSESSIONID. */
    public PropertyEntryBoolean ALLOW_URL_ENCODE_JSESSIONID;

    /** The Constant ALLOW_URL_ENCODE_JSESSIONID. */
    public static final String ALLOW_URL_ENCODE_JSESSIONID_NAME = "jeus.servlet.allowUrlEncodeJsessionid";

    /** The jeus application login key. */
    public PropertyEntryString JEUS_APPLICATION_LOGIN_KEY;

    /** The Constant JEUS_APPLICATION_LOGIN_KEY. */
    public static final String JEUS_APPLICATION_LOGIN_KEY_NAME = "jeus.application.login.key";

    /** The call activation listener if serialize. */
    public PropertyEntryBoolean CALL_ACTIVATION_LISTENER_IF_SERIALIZE;

    /** The Constant CALL_ACTIVATION_LISTENER_IF_SERIALIZE_NAME. */
    public static final String CALL_ACTIVATION_LISTENER_IF_SERIALIZE_NAME = "jeus.servlet.session.callActivationListenerIfSerialize";

    /** The jeus application login forcibly. */
    public PropertyEntryBoolean JEUS_APPLICATION_LOGIN_FORCIBLY;

    /** The Constant JEUS_APPLICATION_LOGIN_FORCIBLY. */
    public static final String JEUS_APPLICATION_LOGIN_FORCIBLY_NAME = "jeus.application.login.forcibly";

    /** The jeus session invalidate by set timeout 0. */
    public PropertyEntryBoolean JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO;

    /** The Constant JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO. */
    public static final String JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO_NAME = "jeus.servlet.session.invalidateBySetMaxInactiveIntervalZero";

    /** The disable request finish check. */
    public PropertyEntryBoolean DISABLE_REQUEST_FINISH_CHECK;

    /** The Constant DISABLE_REQUEST_FINISH_CHECK. */
    public static final String DISABLE_REQUEST_FINISH_CHECK_NAME = "jeus.servlet.engine.disableRequestFinishCheck";

    // JSP Engine Property

    /** The jasper. */
    @Deprecated
    public PropertyEntryBoolean JASPER;

    /** The Constant JASPER. */
    @Deprecated
    public static final String JASPER_NAME = "jeus.servlet.jsp.modern";

    /**
     * If true, helps reloading native libraries by calling system GC.
     */
    public PropertyEntryBoolean ENFORCE_RELOADING_NATIVE_LIBRARIES;

    /** The Constant ENFORCE_RELOADING_NATIVE_LIBRARIES. */
    public static final String ENFORCE_RELOADING_NATIVE_LIBRARIES_NAME = "jeus.servlet.jsp.helpReloadNativeLibrariesByCallingSystemGC";

    /** The jsp enable reload. */
    public PropertyEntryBoolean JSP_ENABLE_RELOAD;

    /** The Constant JSP_ENABLE_RELOAD. */
    public static final String JSP_ENABLE_RELOAD_NAME = "jeus.servlet.jsp.reload";

    /** The jsp enable precompile. */
    public PropertyEntryBoolean JSP_ENABLE_PRECOMPILE;

    /** The Constant JSP_ENABLE_PRECOMPILE. */
    public static final String JSP_ENABLE_PRECOMPILE_NAME = "jeus.servlet.jsp.precompile";

    /** The jsp include flush enable. */
    public PropertyEntryBoolean JSP_INCLUDE_FLUSH_ENABLE;

    /** The Constant JSP_INCLUDE_FLUSH_ENABLE. */
    public static final String JSP_INCLUDE_FLUSH_ENABLE_NAME = "jeus.servlet.jsp.include.enableFlush";

    /** The default page directive. */
    public PropertyEntryBoolean DEFAULT_PAGE_DIRECTIVE;

    /** The Constant DEFAULT_PAGE_DIRECTIVE. */
    public static final String DEFAULT_PAGE_DIRECTIVE_NAME = "jeus.servlet.jsp.default-page-directive";

    /** The evaluate body. */
    public PropertyEntryBoolean EVALUATE_BODY;

    /** The Constant EVALUATE_BODY. */
    public static final String EVALUATE_BODY_NAME = "jeus.servlet.jsp.willing-to-evaluate-body";

    /** The jsp no package prefix. */
    public PropertyEntryBoolean JSP_NO_PACKAGE_PREFIX;

    /** The Constant JSP_NO_PACKAGE_PREFIX. */
    public static final String JSP_NO_PACKAGE_PREFIX_NAME = "jeus.servlet.jsp.noPackagePrefix";

    /** The url encode jsp param. */
    public PropertyEntryBoolean URL_ENCODE_JSP_PARAM;

    /** The Constant URL_ENCODE_JSP_PARAM. */
    public static final String URL_ENCODE_JSP_PARAM_NAME = "jeus.servlet.jsp.jspParam.urlEncode";

    /** The enforce jsp recompile. */
    public PropertyEntryBoolean ENFORCE_JSP_RECOMPILE;

    /** The Constant ENFORCE_JSP_RECOMPILE. */
    public static final String ENFORCE_JSP_RECOMPILE_NAME = "jeus.servlet.jsp.enforceJspRecompile";

    /** The jsp compile delay. */
    public PropertyEntryLong JSP_COMPILE_DELAY;

    /** The Constant JSP_COMPILE_DELAY. */
    public static final String JSP_COMPILE_DELAY_NAME = "jeus.servlet.jsp.compile.delay";

    /** Compatible jsp compile delay property name. */
    @Deprecated
    public PropertyEntryLong JSP_COMPILE_DELAY_COMPATIBLE;

    /** The Constant JSP_COMPILE_DELAY_COMPATIBLE. */
    @Deprecated
    public static final String JSP_COMPILE_DELAY_COMPATIBLE_NAME = "jeus.jsp.compile.delay";

    /**
     * Specify the maximum number of JSP source file that can be managed by JEUS
     * application.
     */
    public PropertyEntryInteger MAX_JSPCOUNT;

    /** The Constant MAX_JSPCOUNT. */
    public static final String MAX_JSPCOUNT_NAME = "jeus.servlet.loader.jspcount";

    /** The jsp compile retrycount. */
    public PropertyEntryInteger JSP_COMPILE_RETRYCOUNT;

    /** The Constant JSP_COMPILE_RETRYCOUNT. */
    public static final String JSP_COMPILE_RETRYCOUNT_NAME = "jeus.servlet.jsp.compile.retrycount";

    /** The jsp print null as empty string. */
    public PropertyEntryBoolean JSP_PRINT_NULL_AS_EMPTY_STRING;

    /** The Constant JSP_PRINT_NULL_AS_EMPTY_STRING. */
    public static final String JSP_PRINT_NULL_AS_EMPTY_STRING_NAME = "jeus.servlet.jsp.print.null.as.emptystring";

    /** The jsp jspwriter default null string. */
    public PropertyEntryString JSP_JSPWRITER_DEFAULT_NULL_STRING;

    /** The Constant JSP_JSPWRITER_DEFAULT_NULL_STRING. */
    public static final String JSP_JSPWRITER_DEFAULT_NULL_STRING_NAME = "jeus.servlet.jsp.jspwriter.null";

    /**
     * The ignore taglib setter name case.
     */
    public PropertyEntryBoolean JSP_IGNORE_TAGLIB_SETTER_NAME_CASE;

    /** The Constant JSP_IGNORE_TAGLIB_SETTER_NAME_CASE. */
    public static final String JSP_IGNORE_TAGLIB_SETTER_NAME_CASE_NAME = "jeus.servlet.jsp.ignore-taglib-setter-name-case";

    /**
     * Ignore the JSP file name case when locating the source for translation.
     */
    public PropertyEntryBoolean JSP_IGNORE_FILENAME_CASE;

    /** The Constant JSP_IGNORE_FILENAME_CASE. */
    public static final String JSP_IGNORE_FILENAME_CASE_NAME = "jeus.servlet.jsp.ignore-filename-case";

    /** The assure utf 8 file encoding detection. */
    public PropertyEntryBoolean JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION;

    /** The Constant JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION_NAME. */
    public static final String JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION_NAME = "jeus.servlet.jsp.assure-utf8-file-encoding-detection";

    /** Use parent page encoding for included jsp file. */
    public PropertyEntryBoolean JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD;

    /** The Constant JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD. */
    public static final String JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD_NAME = "jeus.servlet.jsp.enforce-parent-page-encoding-to-child";

    /** The concurrent java compile. */
    public PropertyEntryBoolean JSP_CONCURRENT_JAVA_COMPILE;

    /** The Constant JSP_CONCURRENT_JAVA_COMPILE. */
    public static final String JSP_CONCURRENT_JAVA_COMPILE_NAME = "jeus.servlet.jsp.compile-java-source-concurrently";

    /** The jsp disable self closing. */
    public PropertyEntryBoolean JSP_DISABLE_SELF_CLOSING;

    /** The Constant JSP_DISABLE_SELF_CLOSING_NAME. */
    public static final String JSP_DISABLE_SELF_CLOSING_NAME = "jeus.servlet.jsp.ignore-self-closing";

    /**
     * Prevent byte order mark jsp file.
     */
    public PropertyEntryBoolean PREVENT_BYTE_ORDER_MARK_JSP_FILE;

    /** The Constant PREVENT_BYTE_ORDER_MARK_JSP_FILE_NAME. */
    public static final String PREVENT_BYTE_ORDER_MARK_JSP_FILE_NAME = "jeus.servlet.jsp.preventByteOrderMarkJspFileByForcedResponseEncoding";

    /** The allow only standardized method. */
    public PropertyEntryBoolean ALLOW_ONLY_STANDARDIZED_METHOD;

    /** The Constant ALLOW_ONLY_STANDARDIZED_METHOD_NAME. */
    public static final String ALLOW_ONLY_STANDARDIZED_METHOD_NAME = "jeus.servlet.jsp.allowOnlyStandardizedMethod";

    /** The jsp development mode. */
    public PropertyEntryBoolean JSP_DEVELOPMENT_MODE;

    /** The Constant JSP_DEVELOPMENT_MODE. */
    public static final String JSP_DEVELOPMENT_MODE_NAME = "jeus.servlet.jsp.development-mode";

    /**
     * Registered at web application level with a default of false.
     */
    public PropertyEntryBoolean SHOW_DEFAULT_PORT_IN_REQUEST_URL;

    public static final String SHOW_DEFAULT_PORT_IN_REQUEST_URL_NAME = "jeus.servlet.request.showDefaultPortInRequestURL";

    // Constructor

    /**
     * Instantiates a new web properties.
     */
    protected WebProperties() {
    }

    /**
     * Instantiates a new web properties.
     *
     * @param properties the properties
     */
    public WebProperties(HashMap<String, PropertyEntry> properties) {
        // With a null map, properties stays empty and every entry field stays null.
        if (properties == null) {
            return;
        }

        // A null value in the given map throws NullPointerException on cloneEntry(). The map holds
        // cloneEntry() results, so independence from the caller's map depends on cloneEntry
        // returning a separate object. Entry fields are not set here; init assigns them through
        // nameKeyMap.
        for (Map.Entry<String, PropertyEntry> entry : properties.entrySet()) {
            this.properties.put(entry.getKey(), entry.getValue().cloneEntry());
        }
    }

    /**
     * Inits the default value.
     */
    protected void initDefaultValue() {
        // The four methods register disjoint keys, so their order does not change the map's
        // content. Container-scoped entries get their scope in the first method only; the others
        // keep the scope an entry has when created.
        setContainerLevelProperties();
        setWebAppLevelProperties();
        setJspEngineProperties();
        setCompatibilityProperties();
    }

    /**
     * Sets the container level properties.
     */
    private void setContainerLevelProperties() {
        // Scope is set by which method creates an entry, not by where its field is declared.
        // scope() is called on the same object just put in the map, so the map entry carries it.
        COLLECT_STATISTICS = makePropertyEntryBoolean(COLLECT_STATISTICS_NAME, true);
        COLLECT_STATISTICS.scope(PropertyScope.SCOPE_CONTAINER);

        // The default is 128 * 1024 = 131072.
        BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR = makePropertyEntryInteger(BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR_NAME,
                128 * 1024);// 128K
        BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR.scope(PropertyScope.SCOPE_CONTAINER);

        PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK = makePropertyEntryBoolean(
                PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK_NAME, false);
        PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK.scope(PropertyScope.SCOPE_CONTAINER);

        // The default is 2 * 60 * 1000 = 120000, computed as a long.
        WEBTOB_SUSPEND_COMMAND_TIMEOUT = makePropertyEntryLong(WEBTOB_SUSPEND_COMMAND_TIMEOUT_NAME, 2 * 60 * 1000L);
        WEBTOB_SUSPEND_COMMAND_TIMEOUT.scope(PropertyScope.SCOPE_CONTAINER);

        // This replaces the static entry that every instance shares, so the value in force comes
        // from the last instance to initialize. The entry built in the static initializer is not
        // put into any properties map.
        J2EE_COMPATIBLE = makePropertyEntryBoolean(J2EE_COMPATIBLE_NAME, false);
        J2EE_COMPATIBLE.scope(PropertyScope.SCOPE_CONTAINER);

        // Declared among the web application level properties but made container-scoped here.
        REQUEST_GET_REMOTE_HOST_ENABLE_DNS = makePropertyEntryBoolean(REQUEST_GET_REMOTE_HOST_ENABLE_DNS_NAME, true);
        REQUEST_GET_REMOTE_HOST_ENABLE_DNS.scope(PropertyScope.SCOPE_CONTAINER);

        RELATIVE_PATH_IN_URL = makePropertyEntryString(RELATIVE_PATH_IN_URL_NAME, "replace");
        RELATIVE_PATH_IN_URL.scope(PropertyScope.SCOPE_CONTAINER);

        VALIDATE_WEB_XML_2_5_CHANGES = makePropertyEntryBoolean(VALIDATE_WEB_XML_2_5_CHANGES_NAME, true);
        VALIDATE_WEB_XML_2_5_CHANGES.scope(PropertyScope.SCOPE_CONTAINER);

        IGNORE_MULTILINE_HEADER = makePropertyEntryBoolean(IGNORE_MULTILINE_HEADER_NAME, false);
        IGNORE_MULTILINE_HEADER.scope(PropertyScope.SCOPE_CONTAINER);

        // case insensitive file system.
        USE_CASE_INSENSITIVE_FILE_SYSTEM = makePropertyEntryBoolean(USE_CASE_INSENSITIVE_FILE_SYSTEM_NAME, false);
        USE_CASE_INSENSITIVE_FILE_SYSTEM.scope(PropertyScope.SCOPE_CONTAINER);

        // The default is 0; init also turns negative values into 0.
        MAX_JSPCOUNT = makePropertyEntryInteger(MAX_JSPCOUNT_NAME, 0);
        MAX_JSPCOUNT.scope(PropertyScope.SCOPE_CONTAINER);

        // Declared among the JSP engine properties but made container-scoped here.
        JSP_NO_PACKAGE_PREFIX = makePropertyEntryBoolean(JSP_NO_PACKAGE_PREFIX_NAME, false);
        JSP_NO_PACKAGE_PREFIX.scope(PropertyScope.SCOPE_CONTAINER);

        ALLOW_URL_ENCODE_JSESSIONID = makePropertyEntryBoolean(ALLOW_URL_ENCODE_JSESSIONID_NAME, false);
        ALLOW_URL_ENCODE_JSESSIONID.scope(PropertyScope.SCOPE_CONTAINER);
    }

    /**
     * Sets the web app level properties.
     */
    private void setWebAppLevelProperties() {
        // No entry in this method calls scope(), so each keeps the scope it is created with.
        COOKIE_VERSION0_STYLE = makePropertyEntryBoolean(COOKIE_VERSION0_STYLE_NAME, false);

        RESPONSE_HEADER_INCLUDE_SERVER_INFO = makePropertyEntryBoolean(RESPONSE_HEADER_INCLUDE_SERVER_INFO_NAME, false);

        USE_HTTP_REQUEST_VERSION_FOR_RESPONSE = makePropertyEntryBoolean(USE_HTTP_REQUEST_VERSION_FOR_RESPONSE_NAME,
                false);

        ALLOW_LOADING_SERVLET_API_CLASS = makePropertyEntryBoolean(ALLOW_LOADING_SERVLET_API_CLASS_NAME, false);

        FORWARD_FILENOTFOUND = makePropertyEntryBoolean(FORWARD_FILENOTFOUND_NAME, true);

        ENSURE_CONTENT_ORDER = makePropertyEntryBoolean(ENSURE_CONTENT_ORDER_NAME, false);

        WELCOMEFILE_SENDREDIRECT = makePropertyEntryBoolean(WELCOMEFILE_SENDREDIRECT_NAME, false);

        PERSISTENT_CONTEXT_ATTRIBUTE = makePropertyEntryBoolean(PERSISTENT_CONTEXT_ATTRIBUTE_NAME, false);

        FORWARD_KEEP_ORIGINAL_QUERY_STRING = makePropertyEntryBoolean(FORWARD_KEEP_ORIGINAL_QUERY_STRING_NAME, false);

        INCLUDE_KEEP_ORIGINAL_QUERY_STRING = makePropertyEntryBoolean(INCLUDE_KEEP_ORIGINAL_QUERY_STRING_NAME, false);

        // The default is null; init also turns "null" or "" into null.
        DEFAULT_CONTENT_TYPE = makePropertyEntryString(DEFAULT_CONTENT_TYPE_NAME, null);

        RESPONSE_HEADER_ENCODING = makePropertyEntryString(RESPONSE_HEADER_ENCODING_NAME, null);

        RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET = makePropertyEntryBoolean(
                RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET_NAME, true);

        IGNORE_RESOURCE_FILENAME_CASE = makePropertyEntryBoolean(IGNORE_RESOURCE_FILENAME_CASE_NAME, false);

        USE_POSTDATA_PARSING_FOR_SPEC = makePropertyEntryBoolean(USE_POSTDATA_PARSING_FOR_SPEC_NAME, true);

        SCAN_SERVLET_CONTAINER_INITIALIZERS = makePropertyEntryBoolean(SCAN_SERVLET_CONTAINER_INITIALIZERS_NAME, true);

        FORCE_STANDARD_SESSION_MANAGER = makePropertyEntryBoolean(FORCE_STANDARD_SESSION_MANAGER_NAME, false);
        // The only entry in this method marked open(false).
        FORCE_STANDARD_SESSION_MANAGER.open(false);

        WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER = makePropertyEntryBoolean(
                WELCOMEFILE_CONTEXTROOT_REQUEST_WITH_FILTER_NAME, true);

        USE_SELECTOR_THREAD_STRATEGY = makePropertyEntryBoolean(USE_SELECTOR_THREAD_STRATEGY_NAME, false);

        USE_METADATA_COMPLETE_DEPLOY = makePropertyEntryBoolean(USE_METADATA_COMPLETE_DEPLOY_NAME, false);

        JEUS_APPLICATION_LOGIN_KEY = makePropertyEntryString(JEUS_APPLICATION_LOGIN_KEY_NAME, "JEUS_LOGIN_KEY");

        JEUS_APPLICATION_LOGIN_FORCIBLY = makePropertyEntryBoolean(JEUS_APPLICATION_LOGIN_FORCIBLY_NAME, false);

        JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO = makePropertyEntryBoolean(JEUS_INVALIDATE_BY_SET_TIMEOUT_ZERO_NAME, false);

        CALL_ACTIVATION_LISTENER_IF_SERIALIZE = makePropertyEntryBoolean(CALL_ACTIVATION_LISTENER_IF_SERIALIZE_NAME,
                false);

        ALLOW_ONLY_STANDARDIZED_METHOD = makePropertyEntryBoolean(ALLOW_ONLY_STANDARDIZED_METHOD_NAME, false);

        SHOW_DEFAULT_PORT_IN_REQUEST_URL = makePropertyEntryBoolean(SHOW_DEFAULT_PORT_IN_REQUEST_URL_NAME, false);

    }

    /**
     * Sets the jsp properties.
     */
    private void setJspEngineProperties() {
        // Several JSP entries here are marked open(false); the reload, compile and encoding
        // entries are not.
        DEFAULT_PAGE_DIRECTIVE = makePropertyEntryBoolean(DEFAULT_PAGE_DIRECTIVE_NAME, false);
        DEFAULT_PAGE_DIRECTIVE.open(false);

        EVALUATE_BODY = makePropertyEntryBoolean(EVALUATE_BODY_NAME, false);
        EVALUATE_BODY.open(false);

        // URL Encode Java JSP Param
        URL_ENCODE_JSP_PARAM = makePropertyEntryBoolean(URL_ENCODE_JSP_PARAM_NAME, true);
        URL_ENCODE_JSP_PARAM.open(false);

        JSP_INCLUDE_FLUSH_ENABLE = makePropertyEntryBoolean(JSP_INCLUDE_FLUSH_ENABLE_NAME, false);
        JSP_INCLUDE_FLUSH_ENABLE.open(false);

        // Still registered, so a user value for this deprecated key is accepted and applied.
        JASPER = makePropertyEntryBoolean(JASPER_NAME, true);

        JSP_IGNORE_TAGLIB_SETTER_NAME_CASE = makePropertyEntryBoolean(JSP_IGNORE_TAGLIB_SETTER_NAME_CASE_NAME, false);
        JSP_IGNORE_TAGLIB_SETTER_NAME_CASE.open(false);

        ENFORCE_RELOADING_NATIVE_LIBRARIES = makePropertyEntryBoolean(ENFORCE_RELOADING_NATIVE_LIBRARIES_NAME, false);

        JSP_ENABLE_RELOAD = makePropertyEntryBoolean(JSP_ENABLE_RELOAD_NAME, true);

        JSP_ENABLE_PRECOMPILE = makePropertyEntryBoolean(JSP_ENABLE_PRECOMPILE_NAME, true);

        // The default is 2; init turns negative values into 1.
        JSP_COMPILE_RETRYCOUNT = makePropertyEntryInteger(JSP_COMPILE_RETRYCOUNT_NAME, 2);

        JSP_COMPILE_DELAY = makePropertyEntryLong(JSP_COMPILE_DELAY_NAME, 0L);

        // A separate entry under its own key, so setting one compile delay key does not change the
        // other here.
        JSP_COMPILE_DELAY_COMPATIBLE = makePropertyEntryLong(JSP_COMPILE_DELAY_COMPATIBLE_NAME, 0L);

        ENFORCE_JSP_RECOMPILE = makePropertyEntryBoolean(ENFORCE_JSP_RECOMPILE_NAME, false);
        ENFORCE_JSP_RECOMPILE.open(false);

        // JSPWriter using default null string transform method.
        JSP_PRINT_NULL_AS_EMPTY_STRING = makePropertyEntryBoolean(JSP_PRINT_NULL_AS_EMPTY_STRING_NAME, false);

        // The default is the four-character string "null", not a null reference. init changes it
        // to "" when JSP_PRINT_NULL_AS_EMPTY_STRING is true.
        JSP_JSPWRITER_DEFAULT_NULL_STRING = makePropertyEntryString(JSP_JSPWRITER_DEFAULT_NULL_STRING_NAME, "null");

        JSP_IGNORE_FILENAME_CASE = makePropertyEntryBoolean(JSP_IGNORE_FILENAME_CASE_NAME, false);

        JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION = makePropertyEntryBoolean(
                JSP_ASSURE_UTF_8_FILE_ENCODING_DETECTION_NAME, false);

        JSP_CONCURRENT_JAVA_COMPILE = makePropertyEntryBoolean(JSP_CONCURRENT_JAVA_COMPILE_NAME, false);

        JSP_DISABLE_SELF_CLOSING = makePropertyEntryBoolean(JSP_DISABLE_SELF_CLOSING_NAME, false);

        PREVENT_BYTE_ORDER_MARK_JSP_FILE = makePropertyEntryBoolean(PREVENT_BYTE_ORDER_MARK_JSP_FILE_NAME, false);

        JSP_DEVELOPMENT_MODE = makePropertyEntryBoolean(JSP_DEVELOPMENT_MODE_NAME, false);
    }

    /**
     * set some properties for compatibility
     */
    private void setCompatibilityProperties() {
        RETURN_EMPTY_COOKIE_ARRAY = makePropertyEntryBoolean(RETURN_EMPTY_COOKIE_ARRAY_NAME, false);

        RETURN_DECOED_REQUEST_URI = makePropertyEntryBoolean(RETURN_DECOED_REQUEST_URI_NAME, false);

        ALLOW_RESPONSE_WRITE_AFTER_FORWARD = makePropertyEntryBoolean(ALLOW_RESPONSE_WRITE_AFTER_FORWARD_NAME, false);
        ALLOW_RESPONSE_WRITE_AFTER_FORWARD.open(false);

        GETQUERY_ENCODING_ENABLED = makePropertyEntryBoolean(GETQUERY_ENCODING_ENABLED_NAME, false);
        GETQUERY_ENCODING_ENABLED.open(false);

        SERVLET23_CLASSLOADER_MODEL = makePropertyEntryBoolean(SERVLET23_CLASSLOADER_MODEL_NAME, false);
        SERVLET23_CLASSLOADER_MODEL.open(false);

        ENSURE_CONTENT_LENGTH = makePropertyEntryBoolean(ENSURE_CONTENT_LENGTH_NAME, false);
        ENSURE_CONTENT_LENGTH.open(false);

        // Still registered, so a user value for this deprecated key is accepted and applied.
        URL_ALLOW_DOTDOT = makePropertyEntryBoolean(URL_ALLOW_DOTDOT_NAME, false);
        URL_ALLOW_DOTDOT.open(false);
        
        URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE = makePropertyEntryBoolean(URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE_NAME, false);
        URL_ALLOW_NONSTANDARD_PERCENT_CHARACTER_USAGE.open(false);

        JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD = makePropertyEntryBoolean(
                JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD_NAME, false);
        JSP_ENFORCE_PARENT_PAGE_ENCODING_TO_CHILD.open(false);

        V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING = makePropertyEntryBoolean(
                V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING_NAME, false);

        V6_COMPATIABLE_RESPONSE_FORCED_ENCODING = makePropertyEntryBoolean(
                V6_COMPATIABLE_FORCED_RESPONSE_ENCODING_NAME, false);

        V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING = makePropertyEntryBoolean(
                V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING_NAME, false);

        APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE = makePropertyEntryBoolean(
                APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE_NAME, true);

        // The default is null, so callers must handle an unset value.
        SORT_JAR_FILES_IN_WEBINF_LIB = makePropertyEntryString(SORT_JAR_FILES_IN_WEBINF_LIB_NAME, null);

        IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING = makePropertyEntryBoolean(
                IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING_NAME, false);

        DISABLE_REQUEST_FINISH_CHECK = makePropertyEntryBoolean(DISABLE_REQUEST_FINISH_CHECK_NAME, false);
    }

    /**
     * Make the property entry boolean.
     *
     * @param key   the key
     * @param value the value
     * @return the property entry boolean
     */
    private PropertyEntryBoolean makePropertyEntryBoolean(String key, boolean value) {
        PropertyEntryBoolean propertyEntry = new PropertyEntryBoolean(key, value);
        // The returned object is the same one stored in the map, so the field and properties share
        // a single entry. That sharing is what lets init's convertAndSet on the map entry show
        // through the field. A second put under the same key would leave an earlier field pointing
        // at an entry the map no longer holds.
        properties.put(key, propertyEntry);
        return propertyEntry;
    }

    /**
     * Make the property entry integer.
     *
     * @param key   the key
     * @param value the value
     * @return the property entry integer
     */
    private PropertyEntryInteger makePropertyEntryInteger(String key, Integer value) {
        // The field and the map share this object, as with the boolean entries.
        PropertyEntryInteger propertyEntry = new PropertyEntryInteger(key, value);
        properties.put(key, propertyEntry);
        return propertyEntry;
    }

    /**
     * Make the property entry string.
     *
     * @param key   the key
     * @param value the value
     * @return the property entry string
     */
    private PropertyEntryString makePropertyEntryString(String key, String value) {
        // A null value is allowed and is stored as the entry's value.
        PropertyEntryString propertyEntry = new PropertyEntryString(key, value);
        properties.put(key, propertyEntry);
        return propertyEntry;
    }

    /**
     * Make the property entry long.
     *
     * @param key   the key
     * @param value the value
     * @return the property entry long
     */
    private PropertyEntryLong makePropertyEntryLong(String key, Long value) {
        // The field and the map share this object, as with the boolean entries.
        PropertyEntryLong propertyEntry = new PropertyEntryLong(key, value);
        properties.put(key, propertyEntry);
        return propertyEntry;
    }

    /**
     * To String.
     *
     * @return the string
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // HashMap iteration order is unspecified, so entry order in the output may vary between
        // runs.
        Iterator iter = properties.values().iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (iter.hasNext()) {
                builder.append('\n');
            }
        }
        // The header is Object.toString(), followed by one entry per line with no trailing
        // newline. Two entries give "Cls@1a2b\nA\nB"; an empty map gives "Cls@1a2b\n".
        return super.toString() + '\n' + builder.toString();
    }

    /**
     * Inits the.
     *
     * @param userProperties the user properties
     */
    public void init(PropertiesType userProperties) {
        // getClass() is the runtime subclass, so getFields() also picks up public entry fields
        // declared there, as well as inherited and static public fields.
        Class clazz = getClass();
        Field[] fields = clazz.getFields();
        for (int i = 0; i < fields.length; i++) {
            // Only fields typed PropertyEntry or a subtype are touched; the properties and
            // nameKeyMap maps and the *_NAME strings are skipped.
            if (PropertyEntry.class.isAssignableFrom(fields[i].getType())) {
                try {
                    // Each public entry field is replaced by the map entry whose key nameKeyMap
                    // gives for the field's name. If the name is missing, or its key is not in
                    // properties, the field becomes null and the checks at the end of this method
                    // throw NullPointerException. For the static J2EE_COMPATIBLE, Field.set
                    // ignores this, so every instance's init replaces the one shared value.
                    fields[i].set(this, properties.get(nameKeyMap.get(fields[i].getName())));
                } catch (IllegalArgumentException e) {
                    // A failed set is printed and the loop goes on with that field unchanged.
                    // IllegalArgumentException is what Field.set throws when the map holds an
                    // entry type the field cannot hold, such as an Integer entry for a Boolean
                    // field.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // With null userProperties, only the defaults and the normalizing steps below apply.
        if (userProperties != null) {
            Iterator iter = userProperties.getProperty().iterator();
            while (iter.hasNext()) {
                // The cast requires every element of getProperty() to be a PropertyType; any other
                // element throws ClassCastException.
                PropertyType property = (PropertyType) iter.next();
                String key = property.getKey();
                String value = property.getValue();

                // Keys are matched exactly and case-sensitively against the *_NAME strings. An
                // unknown or misspelled key is skipped and shows up only when FINER logging is
                // enabled.
                PropertyEntry entry = properties.get(key);
                if (entry == null) {
                    // The level check avoids building the message and its argument array when
                    // FINER is off.
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, JeusMessageBundles.getMessage(
                                JeusMessage_WebContainer0._1807, new Object[]{key, currentScope}));
                    }
                    continue;
                }

                // A known key is still skipped when its entry's scope does not allow an override
                // from currentScope. This is how container-scoped entries are protected from
                // lower-level settings.
                if (!entry.entryScope.canOverride(currentScope)) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, JeusMessageBundles.getMessage(
                                JeusMessage_WebContainer0._1807,
                                new Object[]{key, value, entry.entryScope, currentScope}));
                    }
                    continue;
                }

                entry.convertAndSet(value);
            }
        }

        // The normalizing steps run after user values are applied, so they also correct user
        // input. With print.null.as.emptystring=true and jspwriter.null set to "N/A", the null
        // string still ends up as "".
        if (JSP_PRINT_NULL_AS_EMPTY_STRING.value) {
            JSP_JSPWRITER_DEFAULT_NULL_STRING.value = "";
        }

        // Negative retry counts become 1, not 0. For example, -5 becomes 1, while 0 stays 0.
        if (JSP_COMPILE_RETRYCOUNT.value < 0) {
            JSP_COMPILE_RETRYCOUNT.value = 1;
        }

        // Negative counts become 0, which is also the default.
        if (MAX_JSPCOUNT.value < 0) {
            MAX_JSPCOUNT.value = 0;
        }

        // "null" in any letter case and the empty string both mean unset, the same as the null
        // default. The null check comes first so equalsIgnoreCase is never called on null. Other
        // strings are kept as given; " " is not trimmed.
        if (DEFAULT_CONTENT_TYPE.value != null
                && (DEFAULT_CONTENT_TYPE.value.equalsIgnoreCase("null") || DEFAULT_CONTENT_TYPE.value.isEmpty())) {
            DEFAULT_CONTENT_TYPE.value = null;
        }
    }
}
