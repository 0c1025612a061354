/*
 * Holds the settings of one web context as read from its deployment descriptor: name, path and
 * document base, reload behavior, added class path, indexing, download and alias rules, resource
 * references, encodings, async, cookie, websocket and session settings. Most members only store
 * and return a value. The add methods create their lists and maps on first use and rewrite entries
 * into one form: directories become "/dir/", extensions lose a leading dot, and alias targets end
 * in the file separator. The name, path, document base, alias and URL encoding methods check their
 * input and throw DescriptorException. URL encodings gathered by addUrlMappingRequestEncoding
 * reach getUrlMappingRequestEncodingMaps only after buildUrlMappingRequestEncodingMaps is called.
 */
package jeus.servlet.deployment.descriptor;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static jeus.servlet.logger.message.JeusMessage_WebContainer0.*;
import jeus.servlet.util.FileUtil;
import jeus.util.message.JeusMessageBundles;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.EnvType;
import jeus.xml.binding.jeusDD.JeusWebservicesClientDdType;
import jeus.xml.binding.jeusDD.JndiRefType;
import jeus.xml.binding.jeusDD.PropertiesType;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.WebCommonLogType;

public class ContextDescriptor implements Serializable {
    /**
     * Fixed stream version; changing it stops earlier serialized instances from being read back.
     */
    private static final long serialVersionUID = 7L;
    // context name & path
    private String contextName;
    private String contextPath;
    // documentBase descriptor name
    private String documentBase;
    // auto reloading
    private boolean autoReload;
    /**
     * Only setDDfileExist writes this flag, and only isDDfileExist reads it.
     */
    private boolean isDDfileExist;
    private boolean checkOnDemand;
    private boolean useJvmHotSwap;

    // reloading time out period
    private long reloadTimeOut = 30000;
    // jsp enabling
    private boolean enableJsp = true;
    // class path
    private List<String> addedClassPath = new ArrayList<String>();
    // Instance pooling
    @Deprecated
    private int maxInstancePoolSize = -1;
    // index
    private List<String> allowIndexing;
    // download (alias)
    private Map<String, List<String>> denyDownload;
    /**
     * Maps a virtual directory in "/dir/" form to an absolute real path that ends in the file
     * separator; null until the first accepted addAliasing call.
     */
    private Map<String, String> aliasing;
    // file caching
    private FileCachingDescriptor fileCaching;
    // jeus login manager
    private boolean usingJeusLoginManager;

    // resource - switch on/off
    private List<EnvType> envType; // Config _data structure.
    /**
     * This reference holder and the ones below are stored and returned exactly as their setters
     * receive them, with no checks.
     */
    private JndiRefType ejbRefType; // Config _data structure.
    private JndiRefType resRefType; // Config _data structure.
    private JndiRefType resEnvRefType; // Config _data structure.
    private JndiRefType messageDestRefType; // Config _data structure.
    private JeusWebservicesClientDdType serviceRefType; // Config _data structure.

    /**
     * Replaced as a whole by setJspConfig; null until then.
     */
    private Map<String, String> jspConfig;

    /**
     * web-inf_first field values: default false, do parent-first delegation, true do child-first delegation
     */
    private boolean webinfFirst;
    /**
     * Stored as given, but getWebinfFirstExcludedPackage reports an empty list as null.
     */
    private List<String> webinfFirstExcludedPackage;

    /**
     * JSP Fast Deploy field values: default false, true do fast deployment mode.
     */
    private boolean isFastDeploy;

    /**
     * JSP Keep Generated Java file. switch, after compiling jsp page, save jsp java file to file system to leave
     * original generated java file as it is
     */
    private boolean isKeepGenerated;

    /**
     * The request and response encoding names here and below are stored unchecked; any name test
     * is left to the code that reads them.
     */
    private String forcedRequestEncoding;
    private String clientOverrideRequestEncoding;

    private String defaultRequestEncoding;

    // Set the default output encoding which is set on each response
    private String forcedResponseEncoding;
    private String defaultResponseEncoding;

    /**
     * Provides mapping between URL path feature and request encoding feature.
     */
    private UrlMappingRequestEncodingMaps urlMappingRequestEncodingMaps;
    /**
     * Raw URL pattern to encoding map filled by addUrlMappingRequestEncoding; null until its first
     * call, and read only by buildUrlMappingRequestEncodingMaps.
     */
    private Map<String, String> urlMappingRequestEncoding;

    // jeus common logging
    private WebCommonLogType logging;

    // Set the properties
    private PropertiesType properties;
    // Attach the stacktrace on compile error (JSP only)
    private boolean isAttachStacktrace;

    // servlet context type JAXB
    private ContextType jeusWebDDType;

    /**
     * Passed to SessionDescriptor by printDescriptor to add session details to the summary.
     */
    private SessionConfigType sessionDescType;

    // timeout value for suspending status of asynchronous request processing
    private long asyncTimeoutMillis;
    // thread pool for asynchronous task
    private WebContainerManagedThreadPoolDescriptor asyncBackgroundThreadPoolDescriptor;
    /**
     * Like the background pool, it stays null unless its setter is called.
     */
    private WebContainerManagedThreadPoolDescriptor asyncDispatchThreadPoolDescriptor;

    // user defined redirect strategy impl class name
    private String redirectStrategyRefClass;

    // indicates the behavior for dealing with the encoding of cookie values.
    private boolean cookieValueApplyEncodingRule;
    // which encoding scheme will be used for encoding cookie values.
    private String cookieValueCharsetEncoding;

    /**
     * Final and created up front, so callers can add codes at once; being a set, the same code
     * added twice is kept once.
     */
    private final Set<Integer> keepAliveErrorResponseCodes = new HashSet<Integer>();
    /**
     * Stored as given by setJavaSecurityPermission and returned by getJavaSecurityPermissionSpec.
     */
    private String javaSecurityPermissionSpec;   // Java security manager

    private WebSocketDescriptor webSocketDescriptor;
    /**
     * Zero until setSendFileSizeThreshold is called.
     */
    private long sendFileSizeThreshold;

    /**
     * Null until setTargetSessionClusterName is called.
     */
    private String targetSessionClusterName;

    /**
     * Distinguishes the generated context for nodejs
     */
    private boolean isNodeJavaContext;

    /**
     * Returns the flag as the text "true" or "false"; isAutoReload returns the same flag as a
     * boolean.
     */
    public String getAutoReload() {
        return String.valueOf(autoReload);
    }

    /**
     * Returns the context name, which is null until setContextName succeeds.
     */
    public String toString() {
        return contextName;
    }

    /**
     * Rejects null and the empty string. There is no trim, so a name of spaces only is accepted.
     */
    public void setContextName(String _name) throws DescriptorException {
        if ((_name == null) || _name.isEmpty()) {
            throw new DescriptorException(_1256);
        } else {
            contextName = _name;
        }
    }

    public String getContextName() {
        return contextName;
    }

    /**
     * A null path is ignored and leaves any earlier path in place. Otherwise the path is trimmed
     * and must start with "/": " /app " is stored as "/app", while "app" throws.
     */
    public void setContextPath(String _path) throws DescriptorException {

        if (_path != null) {
            _path = _path.trim();
            if (_path.startsWith("/")) {
                contextPath = _path;
            } else {
                throw new DescriptorException(_1300, _path);
            }
        }
    }

    public String getContextPath() {
        return contextPath;
    }

    /**
     * Checks run in order: null, empty after trim, then not absolute, each with its own message.
     * The absolute check runs on the trimmed text before any slash is rewritten.
     */
    public void setDocumentBase(String _document) throws DescriptorException {
        if (_document == null) {
            throw new DescriptorException(_1200);
        }

        _document = _document.trim();

        if (_document.isEmpty()) {
            throw new DescriptorException(_1201);
        }

        if (!FileUtil.isAbsolutePath(_document)) {
            throw new DescriptorException(_1202, _document);
        }

        // Only where the separator is a backslash are forward slashes turned into backslashes, so
        // "C:/web/app" is stored as "C:\web\app"; elsewhere the trimmed text is kept as it is.
        if (File.separatorChar == '\\') {
            if (_document.contains("/")) {
                _document = _document.replace('/', File.separatorChar);
            }
        }

        documentBase = _document;
    }

    public String getDocumentBase() {
        return documentBase;
    }

    public void setAutoReload(boolean _auto) {
        autoReload = _auto;
    }

    public void setCheckOnDemand(boolean _onDemand) {
        checkOnDemand = _onDemand;
    }

    public void setReloadTimeOut(long _timeOut) {
        reloadTimeOut = _timeOut;
    }

    public void setEnableJSP(boolean _enable) {
        enableJsp = _enable;
    }

    /**
     * Null is skipped; the same entry given twice is kept twice.
     */
    public void addAddedClassPath(String _classPath) {
        if (_classPath != null) {
            addedClassPath.add(_classPath);
        }
    }

    public void setMaxInstancePoolSize(int _size) {
        maxInstancePoolSize = _size;
    }

    /**
     * Null is skipped. The list is created on the first entry, and each entry is rewritten by
     * correctDirFormat, so "images" is stored as "/images/".
     */
    public void addAllowIndexing(String _dir) {
        if (_dir != null) {
            if (allowIndexing == null) {
                allowIndexing = new ArrayList<String>();
            }
            _dir = correctDirFormat(_dir);
            allowIndexing.add(_dir);
        }
    }

    /**
     * A null value is skipped. Otherwise the key must not be null, since equals is called on it.
     * Values are grouped in one list per key, and that list is created on first use.
     */
    public void addDenyDownload(String _key, String _value) {
        if (_value != null) {
            if (denyDownload == null) {
                denyDownload = new HashMap<String, List<String>>();
            }
            List<String> _list = denyDownload.get(_key);
            if (_list == null) {
                _list = new ArrayList<String>();
                denyDownload.put(_key, _list);
            }
            // Only one leading dot is removed: ".zip" is stored as "zip", "..zip" as ".zip". Keys
            // other than "extension" and "directory" keep their value as given.
            if (_key.equals("extension") && _value.startsWith(".")) {
                _value = _value.substring(1);
            } else if (_key.equals("directory")) {
                _value = correctDirFormat(_value);
            }
            _list.add(_value);
        }
    }

    public Map<String, String> getAliasing() {
        return aliasing;
    }

    /**
     * Skipped unless both arguments are non-null. The virtual path is rewritten to "/dir/" form,
     * and the real path must be absolute by File.isAbsolute. The check comes before the map is
     * created, so a rejected call leaves the aliases as they were. A virtual path added again
     * replaces its earlier target.
     */
    public void addAliasing(String _virtual, String _real) throws DescriptorException {
        if (_virtual != null && _real != null) {
            _virtual = correctDirFormat(_virtual);

            File realpath = new File(_real);
            if (!realpath.isAbsolute()) {
                throw new DescriptorException(_1259, new String[]{_virtual, _real});
            }

            if (aliasing == null) {
                aliasing = new HashMap<String, String>();
            }
            // Makes every target end in the separator, so "/data/img" is stored as "/data/img/"
            // where the separator is "/".
            if (!_real.endsWith(File.separator)) {
                _real += File.separator;
            }
            aliasing.put(_virtual, _real);
        }
    }

    public void setFileCaching(FileCachingDescriptor _caching) {
        fileCaching = _caching;
    }

    public void setJspConfig(Map<String, String> jspConf) {
        jspConfig = jspConf;
    }

    public void setWebinfFirst(boolean value) {
        webinfFirst = value;
    }

    public void setWebinfFirstExcludedPackage(List<String> excludeWebinfFirst) {
        this.webinfFirstExcludedPackage = excludeWebinfFirst;
    }

    /**
     * Null and empty both come back as null, so callers need only a null check.
     */
    public List<String> getWebinfFirstExcludedPackage() {
        if (webinfFirstExcludedPackage != null && !webinfFirstExcludedPackage.isEmpty()) {
            return webinfFirstExcludedPackage;
        }
        return null;
    }

    public boolean isAutoReload() {
        return autoReload;
    }

    /**
     * Boxes the primitive value; the result is never null.
     */
    public Long getReloadTimeOut() {
        return reloadTimeOut;
    }

    public boolean isCheckOnDemand() {
        return checkOnDemand;
    }

    public boolean isJspEnable() {
        return enableJsp;
    }

    /**
     * Returns the live list, so changes made by the caller show up here.
     */
    public List<String> getAddedClassPath() {
        return addedClassPath;
    }

    public int getMaxInstancePoolSize() {
        return maxInstancePoolSize;
    }

    public List<String> getAllowIndexing() {
        return allowIndexing;
    }

    public Map<String, List<String>> getDenyDownload() {
        return denyDownload;
    }

    public FileCachingDescriptor getFileCaching() {
        return fileCaching;
    }

    /**
     * Adds a "/" at the start and at the end only where one is missing: "a/b" becomes "/a/b/", and
     * "/a/" stays as it is.
     */
    private String correctDirFormat(String _dir) {
        String fs = "/";

        if (!_dir.startsWith(fs)) {
            _dir = fs + _dir;
        }
        if (!_dir.endsWith(fs)) {
            _dir += fs;
        }

        return _dir;
    }

    public Map<String, String> getJspConfig() {
        return jspConfig;
    }

    public boolean isWebinfFirst() {
        return webinfFirst;
    }

    /**
     * Builds four label lines (the given web name, context path, document base, and the effective
     * major.minor version from webAppDescriptor), then the session details. A field that was never
     * set prints as "null". webAppDescriptor must not be null.
     */
    public String printDescriptor(String _jeusWebName, WebAppDescriptor webAppDescriptor) {
        StringBuilder buffer = new StringBuilder();

        buffer.append("- ").append(JeusMessageBundles.getMessage(_1207)).append("    : ").append(_jeusWebName).append('\n');
        buffer.append("- ").append(JeusMessageBundles.getMessage(_1208)).append("    : ").append(contextPath).append('\n');
        buffer.append("- ").append(JeusMessageBundles.getMessage(_1209)).append("   : ").append(documentBase).append('\n');
        buffer.append("- ").append(JeusMessageBundles.getMessage(_1206)).append("  : ");
        buffer.append(webAppDescriptor.getEffectiveMajorVersion());
        buffer.append('.');
        buffer.append(webAppDescriptor.getEffectiveMinorVersion());
        buffer.append('\n');

        // Session details are added only when the helper returns text for the stored session
        // config.
        final String sessionDescriptorTypeInfo = SessionDescriptor.getSessionDescriptorTypeInformation(sessionDescType);
        if (sessionDescriptorTypeInfo != null) {
            buffer.append(sessionDescriptorTypeInfo);
        }

        return buffer.toString();
    }

    public WebCommonLogType getLogging() {
        return logging;
    }

    public void setLogging(WebCommonLogType logging) {
        this.logging = logging;
    }

    public boolean isFastDeploy() {
        return isFastDeploy;
    }

    public void setFastDeploy(boolean isFastDeploy) {
        this.isFastDeploy = isFastDeploy;
    }

    public boolean isKeepGenerated() {
        return isKeepGenerated;
    }

    public void setKeepGenerated(boolean isKeepGenerated) {
        this.isKeepGenerated = isKeepGenerated;
    }

    public PropertiesType getProperties() {
        return properties;
    }

    public void setProperties(PropertiesType properties) {
        this.properties = properties;
    }

    // resource
    public List<EnvType> getEnvType() {
        return envType;
    }

    public void setEnvType(List<EnvType> envType) {
        this.envType = envType;
    }

    public JndiRefType getEjbRefType() {
        return ejbRefType;
    }

    public void setEjbRefType(JndiRefType ejbRefType) {
        this.ejbRefType = ejbRefType;
    }

    public JndiRefType getResRefType() {
        return resRefType;
    }

    public void setResRefType(JndiRefType resRefType) {
        this.resRefType = resRefType;
    }

    public JndiRefType getResEnvRefType() {
        return resEnvRefType;
    }

    public void setResEnvRefType(JndiRefType resEnvRefType) {
        this.resEnvRefType = resEnvRefType;
    }

    public JndiRefType getMessageDestRefType() {
        return messageDestRefType;
    }

    public void setMessageDestRefType(JndiRefType messageDestRefType) {
        this.messageDestRefType = messageDestRefType;
    }

    public JeusWebservicesClientDdType getServiceRefType() {
        return serviceRefType;
    }

    public void setServiceRefType(JeusWebservicesClientDdType serviceRefType) {
        this.serviceRefType = serviceRefType;
    }

    public void setAttachStacktrace(boolean isAttachStacktrace) {
        this.isAttachStacktrace = isAttachStacktrace;
    }

    public boolean isAttachStacktrace() {
        return isAttachStacktrace;
    }

    public String getForcedRequestEncoding() {
        return forcedRequestEncoding;
    }

    public void setForcedRequestEncoding(String forcedRequestEncoding) {
        this.forcedRequestEncoding = forcedRequestEncoding;
    }

    public String getClientOverrideRequestEncoding() {
        return clientOverrideRequestEncoding;
    }

    public void setClientOverrideRequestEncoding(String clientOverrideRequestEncoding) {
        this.clientOverrideRequestEncoding = clientOverrideRequestEncoding;
    }

    public String getDefaultRequestEncoding() {
        return defaultRequestEncoding;
    }

    public void setDefaultRequestEncoding(String defaultRequestEncoding) {
        this.defaultRequestEncoding = defaultRequestEncoding;
    }

    public UrlMappingRequestEncodingMaps getUrlMappingRequestEncodingMaps() {
        return urlMappingRequestEncodingMaps;
    }

    public void addUrlMappingRequestEncoding(String urlPattern, String encoding) throws DescriptorException {
        if (this.urlMappingRequestEncoding == null) {
            this.urlMappingRequestEncoding = new HashMap<String, String>();
        }

        String encodingValue = this.urlMappingRequestEncoding.put(urlPattern, encoding);
        if (encodingValue != null && !encodingValue.equals(encoding)) {
            // duplicate url-mapping-encoding element found
            throw new DescriptorException(_1230, urlPattern);
        }
    }

    /**
     * Call this once every addUrlMappingRequestEncoding call is done. If no encoding was ever
     * added, the maps field keeps its earlier value, which is null by default.
     */
    public void buildUrlMappingRequestEncodingMaps() {
        if (this.urlMappingRequestEncoding != null) {
            this.urlMappingRequestEncodingMaps = new UrlMappingRequestEncodingMaps(urlMappingRequestEncoding);
        }
    }

    public String getForcedResponseEncoding() {
        return forcedResponseEncoding;
    }

    public void setForcedResponseEncoding(String forcedResponseEncoding) {
        this.forcedResponseEncoding = forcedResponseEncoding;
    }

    public String getDefaultResponseEncoding() {
        return defaultResponseEncoding;
    }

    public void setDefaultResponseEncoding(String defaultResponseEncoding) {
        this.defaultResponseEncoding = defaultResponseEncoding;
    }

    /**
     * Always return false.
     *
     * @return always return false
     */
    public boolean isWebddCreated() {
        return false;
    }

    public void setSessionDescType(SessionConfigType sessionDescType) {
        this.sessionDescType = sessionDescType;
    }

    public SessionConfigType getSessionDescType() {
        return sessionDescType;
    }

    public ContextType getJeusWebDDJaxb() {
        return jeusWebDDType;
    }

    public void setJeusWebDDJaxb(ContextType element) {
        jeusWebDDType = element;
    }

    public long getAsyncTimeoutMillis() {
        return asyncTimeoutMillis;
    }

    public void setAsyncTimeoutMillis(long asyncTimeoutMillis) {
        this.asyncTimeoutMillis = asyncTimeoutMillis;
    }

    public void setAsyncBackgroundThreadPoolDescriptor(WebContainerManagedThreadPoolDescriptor threadPoolDescriptor) {
        asyncBackgroundThreadPoolDescriptor = threadPoolDescriptor;
    }

    public void setAsyncDispatchThreadPoolDescriptor(WebContainerManagedThreadPoolDescriptor threadPoolDescriptor) {
        asyncDispatchThreadPoolDescriptor = threadPoolDescriptor;
    }

    public WebContainerManagedThreadPoolDescriptor getAsyncBackgroundThreadPoolDescriptor() {
        return asyncBackgroundThreadPoolDescriptor;
    }

    public WebContainerManagedThreadPoolDescriptor getAsyncDispatchThreadPoolDescriptor() {
        return asyncDispatchThreadPoolDescriptor;
    }

    public void setUseJvmHotSwap(boolean useJvmHotSwap) {
        this.useJvmHotSwap = useJvmHotSwap;
    }

    public boolean isUseJvmHotSwap() {
        return useJvmHotSwap;
    }

    public void setRedirectStrategyRefClass(String redirectStrategyRefClass) {
        this.redirectStrategyRefClass = redirectStrategyRefClass;
    }

    public String getRedirectStrategyRefClass() {
        return redirectStrategyRefClass;
    }

    /**
     * A null argument leaves the current value, which is false by default.
     */
    public void setCookieValueApplyEncodingRule(Boolean b) {
        if (b != null)
            cookieValueApplyEncodingRule = b;
    }

    public boolean getCookieValueApplyEncodingRule() {
        return cookieValueApplyEncodingRule;
    }

    public void setCookieValueCharsetEncoding(String cookieCharsetEncoding) {
        this.cookieValueCharsetEncoding = cookieCharsetEncoding;
    }

    public String getCookieValueCharsetEncoding() {
        return cookieValueCharsetEncoding;
    }

    /**
     * Returns nothing, so adding a code that is already present changes nothing.
     */
    public void addKeepAliveErrorResponseCode(Integer errorCode) {
        keepAliveErrorResponseCodes.add(errorCode);
    }

    /**
     * Returns the live set, so callers see codes added later.
     */
    public Set<Integer> getKeepAliveErrorResponseCodes() {
        return keepAliveErrorResponseCodes;
    }

    public void setUsingJeusLoginManager(boolean using) {
        usingJeusLoginManager = using;
    }

    public boolean isUsingJeusLoginManager() {
        return usingJeusLoginManager;
    }

    public WebSocketDescriptor getWebSocketDescriptor() {
        return webSocketDescriptor;
    }

    public void setWebSocketDescriptor(WebSocketDescriptor webSocketDescriptor) {
        this.webSocketDescriptor = webSocketDescriptor;
    }

    public void setSendFileSizeThreshold(long sendFileSizeThreshold) {
        this.sendFileSizeThreshold = sendFileSizeThreshold;
    }

    public long getSendFileSizeThreshold() {
        return sendFileSizeThreshold;
    }

    public void setTargetSessionClusterName(String targetSessionCluster) {
        this.targetSessionClusterName = targetSessionCluster;
    }

    public String getTargetSessionClusterName() {
        return targetSessionClusterName;
    }

    public void setJavaSecurityPermission(String securityPermissionSpec) {
        this.javaSecurityPermissionSpec = securityPermissionSpec;
    }

    public String getJavaSecurityPermissionSpec() {
        return javaSecurityPermissionSpec;
    }

    /**
     * Only records the flag; nothing in this class acts on it.
     */
    public void setDDfileExist(boolean isDDfileExist) {
        this.isDDfileExist = isDDfileExist;
    }

    public boolean isDDfileExist() {
        return isDDfileExist;
    }

    public boolean isNodeJavaContext() {
        return isNodeJavaContext;
    }

    /**
     * Stores the flag as given; isNodeJavaContext returns it.
     */
    public void setNodeJavaContext(boolean nodeJavaContext) {
        isNodeJavaContext = nodeJavaContext;
    }
}
