/*
 * Turns the parsed server descriptor's web-engine section into a WebContainerDescriptor, and
 * checks listener and connector definitions along the way. convertJaxbToDescriptor is the entry
 * point: it fills container-wide settings first (monitoring, encoding, cookie policy, stack-trace
 * flag), then builds one ConnectionDescriptor per listener or connector, then virtual hosts, which
 * fall back to those container-wide values. Each make*Descriptor method copies binding fields into
 * a descriptor, looks up read timeout and SSL flags in the matching server listener, and attaches
 * a thread pool descriptor. Failed checks are reported as DescriptorException with a message from
 * the bundle. The public validate* methods check listener names and server-listener references on
 * their own, without building descriptors.
 */
package jeus.servlet.engine.descriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.descriptor.WebEngineDescriptorConstants;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.ContainerProperties;
import jeus.util.HostInfo;
import jeus.util.XmlUtils;
import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusServerProperties;
import jeus.util.properties.JeusSslProperties;
import jeus.util.security.encrypt.DecryptionException;
import jeus.util.security.encrypt.EncryptionUtil;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.Ajp13ListenerType;
import jeus.xml.binding.jeusDD.BlockedUrlPatternsType;
import jeus.xml.binding.jeusDD.ClientAuthType;
import jeus.xml.binding.jeusDD.CompressionType;
import jeus.xml.binding.jeusDD.CustomHeaderType;
import jeus.xml.binding.jeusDD.EncodingSubType;
import jeus.xml.binding.jeusDD.EncodingType;
import jeus.xml.binding.jeusDD.HeaderFieldType;
import jeus.xml.binding.jeusDD.Http2Type;
import jeus.xml.binding.jeusDD.HttpCookiePolicyType;
import jeus.xml.binding.jeusDD.HttpListenerType;
import jeus.xml.binding.jeusDD.JspEngineType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ListenersType;
import jeus.xml.binding.jeusDD.MonitoringType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.RequestEncodingType;
import jeus.xml.binding.jeusDD.ResponseHeaderType;
import jeus.xml.binding.jeusDD.ServerSslType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.TcpListenerType;
import jeus.xml.binding.jeusDD.ThreadPoolType;
import jeus.xml.binding.jeusDD.ThreadStateNotifyType;
import jeus.xml.binding.jeusDD.TmaxConnectorType;
import jeus.xml.binding.jeusDD.VirtualHostType;
import jeus.xml.binding.jeusDD.WebConnectionType;
import jeus.xml.binding.jeusDD.WebConnectionsType;
import jeus.xml.binding.jeusDD.WebContainerEncodingType;
import jeus.xml.binding.jeusDD.WebContainerType;
import jeus.xml.binding.jeusDD.WebtobBackupType;
import jeus.xml.binding.jeusDD.WebtobConnectorType;
import jeus.xml.binding.jeusDD.WebtobDomainSocketAddressType;
import jeus.xml.binding.jeusDD.WebtobIpAddressType;
import jeus.xml.binding.jeusDD.WebtobSecureType;
import jeus.xml.binding.jeusDD.WebtobThreadPoolType;
import jeus.xml.binding.jeusDD.WriteValueOnHeaderPolicyType;

/**
 * Holds only static methods and keeps no state between calls apart from the two constants below.
 */
public class WebContainerJaxbHelper {
    /**
     * Shared binding factory, used here only to create an AccessLogType for a virtual host that
     * has none configured.
     */
    private static final ObjectFactory jeusObjectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();

    /**
     * Fallback output buffer size in bytes, and also the lower bound when the size comes from the
     * container's socket send buffer.
     */
    private static final int DEFAULT_OUTPUT_BUFFER_SIZE = 8192;

    /**
     * Private so that the class cannot be instantiated.
     */
    private WebContainerJaxbHelper() {
    }

    /**
     * Converts specified {@link ServerType} into {@link WebContainerDescriptor}.
     *
     * @param serverType specified {@link ServerType} that describes Jeus server + including <web-engine></web-engine>
     * @return {@link WebContainerDescriptor} that has all settings of web engine
     * @throws DescriptorException if any error occurs in parse
     */
    public static WebContainerDescriptor convertJaxbToDescriptor(ServerType serverType) throws DescriptorException {
        // The steps run in this order because makeVirtualHostDescriptor copies encoding, cookie
        // policy and stack-trace values from webContainerDescriptor as its fallback. Those values
        // must therefore be set before processVirtualHostConfigurations runs, or virtual hosts
        // without their own settings would inherit unset values.
        WebContainerType webEngineType = serverType.getWebEngine();
        WebContainerDescriptor webContainerDescriptor = new WebContainerDescriptor();

        MonitoringType monitoringType = webEngineType.getMonitoring();
        // A monitor descriptor is attached even when no monitoring element exists; in that case it
        // keeps whatever values its constructor gives it.
        ContainerMonitorDescriptor monDesc = new ContainerMonitorDescriptor();
        if (monitoringType != null) {
            monDesc.setThreadPoolCheckPeriod(monitoringType.getCheckThreadPool());
            monDesc.setContextReloadCheckPeriod(monitoringType.getCheckClassReload());
            monDesc.setSessionCheckPeriod(monitoringType.getCheckSession());
        }
        webContainerDescriptor.setContainerMonitorDescriptor(monDesc);
        webContainerDescriptor.setAccessLog(webEngineType.getAccessLog());
        webContainerDescriptor.setSessionDescType(webEngineType.getSessionConfig());

        // Only a value set in the XML is copied, so the descriptor keeps its own default
        // otherwise. Virtual hosts later inherit the result.
        if(webEngineType.isSetAttachStacktraceOnError()) {
            webContainerDescriptor.setAttachStacktraceOnError(webEngineType.getAttachStacktraceOnError());
        }

        // Builds every listener and connector descriptor. A validation failure in any one of them
        // aborts the whole conversion.
        processWebconnections(webEngineType, webContainerDescriptor, serverType);

        processEncoding(webEngineType, webContainerDescriptor);

        // Cookie encoding settings are read only when both the cookie policy and its
        // write-value-on-header policy are present.
        if(webEngineType.isSetCookiePolicy()) {
            HttpCookiePolicyType cookiePolicyType = webEngineType.getCookiePolicy();
            if(cookiePolicyType.isSetWriteValueOnHeaderPolicy()) {
                WriteValueOnHeaderPolicyType writeValueOnHeaderPolicyType = cookiePolicyType.getWriteValueOnHeaderPolicy();
                webContainerDescriptor.setCookieValueApplyEncodingRule(writeValueOnHeaderPolicyType.getApplyUrlEncodingRule());
                webContainerDescriptor.setCookieValueCharsetEncoding(writeValueOnHeaderPolicyType.getCharsetEncoding());
            }
        }
        getResponseHeader(webEngineType, webContainerDescriptor);
        getJspConfig(webEngineType, webContainerDescriptor);

        if (webEngineType.isSetDefaultErrorPage()) {
            webContainerDescriptor.setDefaultErrorPage(webEngineType.getDefaultErrorPage());
        }

        // Properties are read after the other settings, but nothing else in this method depends on
        // them.
        processWebEngineProperties(webEngineType, webContainerDescriptor);

        if (webEngineType.isSetAsyncTimeoutMinThreads()) {
        	webContainerDescriptor.setAsyncTimeoutMinThreads(webEngineType.getAsyncTimeoutMinThreads());
        }

        // Runs after the encoding, cookie policy and stack-trace settings above, because each
        // virtual host falls back to them.
        processVirtualHostConfigurations(webEngineType, webContainerDescriptor);

        // When the blocked-URL-patterns element is missing, both deny flags are set to true
        // directly and both built-in pattern lists are used. When the element is present,
        // processBlockedUrlPatterns decides each setting separately.
        if (webEngineType.isSetBlockedUrlPatterns()) {
            processBlockedUrlPatterns(webEngineType.getBlockedUrlPatterns(), webContainerDescriptor);
        } else {
            // Use Default values
            webContainerDescriptor.setDenyLastSpaceCharacterInUrlPattern(true);
            webContainerDescriptor.setDenyNullCharacterInUrlPattern(true);
            addDefaultBlockedEncodedUrlPatterns(webContainerDescriptor);
            addDefaultBlockedDecodedUrlPatterns(webContainerDescriptor);
        }

        return webContainerDescriptor;
    }

    /**
     * Appends every entry of the constant default encoded-pattern list. It is used both when the
     * element is absent and when it lacks encoded patterns.
     */
    private static void addDefaultBlockedEncodedUrlPatterns(WebContainerDescriptor webContainerDescriptor) {
        for (String pattern : WebEngineDescriptorConstants.DEFAULT_BLOCKED_ENCODED_PATTERNS) {
            webContainerDescriptor.addBlockedEncodedUrlPattern(pattern);
        }
    }

    /**
     * The decoded-pattern counterpart of the method above; it appends each default decoded
     * pattern.
     */
    private static void addDefaultBlockedDecodedUrlPatterns(WebContainerDescriptor webContainerDescriptor) {
        for (String pattern : WebEngineDescriptorConstants.DEFAULT_BLOCKED_DECODED_PATTERNS) {
            webContainerDescriptor.addBlockedDecodedUrlPattern(pattern);
        }
    }

    /**
     * Each of the four settings falls back on its own. An unset deny flag takes the default
     * declared on the binding class through XmlUtils.getDefaultValue, and an unset pattern list
     * takes the built-in defaults. So configuring only encoded patterns still blocks the default
     * decoded patterns.
     */
    private static void processBlockedUrlPatterns(BlockedUrlPatternsType blockedUrlPatternsType,
                                                  WebContainerDescriptor webContainerDescriptor) {

        if (blockedUrlPatternsType.isSetDenyLastSpaceCharacter()) {
            webContainerDescriptor.setDenyLastSpaceCharacterInUrlPattern(blockedUrlPatternsType.getDenyLastSpaceCharacter());
        } else {
            webContainerDescriptor.setDenyLastSpaceCharacterInUrlPattern((Boolean) XmlUtils.getDefaultValue(blockedUrlPatternsType.getClass(), "denyLastSpaceCharacter", Boolean.class));
        }

        if (blockedUrlPatternsType.isSetDenyNullCharacter()) {
            webContainerDescriptor.setDenyNullCharacterInUrlPattern(blockedUrlPatternsType.getDenyNullCharacter());
        } else {
            webContainerDescriptor.setDenyNullCharacterInUrlPattern((Boolean) XmlUtils.getDefaultValue(blockedUrlPatternsType.getClass(), "denyNullCharacter", Boolean.class));
        }

        if (blockedUrlPatternsType.isSetEncodedPattern()) {
            for (String encodedPattern : blockedUrlPatternsType.getEncodedPattern()) {
                webContainerDescriptor.addBlockedEncodedUrlPattern(encodedPattern);
            }
        } else {
            addDefaultBlockedEncodedUrlPatterns(webContainerDescriptor);
        }

        if (blockedUrlPatternsType.isSetDecodedPattern()) {
            for (String decodedPattern : blockedUrlPatternsType.getDecodedPattern()) {
                webContainerDescriptor.addBlockedDecodedUrlPattern(decodedPattern);
            }
        } else {
            addDefaultBlockedDecodedUrlPatterns(webContainerDescriptor);
        }
    }

    /**
     * ContainerProperties.init always runs; a null web-engine type passes null, and the local
     * comment says that means default values.
     */
    private static void processWebEngineProperties(WebContainerType webContainerType, WebContainerDescriptor desc) {
        ContainerProperties containerProperties = new ContainerProperties();
        if (webContainerType != null) {
            containerProperties.init(webContainerType.getProperties());
        } else {
            // property init with default values
            containerProperties.init(null);
        }
        desc.setContainerProperties(containerProperties);
    }

    /**
     * Three rules are checked for each HTTP listener. ADMIN-HTTP must reference the base server
     * listener or SSL_WEBADMIN, and otherwise throws _1020. Any other listener must not reference
     * either of them, and otherwise throws _1021. No two HTTP listeners may share a
     * server-listener reference, and otherwise throws _1014. For example, with base "BASE",
     * ADMIN-HTTP on "BASE" passes, while a listener named "web" on "BASE" fails.
     */
    public static void validateHttpListener(List<HttpListenerType> listeners, String baseServerListenerName) throws DescriptorException {
        Set<String> serverListenerRefCheckSet = new HashSet<String>();
        for (HttpListenerType type : listeners) {
        	String serverListenerRefName = type.getServerListenerRef();
            if ("ADMIN-HTTP".equals(type.getName())) {
                if (!isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1020, new Object[] { type.getName() }));
                }
            } else {
            	if (isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                	throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1021, new Object[] { type.getName() }));
            	}
            }
            // Set.add returns false for a reference already seen, so the second listener using the
            // same server listener raises _1014.
            if ( ! serverListenerRefCheckSet.add(serverListenerRefName) ) {
            	throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1014));
            }
        }
    }

    /**
     * AJP listeners may not use the name ADMIN-HTTP (_1019), and may not reference the base
     * listener or SSL_WEBADMIN (_1015). Two AJP listeners may not share one server-listener
     * reference (_1014). The name check comes first, so an ADMIN-HTTP entry fails with _1019
     * whatever it references.
     */
    public static void validateAjp13Listener(List<Ajp13ListenerType> listeners, String baseServerListenerName) throws DescriptorException {
        Set<String> serverListenerRefCheckSet = new HashSet<String>();
        for (Ajp13ListenerType type : listeners) {
            if ("ADMIN-HTTP".equals(type.getName())) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1019, new Object[] { type
                        .getName() }));
            }

            String serverListenerRefName = type.getServerListenerRef();
            if (isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1015, new Object[] { type.getName() }));
            }
            if ( ! serverListenerRefCheckSet.add(serverListenerRefName) ) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1014));
            }
        }
    }

    /**
     * TCP listeners get the same name and base-reference checks as AJP listeners, but a base
     * reference reports _1016. This method keeps no set of references already seen.
     */
    public static void validateTcpListener(List<TcpListenerType> listeners, String baseServerListenerName) throws DescriptorException {
        for (TcpListenerType type : listeners) {
            if ("ADMIN-HTTP".equals(type.getName()))
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1019, new Object[] { type
                        .getName() }));

            String serverListenerRefName = type.getServerListenerRef();
            if (isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1016, new Object[] { type.getName() }));
            }
        }
    }

    /**
     * The only rule for WebtoB connectors here is that none may be named ADMIN-HTTP; the first
     * offender raises _1019.
     */
    public static void validateWebtobConnector(List<WebtobConnectorType> connectors) throws DescriptorException {
        for (WebtobConnectorType type : connectors) {
            if ("ADMIN-HTTP".equals(type.getName()))
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1019, new Object[] { type.getName() }));
        }
    }

    /**
     * Same single name rule as for WebtoB connectors, applied to Tmax connectors.
     */
    public static void validateTmaxConnector(List<TmaxConnectorType> connectors) throws DescriptorException {
        for (TmaxConnectorType type : connectors) {
            if ("ADMIN-HTTP".equals(type.getName()))
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1019, new Object[] { type.getName() }));
        }
    }

    /**
     * Accepts a mixed, untyped list and checks only the TcpListenerType entries; elements of any
     * other type are skipped. Matching TCP entries get the name and base-reference checks. A
     * server-listener reference repeated among them raises _1017, naming the listener that repeats
     * it.
     */
    public static void validateWebConnections(List listeners, String baseServerListenerName) throws DescriptorException {
        Map<String, ConnectionDescriptor> listenerMap = new HashMap<String, ConnectionDescriptor>();
        Set<String> serverListerRefExclusiveCheckSet = new HashSet<String>();
        for (Object type : listeners) {
            if (type instanceof TcpListenerType) {
                TcpListenerType listenerType = (TcpListenerType) type;
                if ("ADMIN-HTTP".equals(listenerType.getName()))
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1019, new Object[] { listenerType.getName() }));

                String serverListenerRefName = listenerType.getServerListenerRef();
                if (isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1016, new Object[] { listenerType.getName() }));
                }
                if (!serverListerRefExclusiveCheckSet.add(serverListenerRefName)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1017, new Object[] { listenerType.getName() }));
                }
            }
        }
    }

    /**
     * True when the reference is the configured base listener name or the fixed name SSL_WEBADMIN.
     * For example, with base "BASE", both "BASE" and "SSL_WEBADMIN" give true, while "http1" gives
     * false. The equals call is made on the base name first.
     */
    private static boolean isReferingToBaseServerListener(String baseServerListenerName, String serverListenerRefName) {
        return baseServerListenerName.equals(serverListenerRefName) || serverListenerRefName.equals("SSL_WEBADMIN");
    }

    /**
     * Builds descriptors in a fixed order: HTTP, AJP13, TCP, WebtoB, then Tmax. Each is registered
     * under its listener id. The three listener kinds get the server's listener list so they can
     * read read-timeout and SSL settings from the server listener they reference. The two
     * connector kinds carry their own addresses.
     */
    private static void processWebconnections(WebContainerType webContainerType, WebContainerDescriptor webContainerDescriptor, ServerType serverType) throws DescriptorException {
        WebConnectionsType webConnectionsType = webContainerType.getWebConnections();
        // The assert is only checked when assertions are enabled; without it, a missing element
        // fails with a NullPointerException on the next line.
        assert webConnectionsType != null;

        List<HttpListenerType> httpListeners = webConnectionsType.getHttpListener();
        List<Ajp13ListenerType> ajp13Listeners = webConnectionsType.getAjp13Listener();
        List<TcpListenerType> tcpListeners = webConnectionsType.getTcpListener();
        List<WebtobConnectorType> webtobConnectors = webConnectionsType.getWebtobConnector();
        List<TmaxConnectorType> tmaxConnectors = webConnectionsType.getTmaxConnector();

        for (HttpListenerType type : httpListeners) {
            ConnectionDescriptor connectionDescriptor = makeHttpListenerDescriptor(type, serverType.getListeners());
            webContainerDescriptor.addConnectionDescriptor(connectionDescriptor.getListenerId(), connectionDescriptor);
        }
        for (Ajp13ListenerType type : ajp13Listeners) {
            ConnectionDescriptor connectionDescriptor = makeAjpListenerDescriptor(type, serverType.getListeners());
            webContainerDescriptor.addConnectionDescriptor(connectionDescriptor.getListenerId(), connectionDescriptor);
        }
        for (TcpListenerType type : tcpListeners) {
            ConnectionDescriptor connectionDescriptor = makeTcpListenerDescriptor(type, serverType.getListeners());
            webContainerDescriptor.addConnectionDescriptor(connectionDescriptor.getListenerId(), connectionDescriptor);
        }
        for (WebtobConnectorType type : webtobConnectors) {
            ConnectionDescriptor connectionDescriptor = makeWebtoBConnectionDescriptor(type);
            webContainerDescriptor.addConnectionDescriptor(connectionDescriptor.getListenerId(), connectionDescriptor);
        }
        for (TmaxConnectorType type : tmaxConnectors) {
            ConnectionDescriptor connectionDescriptor = makeTmaxConnectorDescriptor(type);
            webContainerDescriptor.addConnectionDescriptor(connectionDescriptor.getListenerId(), connectionDescriptor);
        }
    }

    /**
     * This method make a TmaxConnectorDescriptor which contains TmaxConnectorType's informations.
     * And it stops before finishing if there is a validation problem about Tmax configuration or
     * failed to make TmaxConnectorDescriptor.
     *
     * @param connectorType a TmaxConnectorType which includes setting information.
     * @return TmaxConnectorDescriptor
     * @throws DescriptorException if there is a validation problem about Tmax configuration
     */
    public static ConnectionDescriptor makeTmaxConnectorDescriptor(TmaxConnectorType connectorType) throws DescriptorException {
        // fillDefault is applied to the connector before any getter below is read. Output buffer
        // size goes through determineOutputBufferSize, so an unset value follows the container's
        // socket send buffer size. The read timeout and backup port are copied only when set in
        // the XML.
        XmlUtils.fillDefault(connectorType);
        ConnectionDescriptor connectionDescriptor = new ConnectionDescriptor();
        connectionDescriptor.setListenerId(connectorType.getName());
        connectionDescriptor.setListenerType("TmaxConnector");
        connectionDescriptor.setOutputBufferSize(determineOutputBufferSize(connectorType.getOutputBufferSize()));
        connectionDescriptor.setPort(connectorType.getPort());

        if (connectorType.isSetReadTimeout()) {
            connectionDescriptor.setReadTimeout(connectorType.getReadTimeout());
        }
        connectionDescriptor.setPostdataReadTimeout(connectorType.getPostdataReadTimeout());
        connectionDescriptor.setWebServerAddress(connectorType.getTmaxAddress());
        connectionDescriptor.setServerGroupName(connectorType.getServerGroupName());
        connectionDescriptor.setServerName(connectorType.getServerName());
        connectionDescriptor.setServerType(connectorType.getServerType());

        connectionDescriptor.setTmaxVersion(connectorType.getTmaxVersion());
        connectionDescriptor.setXAResourceClass(connectorType.getXaresourceClass());
        connectionDescriptor.setTmaxBackupAddress(connectorType.getTmaxBackupAddress());

        if (connectorType.isSetTmaxBackupPort()) {
            connectionDescriptor.setTmaxBackupPort(connectorType.getTmaxBackupPort());
        }

        connectionDescriptor.setMaxPostSize(connectorType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(connectorType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(connectorType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(connectorType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(connectorType.getMaxQuerystringSize());

        // A null connection type leaves keep-alive unset on the descriptor. Only KEEP_ALIVE and
        // CLOSE change it.
        WebConnectionType connectionType = connectorType.getConnectionType();
        if (connectionType != null) {
            setConnectionType(connectionType, connectionDescriptor);
        }

        String backupAddress = connectorType.getTmaxBackupAddress();
        // The reconnect values go onto the primary first because the backup descriptor built below
        // copies them from the primary rather than from the binding.
        connectionDescriptor.setReconnectCountForBackup(connectorType.getReconnectCountForBackup());
        connectionDescriptor.setReconnectInterval(connectorType.getReconnectInterval());

        // A backup descriptor is built only for a real backup address: a null address, an empty
        // address and the literal text "null" are all treated as no backup. The backup gets the
        // same listener id and server group or name as the primary. Its port comes from the backup
        // port and is left unset when no backup port was given.
        if (backupAddress != null && !backupAddress.equals("null") && !backupAddress.isEmpty()) {
            ConnectionDescriptor backupConnDesc = new ConnectionDescriptor();
            backupConnDesc.setListenerType("TmaxConnector");
            backupConnDesc.setListenerId(connectorType.getName());
            backupConnDesc.setWebServerAddress(backupAddress);
            if (connectorType.isSetTmaxBackupPort()) {
                backupConnDesc.setPort(connectionDescriptor.getTmaxBackupPort());
            }
            backupConnDesc.setOutputBufferSize(determineOutputBufferSize(connectorType.getOutputBufferSize()));
            backupConnDesc.setPostdataReadTimeout(connectorType.getPostdataReadTimeout());

            // backup server descriptor has primary values
            backupConnDesc.setReconnectCountForBackup(connectionDescriptor.getReconnectCountForBackup());
            backupConnDesc.setReconnectInterval(connectionDescriptor.getReconnectInterval());

            backupConnDesc.setServerGroupName(connectionDescriptor.getServerGroupName());
            backupConnDesc.setServerName(connectionDescriptor.getServerName());

            connectionDescriptor.setBackupServerDescriptor(backupConnDesc);
        }

        // Must come after setListenerType above. setThreadPoolDescription reads the listener type
        // and rejects auto-tuning or a non-zero limit on anything but "HttpListener", so a Tmax
        // connector that sets either one fails.
        ThreadPoolType tpool = connectorType.getThreadPool();
        setThreadPoolDescription(tpool, connectionDescriptor);

        // A dispatcher configuration class name is required. A missing or empty name raises _3388,
        // and a class that the root class loader cannot load raises _3389 with the name. Only
        // loading is checked: the class is not initialized through this call and no instance is
        // created.
        String dispatcherConfigClass = connectorType.getDispatcherConfigClass();
        if (dispatcherConfigClass == null || dispatcherConfigClass.isEmpty()) {
            throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3388, new Object[] { connectorType.getName() }));
        }
        try {
            // class existence check
            RootClassLoaderHelper.loader.loadClass(dispatcherConfigClass);
        } catch (ClassNotFoundException e) {
            throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3389, new Object[] { connectorType.getName(),
                    dispatcherConfigClass }));
        }
        connectionDescriptor.setDispatcherConfigClass(dispatcherConfigClass);

        return connectionDescriptor;
    }

    /**
     * This method make a WebtoBConnectionDescriptor which contains WebtobConnectorType's informations.
     * And it stops before finishing if there is a validation problem about WebtoB configuration or
     * failed to make WebtoBConnectionDescriptor.
     *
     * @param webtobConnectorType a WebtobConnectorType which includes setting information.
     * @return ConnectionDescriptor
     * @throws DescriptorException if there is a validation problem about WebtoB configuration.
     */
    public static ConnectionDescriptor makeWebtoBConnectionDescriptor(WebtobConnectorType webtobConnectorType)
            throws DescriptorException {
        // Defaults are filled into the binding first, and the wjp version is checked before
        // anything else. Any value above 2 raises _1048 (3 fails, 2 passes), and anything not
        // above 2 is stored unchanged.
        XmlUtils.fillDefault(webtobConnectorType);
        WebtoBConnectionDescriptor connectionDescriptor = new WebtoBConnectionDescriptor();
        connectionDescriptor.setListenerId(webtobConnectorType.getName());
        connectionDescriptor.setListenerType("WebtobConnector");

        int wjpVersion = webtobConnectorType.getWjpVersion();
        if (wjpVersion > 2) {
            throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1048, new Object[] { webtobConnectorType.getName() }));
        } else {
            connectionDescriptor.setWjpVersion(wjpVersion);
        }

        // Uses the same output-buffer rule as the Tmax and TCP paths: an explicit value wins,
        // otherwise at least 8192 or the container's socket send buffer size.
        connectionDescriptor.setOutputBufferSize(determineOutputBufferSize(webtobConnectorType.getOutputBufferSize()));

        if (webtobConnectorType.isSetReadTimeout()) {
            connectionDescriptor.setReadTimeout(webtobConnectorType.getReadTimeout());
        }

        connectionDescriptor.setPostdataReadTimeout(webtobConnectorType.getPostdataReadTimeout());

        WebConnectionType connectionType = webtobConnectorType.getConnectionType();
        if (connectionType != null) {
            setConnectionType(connectionType, connectionDescriptor);
        }

        // WebtoB pools use the overload for WebtobThreadPoolType, which fixes minimum and maximum
        // to one number and does not check auto-tuning.
        WebtobThreadPoolType tpool = webtobConnectorType.getThreadPool();
        setThreadPoolDescription(tpool, connectionDescriptor);

        /*
         * If the system property JeusServerProperties.WEBTOB_CLOUD_ADDRESS is true, useCloudAddress of the
         * connectionDescriptor is set as true and the configured addresses are neglected.
         */
        if (JeusServerProperties.WEBTOB_CLOUD_ADDRESS) {
            // Address selection has a fixed precedence. The cloud-address system property wins and
            // ignores any configured address. Next comes a domain socket, and only then a network
            // address. If none applies, no port or server address is set here.
            connectionDescriptor.setUseCloudAddress(true);
        } else if (webtobConnectorType.isSetDomainSocketAddress()) {
            connectionDescriptor.setUseDomainSocket(true);

            WebtobDomainSocketAddressType domainSocketAddressType = webtobConnectorType.getDomainSocketAddress();
            connectionDescriptor.setWebtobHome(domainSocketAddressType.getWebtobHome());
            if (domainSocketAddressType.isSetWebtobIpcbaseport())
                connectionDescriptor.setWebtobIpcbaseport(domainSocketAddressType.getWebtobIpcbaseport());
            else
                connectionDescriptor.setWebtobIpcbaseport((Integer) XmlUtils.getDefaultValue(domainSocketAddressType.getClass(), "webtobIpcbaseport", Integer.class));
        } else if (webtobConnectorType.isSetNetworkAddress()) {
            WebtobIpAddressType networkAddressType = webtobConnectorType.getNetworkAddress();
            connectionDescriptor.setPort(networkAddressType.getPort());
            connectionDescriptor.setWebServerAddress(networkAddressType.getIpAddress());
        }

        connectionDescriptor.setHthCount(webtobConnectorType.getHthCount());

        // Registration ids longer than 15 characters are rejected with _1022. For example, a
        // 16-character id fails and a 15-character id is accepted.
        String webtobRegistrationId = webtobConnectorType.getRegistrationId();
        if (webtobRegistrationId.length() > 15) {
            throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1022, new Object[] { webtobConnectorType.getName() }));
        }
        connectionDescriptor.setRegistrationId(webtobRegistrationId);
        connectionDescriptor.setRequestPrefetch(webtobConnectorType.getRequestPrefetch());
        connectionDescriptor.setMaxPostSize(webtobConnectorType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(webtobConnectorType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(webtobConnectorType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(webtobConnectorType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(webtobConnectorType.getMaxQuerystringSize());
        connectionDescriptor.setReconnectInterval(webtobConnectorType.getReconnectInterval());
        // Compression settings are copied only when the element is present; otherwise the
        // descriptor keeps its own defaults.
        if (webtobConnectorType.isSetCompression()) {
            CompressionType compressionType = webtobConnectorType.getCompression();
            connectionDescriptor.setCompressMimeTypeList(compressionType.getMimeType());
            connectionDescriptor.setMaxNonChunkedCompressSize(compressionType.getMaxNonchunkedCompressionSize());
        }
        // Secure mode cannot be combined with a domain-socket address. That combination raises
        // _1355 before any key material is read.
        if (webtobConnectorType.isSetSecure()) {
            if (webtobConnectorType.isSetDomainSocketAddress()) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1355, new Object[] { webtobConnectorType.getName() }));
            }
            configureSecureConfigurationOfWebtoB(connectionDescriptor, webtobConnectorType.getSecure(), webtobConnectorType.getName());
        }

        if (webtobConnectorType.isSetSendBufferSize()) {
            connectionDescriptor.setSocketSendBufferSize(webtobConnectorType.getSendBufferSize());
        }
        if (webtobConnectorType.isSetReceiveBufferSize()) {
            connectionDescriptor.setSocketReceiveBufferSize(webtobConnectorType.getReceiveBufferSize());
        }

        if (webtobConnectorType.isSetReconnectCountForBackup()) {
            connectionDescriptor.setReconnectCountForBackup(webtobConnectorType.getReconnectCountForBackup());
        }

        // Backup descriptors are skipped entirely when the cloud address is used, even if a WebtoB
        // backup is configured. This check relies on the cloud flag having been set earlier in
        // this method.
        if (!connectionDescriptor.isUseCloudAddress()) {
            makeWebtobBackupDescriptors(webtobConnectorType, connectionDescriptor);
        }

        return connectionDescriptor;
    }

    /**
     * Sets Secure related configurations.
     *
     * @param connectionDescriptor a connection descriptor of secure WebtoB.
     * @param webtobSecureType     a WebtobSecureType which includes setting information.
     * @param listenerId           a listener id.
     * @throws DescriptorException if failed to decrypt passwords.
     */
    private static void configureSecureConfigurationOfWebtoB(WebtoBConnectionDescriptor connectionDescriptor, WebtobSecureType webtobSecureType, final String listenerId) throws DescriptorException {
        // Marks the descriptor secure before any password is decrypted, so a decryption failure
        // leaves it flagged secure but without passwords. The descriptor is discarded anyway
        // because the exception propagates. The trust store password is always decrypted, and a
        // DecryptionException becomes _1357 with the original as its cause.
        connectionDescriptor.setSecure(true);
        connectionDescriptor.setTrustStoreFilePath(webtobSecureType.getTrustStoreFilePath());
        try {
            connectionDescriptor.setTrustStorePassword(EncryptionUtil.decryptPassword(webtobSecureType.getTrustStoreFilePassword()));
        } catch (DecryptionException e) {
            throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1357, new Object[] { listenerId }), e);
        }
        if (webtobSecureType.isSetTrustStoreFileType()) {
            connectionDescriptor.setTrustStoreFileType(webtobSecureType.getTrustStoreFileType());
        } else {
            connectionDescriptor.setTrustStoreFileType((String) XmlUtils.getDefaultValue(webtobSecureType.getClass(), "trustStoreFileType", String.class));
        }

        // Key store settings are optional, but once a key store path is given, its password is
        // required (_1356). The private key password falls back to the decrypted key store
        // password. For example, a key store with no private-key-password entry uses the same
        // secret for both.
        if (webtobSecureType.isSetKeyStoreFilePath()) {
            connectionDescriptor.setKeyStoreFilePath(webtobSecureType.getKeyStoreFilePath());
            if (!webtobSecureType.isSetKeyStoreFilePassword()) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1356, new Object[] { listenerId }));
            }
            try {
                connectionDescriptor.setKeyStorePassword(EncryptionUtil.decryptPassword(webtobSecureType.getKeyStoreFilePassword()));
            } catch (DecryptionException e) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1357, new Object[] { listenerId }), e);
            }
            // default privateKeyPassword is keyStorePassword
            if (webtobSecureType.isSetPrivateKeyPassword()) {
                try {
                    connectionDescriptor.setPrivateKeyPassword(EncryptionUtil.decryptPassword(webtobSecureType.getPrivateKeyPassword()));
                } catch (DecryptionException e) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1357, new Object[] { listenerId }), e);
                }
            } else {
                connectionDescriptor.setPrivateKeyPassword(connectionDescriptor.getKeyStorePassword());
            }
            if (webtobSecureType.isSetKeyStoreFileType()) {
                connectionDescriptor.setKeyStoreFileType(webtobSecureType.getKeyStoreFileType());
            } else {
                connectionDescriptor.setKeyStoreFileType((String) XmlUtils.getDefaultValue(webtobSecureType.getClass(), "keyStoreFileType", String.class));
            }
        }

        // The protocol and file types fall back to defaults declared on the binding class. The two
        // factory algorithms fall back to values from JeusSslProperties instead.
        if (webtobSecureType.isSetSecureProtocolName()) {
            connectionDescriptor.setSecureProtocol(webtobSecureType.getSecureProtocolName());
        } else {
            connectionDescriptor.setSecureProtocol((String) XmlUtils.getDefaultValue(webtobSecureType.getClass(), "secureProtocolName", String.class));
        }

        if (webtobSecureType.isSetKeyManagerFactoryAlgorithmName()) {
            connectionDescriptor.setKeyManagerFactoryAlgorithm(webtobSecureType.getKeyManagerFactoryAlgorithmName());
        } else {
            connectionDescriptor.setKeyManagerFactoryAlgorithm(JeusSslProperties.SSL_KEY_MANAGEMENT_ALGO);
        }

        if (webtobSecureType.isSetTrustManagerFactoryAlgorithmName()) {
            connectionDescriptor.setTrustManagerFactoryAlgorithm(webtobSecureType.getTrustManagerFactoryAlgorithmName());
        } else {
            connectionDescriptor.setTrustManagerFactoryAlgorithm(JeusSslProperties.SSL_TRUST_MANAGEMENT_ALGO);
        }
    }

    /**
     * Looks up the server listener with the referenced name and stops at the first match. An unset
     * read timeout there takes the binding-class default. When no listener matches, the result is
     * 0.
     */
    public static int getReadTimeoutOfServerListener(ListenersType serverListenersType, String serverListenerRefName) {
        int readTimeout = 0;
        for (ListenerType serverListenerType : serverListenersType.getListener()) {
            if (serverListenerRefName.equals(serverListenerType.getName())) {
                readTimeout = serverListenerType.isSetReadTimeout()? serverListenerType.getReadTimeout() :
                        (Integer) XmlUtils.getDefaultValue(serverListenerType.getClass(), "readTimeout", Integer.class);
                break;
            }
        }
        return readTimeout;
    }

    /**
     * Returns true only when the matching server listener has an SSL element; a missing listener
     * gives false.
     */
    public static boolean getUseSslOfServerListener(ListenersType serverListenersType, String serverListenerRefName) {
        boolean isSecure = false;
        for (ListenerType serverListenerType : serverListenersType.getListener()) {
            if (serverListenerRefName.equals(serverListenerType.getName())) {
                isSecure = serverListenerType.isSetSsl();
                break;
            }
        }
        return isSecure;
    }

    /**
     * Client auth counts as used when the matching listener has SSL configured and its client-auth
     * mode is anything other than UNNECESSARY. Without SSL, or without a matching listener, the
     * result is false.
     */
    public static boolean getUseClientAuthOfServerListener(ListenersType serverListenersType, String serverListenerRefName) {
        boolean isClientAuth = false;
        for (ListenerType serverListenerType : serverListenersType.getListener()) {
            if (serverListenerRefName.equals(serverListenerType.getName())) {
                if (serverListenerType.isSetSsl()) {
                    ServerSslType serverSslType = serverListenerType.getSsl();
                    isClientAuth = !serverSslType.getClientAuth().equals(ClientAuthType.UNNECESSARY);
                }
                break;
            }
        }
        return isClientAuth;
    }

    /**
     * An explicit size from the XML is always used as given. When unset, the result is the larger
     * of 8192 and the container's socket send buffer size. For example, a 4096 send buffer gives
     * 8192 and a 65536 send buffer gives 65536. The unset case depends on
     * WebContainer.getInstance(), so the container instance must already exist.
     */
    public static int determineOutputBufferSize(Integer outputBufferSizeFromJaxb) {
        if (outputBufferSizeFromJaxb == null) {
            WebContainer instance = WebContainer.getInstance();
            int socketSendBufferSize = instance.getSocketSendBufferSize();

            if (socketSendBufferSize < DEFAULT_OUTPUT_BUFFER_SIZE) {
                return DEFAULT_OUTPUT_BUFFER_SIZE;
            } else {
                return socketSendBufferSize;
            }
        } else {
            return outputBufferSizeFromJaxb.intValue();
        }
    }

    /**
     * Unlike determineOutputBufferSize, an unset value here is always 8192 and never consults the
     * container's socket buffer.
     */
    public static int determineAjpOutputBufferSize(Integer outputBufferSizeFromJaxb) {
        if (outputBufferSizeFromJaxb == null) {
            return DEFAULT_OUTPUT_BUFFER_SIZE;
        } else {
            return outputBufferSizeFromJaxb.intValue();
        }
    }

    /**
     * This method make a AjpConnectionDescriptor which contains Ajp13ListenerType's informations.
     *
     * @param listenerType a Ajp13ListenerType which includes setting information.
     * @param serverListenersType a ListenersType which includes server listeners.
     * @return ConnectionDescriptor
     * @throws DescriptorException   if there is a validation problem about Ajp configuration.
     */
    public static ConnectionDescriptor makeAjpListenerDescriptor(Ajp13ListenerType listenerType, ListenersType serverListenersType)
            throws DescriptorException {
        // Allowed servers are added one by one after the access-control flag. The read timeout,
        // secure flag and client-auth flag are not configured on the AJP listener itself; they are
        // looked up from the server listener named by its reference. AJP sets no connection type
        // and no dispatcher configuration class.
        XmlUtils.fillDefault(listenerType);
    	ConnectionDescriptor connectionDescriptor = new ConnectionDescriptor();
        connectionDescriptor.setAccessControlEnabled(listenerType.getServerAccessControl());
        List<String> allowedServers = listenerType.getAllowedServer();
        if (allowedServers != null) {
            for (String allowedServer : allowedServers) {
                connectionDescriptor.addAllowedServer(allowedServer);
            }
        }
        connectionDescriptor.setListenerId(listenerType.getName());
        String serverListenerRefName = listenerType.getServerListenerRef();
        connectionDescriptor.setServerListenerRefName(serverListenerRefName);
        connectionDescriptor.setListenerType("Ajp13Listener");
        connectionDescriptor.setOutputBufferSize(determineAjpOutputBufferSize(listenerType.getOutputBufferSize()));
        connectionDescriptor.setReadTimeout(getReadTimeoutOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setPostdataReadTimeout(listenerType.getPostdataReadTimeout());
        connectionDescriptor.setSecure(getUseSslOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setClientAuth(getUseClientAuthOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setMaxPostSize(listenerType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(listenerType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(listenerType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(listenerType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(listenerType.getMaxQuerystringSize());

        // Runs after setListenerType, so the thread-pool check sees "Ajp13Listener" and rejects
        // auto-tuning or a limit.
        ThreadPoolType tpool = listenerType.getThreadPool();
        setThreadPoolDescription(tpool, connectionDescriptor);
        return connectionDescriptor;
    }

    /**
     * This method make a ConnectionDescriptor which contains TcpListenerType's informations.
     *
     * @param listenerType a TcpListenerType which includes setting information.
     * @return ConnectionDescriptor
     * @throws DescriptorException   if there is a validation problem about Tcp configuration.
     */
    public static ConnectionDescriptor makeTcpListenerDescriptor(TcpListenerType listenerType, ListenersType serverListenersType)
            throws DescriptorException {
        // Follows the same pattern as the AJP path, except for three things. The buffer size
        // follows the socket send buffer. A connection type may be given. A loadable dispatcher
        // configuration class is required, and a missing or unloadable class raises _3388 or
        // _3389.
        XmlUtils.fillDefault(listenerType);
    	ConnectionDescriptor connectionDescriptor = new ConnectionDescriptor();
        connectionDescriptor.setAccessControlEnabled(listenerType.getServerAccessControl());
        List<String> allowedServers = listenerType.getAllowedServer();
        if (allowedServers != null) {
            for (String allowedServer : allowedServers) {
                connectionDescriptor.addAllowedServer(allowedServer);
            }
        }
        connectionDescriptor.setListenerId(listenerType.getName());
        connectionDescriptor.setListenerType("TCPListener");
        String serverListenerRefName = listenerType.getServerListenerRef();
        connectionDescriptor.setServerListenerRefName(serverListenerRefName);
        connectionDescriptor.setOutputBufferSize(determineOutputBufferSize(listenerType.getOutputBufferSize()));
        connectionDescriptor.setReadTimeout(getReadTimeoutOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setPostdataReadTimeout(listenerType.getPostdataReadTimeout());
        connectionDescriptor.setSecure(getUseSslOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setClientAuth(getUseClientAuthOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setMaxPostSize(listenerType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(listenerType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(listenerType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(listenerType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(listenerType.getMaxQuerystringSize());

        WebConnectionType connectionType = listenerType.getConnectionType();
        if (connectionType != null) {
            setConnectionType(connectionType, connectionDescriptor);
        }

        // The listener type "TCPListener" is already set, so auto-tuning or a thread limit here
        // raises _1986.
        ThreadPoolType tpool = listenerType.getThreadPool();
        setThreadPoolDescription(tpool, connectionDescriptor);

        String dispatcherConfigClass = listenerType.getDispatcherConfigClass();
        if (dispatcherConfigClass == null || dispatcherConfigClass.isEmpty()) {
            throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3388, new Object[] { listenerType.getName() }));
        }
        try {
            RootClassLoaderHelper.loader.loadClass(dispatcherConfigClass);
        } catch (ClassNotFoundException e) {
            throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3389, new Object[] { listenerType.getName(),
                    dispatcherConfigClass }));
        }
        connectionDescriptor.setDispatcherConfigClass(dispatcherConfigClass);
        return connectionDescriptor;
    }

    /**
     * Maps the enum onto the descriptor's keep-alive flag. Any value other than KEEP_ALIVE or
     * CLOSE leaves the flag untouched.
     */
    private static void setConnectionType(WebConnectionType connectionType, ConnectionDescriptor connectionDescriptor) {
        if (WebConnectionType.KEEP_ALIVE == connectionType) {
            connectionDescriptor.setKeepAlive(Boolean.TRUE);
        } else if (WebConnectionType.CLOSE == connectionType) {
            connectionDescriptor.setKeepAlive(Boolean.FALSE);
        }
    }

    /**
     * This method make a HttpConnectionDescriptor which contains HttpListenerType's informations.
     *
     * @param listenerType a HttpListenerType which includes setting information.
     * @return HttpConnectionDescriptor
     * @throws DescriptorException   if there is a validation problem about Http configuration.
     */
    public static HttpConnectionDescriptor makeHttpListenerDescriptor(HttpListenerType listenerType, ListenersType serverListenersType)
            throws DescriptorException {
        // This is the only listener kind whose type string, "HttpListener", lets the thread pool
        // use auto-tuning and a limit.
        XmlUtils.fillDefault(listenerType);
    	HttpConnectionDescriptor connectionDescriptor = new HttpConnectionDescriptor();
        connectionDescriptor.setAccessControlEnabled(listenerType.getServerAccessControl());
        List<String> allowedServers = listenerType.getAllowedServer();
        if (allowedServers != null) {
            for (String allowedServer : allowedServers) {
                connectionDescriptor.addAllowedServer(allowedServer);
            }
        }
        connectionDescriptor.setListenerId(listenerType.getName());
        connectionDescriptor.setListenerType("HttpListener");
        String serverListenerRefName = listenerType.getServerListenerRef();
        connectionDescriptor.setServerListenerRefName(serverListenerRefName);
        connectionDescriptor.setOutputBufferSize(determineOutputBufferSize(listenerType.getOutputBufferSize()));
        connectionDescriptor.setReadTimeout(getReadTimeoutOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setPostdataReadTimeout(listenerType.getPostdataReadTimeout());
        connectionDescriptor.setSecure(getUseSslOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setClientAuth(getUseClientAuthOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setMaxPostSize(listenerType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(listenerType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(listenerType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(listenerType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(listenerType.getMaxQuerystringSize());

        if (listenerType.isSetCompression()) {
            CompressionType compressionType = listenerType.getCompression();
            connectionDescriptor.setCompressMimeTypeList(compressionType.getMimeType());
            connectionDescriptor.setMaxNonChunkedCompressSize(compressionType.getMaxNonchunkedCompressionSize());
        }

        WebConnectionType connectionType = listenerType.getConnectionType();
        if (connectionType != null) {
            setConnectionType(connectionType, connectionDescriptor);
        }

        // check for ADMIN-HTTP
        boolean isAdminHttp = "ADMIN-HTTP".equals(listenerType.getName());
        // ADMIN-HTTP must reference the server's base listener, or "BASE" when no base is
        // declared, or SSL_WEBADMIN; anything else raises _1042. This repeats the rule in
        // validateHttpListener so that descriptors built directly by this method also obey it.
        if (isAdminHttp) {
        	String baseListenerName = serverListenersType.getBase();
        	if (baseListenerName == null) {
        		baseListenerName = "BASE";
        	}
        	if (!serverListenerRefName.equals(baseListenerName) && !serverListenerRefName.equals("SSL_WEBADMIN")) {
        		throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1042, new Object[] { baseListenerName, "SSL_WEBADMIN" }));
        	}
            connectionDescriptor.setAdminHttp(true);
        }

        setThreadPoolDescription(listenerType.getThreadPool(), connectionDescriptor);

        // HTTP/2 is enabled only when its element is present; the descriptor is flagged first,
        // then given the copied settings.
        if (listenerType.isSetHttp2()) {
            connectionDescriptor.setSupportHttp2(true);
            setHttp2Descriptor(listenerType.getHttp2(), connectionDescriptor);
        }

        return connectionDescriptor;
    }

    /**
     * Copies four HTTP/2 settings into a fresh descriptor; the binding's ack timeout is stored
     * through setSettingsTimeout.
     */
    private static void setHttp2Descriptor(Http2Type http2Type, HttpConnectionDescriptor connectionDescriptor) {
        Http2Descriptor http2Descriptor = new Http2Descriptor();
        http2Descriptor.setSettingsEnablePush(http2Type.getSettingsEnablePush());
        http2Descriptor.setSettingsMaxConcurrentStreams(http2Type.getSettingsMaxConcurrentStreams());
        http2Descriptor.setSettingsMaxFrameSize(http2Type.getSettingsMaxFrameSize());
        http2Descriptor.setSettingsTimeout(http2Type.getSettingsAckTimeout());
        connectionDescriptor.setHttp2Descriptor(http2Descriptor);
    }

    /**
     * This method set a ThreadPoolDescription instance which is made by using informations of setting on ThreadPoolType
     * to ConnectionDescription instance which is given from load method's parameter.
     *
     * @param tpool     ThreadPoolType which contains information of ThreadPool.
     * @param cDesc     ConnectionDescriptor which is subject to be added ThreadPool descriptor information.
     * @throws DescriptorException if auto-tuning or a limit is configured for a listener other than an HttpListener.
     */
    private static void setThreadPoolDescription(ThreadPoolType tpool, ConnectionDescriptor cDesc) throws DescriptorException {
        // Auto-tuning and a non-zero limit are accepted only for "HttpListener", and otherwise
        // raise _1986 naming the listener id. For example, a limit of 5 on a TCP listener fails,
        // while limit 0 with auto-tuning off skips the check. When accepted, both values are
        // copied; otherwise they keep the descriptor's defaults.
        ThreadPoolDescriptor tpoolDesc = new ThreadPoolDescriptor();

        boolean useAutoTuning = tpool.getUseAutoTuning();
        int limit = tpool.getLimit();
        if (useAutoTuning || limit != 0) {
            String listenerType = cDesc.getListenerType();
            if (!listenerType.equals("HttpListener")) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1986, new Object[] { cDesc.getListenerId() }));
            }

            tpoolDesc.setUseAutoTuning(useAutoTuning);
            tpoolDesc.setLimit(tpool.getLimit());
        }
        tpoolDesc.setMaxIdleTime(tpool.getMaxIdleTime());
        tpoolDesc.setMaxQueue(tpool.getMaxQueue());
        tpoolDesc.setMaxThreadNum(tpool.getMax());
        tpoolDesc.setMinThreadNum(tpool.getMin());

        // A missing thread-state-notify element is replaced by an empty one, so every pool still
        // gets a notify descriptor built from defaults.
        ThreadStateNotifyType threadStateNotifyType = tpool.getThreadStateNotify();
        if (threadStateNotifyType == null) {
            threadStateNotifyType = new ThreadStateNotifyType();
        }

        ThreadStateNotifyDescriptor tsnDesc = makeThreadStateNotifyDescriptor(threadStateNotifyType);
        tpoolDesc.setThreadStateNotifyDescriptor(tsnDesc);

        cDesc.setThreadPoolDescriptor(tpoolDesc);
    }


    /**
     * This method make a ThreadStateNotifyDescriptor which contains ThreadStateNotifyType's informations.
     *
     * @param threadStateNotifyType a ThreadStateNotifyType which includes setting information.
     * @return ThreadStateNotifyDescriptor
     */
    private static ThreadStateNotifyDescriptor makeThreadStateNotifyDescriptor(ThreadStateNotifyType threadStateNotifyType) {
        // Defaults are filled first, so fields absent from the XML are read after filling. The
        // notify threshold ratio is stored through setNotifyThreshold and the active-timeout
        // notification through setEmailNotification.
        XmlUtils.fillDefault(threadStateNotifyType);
    	ThreadStateNotifyDescriptor tsnDesc = new ThreadStateNotifyDescriptor();

        tsnDesc.setMaxThreadActiveTime(threadStateNotifyType.getMaxThreadActiveTime());
        tsnDesc.setNotifySubject(threadStateNotifyType.getNotifySubject());
        tsnDesc.setNotifyThreshold(threadStateNotifyType.getNotifyThresholdRatio());
        tsnDesc.setRestartSubject(threadStateNotifyType.getRestartSubject());
        tsnDesc.setRestartThreshold(threadStateNotifyType.getRestartThresholdRatio());
        tsnDesc.setInterruptThread(threadStateNotifyType.getInterruptThread());
        tsnDesc.setEmailNotification(threadStateNotifyType.getActiveTimeoutNotification());
        return tsnDesc;
    }

    /**
     * A WebtoB thread pool has a single size, so the minimum and maximum are both set to that
     * number. For example, a number of 10 gives a pool of exactly 10. No auto-tuning or limit
     * check applies.
     */
    private static void setThreadPoolDescription(WebtobThreadPoolType threadPoolType, ConnectionDescriptor cDesc) {
        ThreadPoolDescriptor threadPoolDescriptor = new ThreadPoolDescriptor();

        int number = threadPoolType.getNumber();
        threadPoolDescriptor.setMinThreadNum(number);
        threadPoolDescriptor.setMaxThreadNum(number);

        ThreadStateNotifyType threadStateNotifyType = threadPoolType.getThreadStateNotify();
        if (threadStateNotifyType == null){
            // Here a missing notify element comes from the binding factory instead of the
            // constructor, and is then default-filled in makeThreadStateNotifyDescriptor.
            threadStateNotifyType = ObjectFactoryHelper.getJeusDDObjectFactory().createThreadStateNotifyType();
        }

        ThreadStateNotifyDescriptor tsnDesc = makeThreadStateNotifyDescriptor(threadStateNotifyType);
        threadPoolDescriptor.setThreadStateNotifyDescriptor(tsnDesc);
        cDesc.setThreadPoolDescriptor(threadPoolDescriptor);
    }

    /**
     * Makes backup descriptor if backup exists.
     *
     * @param webtobConnectorType      WebtobConenctor
     * @param primaryWebtoBDescriptor  primary descriptor of WebtoB
     * @throws DescriptorException if there is a error about Webtob backup information.
     */
    private static void makeWebtobBackupDescriptors(WebtobConnectorType webtobConnectorType, WebtoBConnectionDescriptor primaryWebtoBDescriptor) throws DescriptorException {
        // Nothing happens when no backup is configured. Otherwise both primary and backup are
        // marked as having a backup. The backup copies identity, secure flag, buffer size,
        // timeouts, wjp version, hth count, registration id and reconnect values from the primary.
        // Only its address comes from the backup element.
        WebtobBackupType webtobBackupType = webtobConnectorType.getWebtobBackup();
        if (webtobBackupType != null) {
            primaryWebtoBDescriptor.setBackExist();
            WebtoBConnectionDescriptor backupDescriptor = new WebtoBConnectionDescriptor();
            backupDescriptor.setBackExist();
            backupDescriptor.setListenerId(primaryWebtoBDescriptor.getListenerId());
            backupDescriptor.setListenerType(primaryWebtoBDescriptor.getListenerType());
            backupDescriptor.setSecure(primaryWebtoBDescriptor.isSecure());

            // outputBufferSize, postdataReadTimeout, wjpVersion, threadPool is same as primary's
            backupDescriptor.setOutputBufferSize(primaryWebtoBDescriptor.getOutputBufferSize());
            // The same ThreadPoolDescriptor object is attached to both primary and backup, so a
            // change made through either one is visible through the other.
            backupDescriptor.setPostdataReadTimeout(primaryWebtoBDescriptor.getPostdataReadTimeout());
            backupDescriptor.setWjpVersion(primaryWebtoBDescriptor.getWjpVersion());
            backupDescriptor.setThreadPoolDescriptor(primaryWebtoBDescriptor.getThreadPoolDescriptor());

            backupDescriptor.setHthCount(primaryWebtoBDescriptor.getHthCount());
            if(webtobBackupType.isSetDomainSocketAddress()) {
                WebtobDomainSocketAddressType domainSocketAddressType = webtobBackupType.getDomainSocketAddress();
                // A backup with a domain-socket address uses WEBTOB home and IPC base port, with
                // the port defaulting as for the primary. Otherwise the backup is taken to have a
                // network address, and its port and IP are copied.
                backupDescriptor.setUseDomainSocket(true);
                backupDescriptor.setWebtobHome(domainSocketAddressType.getWebtobHome());
                if (domainSocketAddressType.isSetWebtobIpcbaseport())
                    backupDescriptor.setWebtobIpcbaseport(domainSocketAddressType.getWebtobIpcbaseport());
                else
                    backupDescriptor.setWebtobIpcbaseport((Integer) XmlUtils.getDefaultValue(domainSocketAddressType.getClass(), "webtobIpcbaseport", Integer.class));
            }else {
                WebtobIpAddressType networkAddressType = webtobBackupType.getNetworkAddress();
                backupDescriptor.setPort(networkAddressType.getPort());
                backupDescriptor.setWebServerAddress(networkAddressType.getIpAddress());
            }

            backupDescriptor.setRegistrationId(primaryWebtoBDescriptor.getRegistrationId());
            // Read timeout and reconnect settings come from the primary descriptor as already
            // finished, so they must be set before this method is called at the end of
            // makeWebtoBConnectionDescriptor.
            backupDescriptor.setReadTimeout(primaryWebtoBDescriptor.getReadTimeout());
            backupDescriptor.setReconnectCountForBackup(primaryWebtoBDescriptor.getReconnectCountForBackup());
            backupDescriptor.setReconnectInterval(primaryWebtoBDescriptor.getReconnectInterval());
            primaryWebtoBDescriptor.setBackupServerDescriptor(backupDescriptor);
        }
    }

    /**
     * Each configured host is built and added in document order, and any host with an explicit
     * port turns on the container-wide port-mapping flag. A default host named DEFAULT_HOST is
     * always built last from the null type, so it takes only container-wide settings.
     */
    private static void processVirtualHostConfigurations(WebContainerType webContainerType, WebContainerDescriptor webContainerDescriptor) throws DescriptorException {
        for (VirtualHostType virtualHostType : webContainerType.getVirtualHost()) {
            VirtualHostDescriptor vhd = makeVirtualHostDescriptor(virtualHostType, webContainerDescriptor);
            webContainerDescriptor.addVirtualHostDescriptor(vhd);
            if (vhd.hasPortMapping()) {
                webContainerDescriptor.setHasVirtualHostHostNameAndPortMapping();
            }
        }

        // set default virtual host descriptor
        VirtualHostDescriptor defaultVirtualHostDescriptor = makeVirtualHostDescriptor(null, webContainerDescriptor);
        webContainerDescriptor.setDefaultVirtualHostDescriptor(defaultVirtualHostDescriptor);
    }

    /**
     * A null type means the default host and is given the reserved name DEFAULT_HOST. An
     * explicitly configured host may not use that name (_1012), and may not have a null or empty
     * name (_1340). The reserved-name check runs first, but a null name passes it, because equals
     * on the literal returns false for null.
     */
    public static VirtualHostDescriptor makeVirtualHostDescriptor(VirtualHostType virtualHostType, WebContainerDescriptor webContainerDescriptor) throws DescriptorException {
        String virtualHostName;
        if (virtualHostType != null) {
            virtualHostName = virtualHostType.getVirtualHostName();
            if ("DEFAULT_HOST".equals(virtualHostName)) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1012));
            }
            if (virtualHostName == null || virtualHostName.isEmpty()) {
                throw new DescriptorException(JeusMessage_WebContainer0._1340, virtualHostName);
            }
        } else {
            virtualHostName = "DEFAULT_HOST";
        }
        VirtualHostDescriptor virtualHostDescriptor = new VirtualHostDescriptor(virtualHostName);

        if (virtualHostType != null) {
            // A missing access-log element is created, default-filled and written back into the
            // binding object, so the caller's VirtualHostType is changed as a side effect.
            AccessLogType accessLogType = virtualHostType.getAccessLog();
            if (accessLogType == null) {
                accessLogType = jeusObjectFactory.createAccessLogType();
                XmlUtils.fillDefault(accessLogType);
                virtualHostType.setAccessLog(accessLogType);
            }
            virtualHostDescriptor.setAccessLogType(accessLogType);
            virtualHostDescriptor.setProperties(virtualHostType.getProperties());

            List<String> hostNameAndPorts = virtualHostType.getHostName();
            // Every host-name entry is kept as written. An entry whose parsed port is greater than
            // zero also marks the descriptor as port-mapped, and processVirtualHostConfigurations
            // reports that to the container.
            for (String hostNameAndPort : hostNameAndPorts) {
                HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(hostNameAndPort, 0);
                if (hostInfo.getPort() > 0) {
                    virtualHostDescriptor.setHasPortMapping();
                }
                virtualHostDescriptor.addHostNameAndPort(hostNameAndPort);
            }
        }

        // With its own encoding element, a host falls back separately for request and response. A
        // missing request-encoding part copies all three container request values, and a missing
        // response-encoding part copies both container response values. Without an encoding
        // element, all five values come from the container descriptor.
        if (virtualHostType != null && virtualHostType.isSetEncoding()) {
            WebContainerEncodingType encodingType = virtualHostType.getEncoding();
            RequestEncodingType requestEncodingType = encodingType.getRequestEncoding();
            if (requestEncodingType != null) {
                virtualHostDescriptor.setDefaultRequestEncoding(requestEncodingType.getDefault());
                virtualHostDescriptor.setClientOverrideRequestEncoding(requestEncodingType.getClientOverride());
                virtualHostDescriptor.setForcedRequestEncoding(requestEncodingType.getForced());
            } else {
                virtualHostDescriptor.setDefaultRequestEncoding(webContainerDescriptor.getDefaultRequestEncoding());
                virtualHostDescriptor.setClientOverrideRequestEncoding(webContainerDescriptor.getClientOverrideRequestEncoding());
                virtualHostDescriptor.setForcedRequestEncoding(webContainerDescriptor.getForcedRequestEncoding());
            }
            EncodingSubType response = encodingType.getResponseEncoding();
            if (response != null) {
                virtualHostDescriptor.setDefaultResponseEncoding(response.getDefault());
                virtualHostDescriptor.setForcedResponseEncoding(response.getForced());
            } else {
                virtualHostDescriptor.setDefaultResponseEncoding(webContainerDescriptor.getDefaultResponseEncoding());
                virtualHostDescriptor.setForcedResponseEncoding(webContainerDescriptor.getForcedResponseEncoding());
            }
        } else {
            virtualHostDescriptor.setDefaultRequestEncoding(webContainerDescriptor.getDefaultRequestEncoding());
            virtualHostDescriptor.setForcedRequestEncoding(webContainerDescriptor.getForcedRequestEncoding());
            virtualHostDescriptor.setClientOverrideRequestEncoding(webContainerDescriptor.getClientOverrideRequestEncoding());
            virtualHostDescriptor.setDefaultResponseEncoding(webContainerDescriptor.getDefaultResponseEncoding());
            virtualHostDescriptor.setForcedResponseEncoding(webContainerDescriptor.getForcedResponseEncoding());
        }

        // Cookie encoding falls back to the container's values both when the host has no cookie
        // policy and when its policy lacks a write-value-on-header element.
        if (virtualHostType != null && virtualHostType.isSetCookiePolicy()) {
            HttpCookiePolicyType c = virtualHostType.getCookiePolicy();
            if (c.isSetWriteValueOnHeaderPolicy()) {
                WriteValueOnHeaderPolicyType writeValueOnHeaderPolicyType = c.getWriteValueOnHeaderPolicy();
                virtualHostDescriptor.setCookieValueApplyEncodingRule(writeValueOnHeaderPolicyType.getApplyUrlEncodingRule());
                virtualHostDescriptor.setCookieValueCharsetEncoding(writeValueOnHeaderPolicyType.getCharsetEncoding());
            } else {
                // use web container configuration
                virtualHostDescriptor.setCookieValueApplyEncodingRule(webContainerDescriptor.getCookieValueApplyEncodingRule());
                virtualHostDescriptor.setCookieValueCharsetEncoding(webContainerDescriptor.getCookieValueCharsetEncoding());
            }
        } else {
            // use web container configuration
            virtualHostDescriptor.setCookieValueApplyEncodingRule(webContainerDescriptor.getCookieValueApplyEncodingRule());
            virtualHostDescriptor.setCookieValueCharsetEncoding(webContainerDescriptor.getCookieValueCharsetEncoding());
        }

        if (virtualHostType != null && virtualHostType.isSetAttachStacktraceOnError()) {
            // An explicit host setting overrides the container's stack-trace flag, which
            // convertJaxbToDescriptor set before virtual hosts were processed.
            virtualHostDescriptor.setAttachStacktraceOnError(virtualHostType.getAttachStacktraceOnError());
        } else {
            // use web container configuration
            virtualHostDescriptor.setAttachStacktraceOnError(webContainerDescriptor.isAttachStacktraceOnError());
        }
        return virtualHostDescriptor;
    }

    /**
     * Request-URL, request and response encodings are each applied only when their element exists.
     * An absent part leaves the descriptor's existing values in place, and those are what virtual
     * hosts later inherit.
     */
    private static void processEncoding(WebContainerType webMain, WebContainerDescriptor desc) {
        EncodingType encodingType = webMain.getEncoding();
        if (encodingType != null) {
            EncodingSubType requestUrl = encodingType.getRequestUrlEncoding();
            if (requestUrl != null) {
                desc.setDefaultRequestUrlEncoding(requestUrl.getDefault());
                desc.setForcedRequestUrlEncoding(requestUrl.getForced());
            }
            RequestEncodingType requestEncodingType = encodingType.getRequestEncoding();
            if (requestEncodingType != null) {
                desc.setDefaultRequestEncoding(requestEncodingType.getDefault());
                desc.setClientOverrideRequestEncoding(requestEncodingType.getClientOverride());
                desc.setForcedRequestEncoding(requestEncodingType.getForced());
            }
            EncodingSubType response = encodingType.getResponseEncoding();
            if (response != null) {
                desc.setDefaultResponseEncoding(response.getDefault());
                desc.setForcedResponseEncoding(response.getForced());
            }
        }
    }

    /**
     * Collects JSP engine settings into a string map under fixed keys. Text settings are added
     * only when non-null, and boolean settings only when explicitly set, stored through
     * String.valueOf. The reloading period is written only together with the graceful-reloading
     * flag. Without a JSP engine element, setJspConfig is not called at all.
     */
    private static void getJspConfig(WebContainerType webMain, WebContainerDescriptor desc) {
        JspEngineType jspEngineType = webMain.getJspEngine();
        if (jspEngineType != null) {
            Map<String, String> jspConfig = new HashMap<String, String>();
            String value = null;
            if ((value = jspEngineType.getCompileEncoding()) != null) {
                jspConfig.put("CompileEncoding", value);
            }
            if ((value = jspEngineType.getCompileOption()) != null) {
                jspConfig.put("CompileOption", value);
            }
            if ((value = jspEngineType.getCompileOutputDir()) != null) {
                jspConfig.put("jeus.servlet.jsp.CompileOutputDir", value);
            }
            if ((value = jspEngineType.getJavaCompiler()) != null) {
                jspConfig.put("JavaCompiler", value);
            }
            if ((value = jspEngineType.getJspWorkDir()) != null) {
                jspConfig.put("jeus.servlet.jsp.JspWorkDir", value);
            }
            if (jspEngineType.isSetKeepGenerated()) {
                jspConfig.put("KeepGenerated", String.valueOf(jspEngineType.getKeepGenerated()));
            }
            if (jspEngineType.isSetCheckIncludedJspfile()) {
                jspConfig.put("CheckIncludedJspFile", String.valueOf(jspEngineType.getCheckIncludedJspfile()));
            }
            if (jspEngineType.isSetUseInMemoryCompilation()) {
                jspConfig.put("jeus.servlet.jsp.useInMemoryCompilation", String.valueOf(jspEngineType.getUseInMemoryCompilation()));
            }
            if (jspEngineType.isSetGracefulJspReloading()) {
                jspConfig.put("GracefulJspReloading", String.valueOf(jspEngineType.getGracefulJspReloading()));
                jspConfig.put("GracefulJspReloadingPeriod", String.valueOf(jspEngineType.getGracefulJspReloadingPeriod()));
            }
            desc.setJspConfig(jspConfig);
        }
    }

    /**
     * Suppresses the unchecked warnings caused by iterating the raw header-field list and casting
     * each element.
     */
    @SuppressWarnings("unchecked")
    private static void getResponseHeader(WebContainerType webMain, WebContainerDescriptor desc) throws DescriptorException {
        // When a response-header element exists, a descriptor is always attached, even if it has
        // no custom headers. Each header field is added with its name and value in list order.
        ResponseHeaderType responseHeader = webMain.getResponseHeader();
        if (responseHeader != null) {
            ResponseHeaderDescriptor responseHeaderDescriptor = new ResponseHeaderDescriptor();
            CustomHeaderType customHeader = responseHeader.getCustomHeader();
            if (customHeader != null) {
                List headerFields = customHeader.getHeaderField();
                if (headerFields != null) {
                    for (Iterator iterator = headerFields.iterator(); iterator.hasNext();) {
                        HeaderFieldType headerField = (HeaderFieldType) iterator.next();
                        responseHeaderDescriptor.addCustomHeaderField(headerField.getFieldName(), headerField.getFieldValue());
                    }
                }
            }
            desc.setResponseHeaderDescriptor(responseHeaderDescriptor);
        }
    }

}
