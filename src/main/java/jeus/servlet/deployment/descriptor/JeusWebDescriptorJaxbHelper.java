/*
 * Converts a parsed JAXB context element of the web deployment descriptor into a ContextDescriptor
 * through the single static method getContextDescriptor. Each setting is read from the
 * ContextType, and where an element is absent the method uses one of three fallbacks: a schema
 * default looked up through XmlUtils.getDefaultValue, a fixed value, or the value already held by
 * the enclosing VirtualHostDescriptor. Nested JAXB objects such as user logging, auto-reload,
 * async thread pools, websocket and executor settings go through XmlUtils.fillDefault before their
 * getters are read. The JSP config map is built after the encoding step because it copies the
 * response encodings resolved there.
 */
package jeus.servlet.deployment.descriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.util.XmlUtils;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.AddedClasspathType;
import jeus.xml.binding.jeusDD.AliasType;
import jeus.xml.binding.jeusDD.AliasingType;
import jeus.xml.binding.jeusDD.AllowIndexingType;
import jeus.xml.binding.jeusDD.AsyncConfigType;
import jeus.xml.binding.jeusDD.AutoReloadType;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.DenyDownloadType;
import jeus.xml.binding.jeusDD.DistributedWebSocketUserPropertiesType;
import jeus.xml.binding.jeusDD.EncodingSubType;
import jeus.xml.binding.jeusDD.FileCachingType;
import jeus.xml.binding.jeusDD.HttpCookiePolicyType;
import jeus.xml.binding.jeusDD.JndiRefType;
import jeus.xml.binding.jeusDD.JspEngineType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.PropertiesType;
import jeus.xml.binding.jeusDD.RequestURLMappingEncodingType;
import jeus.xml.binding.jeusDD.ResourceServletType;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.WebAppEncodingType;
import jeus.xml.binding.jeusDD.WebAppRequestEncodingType;
import jeus.xml.binding.jeusDD.WebCommonLogType;
import jeus.xml.binding.jeusDD.WebContainerManagedThreadPoolType;
import jeus.xml.binding.jeusDD.WebSecurityType;
import jeus.xml.binding.jeusDD.WebSocketExecutorType;
import jeus.xml.binding.jeusDD.WebSocketType;
import jeus.xml.binding.jeusDD.WebinfFirstType;
import jeus.xml.binding.jeusDD.WriteValueOnHeaderPolicyType;

public class JeusWebDescriptorJaxbHelper {
	/**
	 * contextType is dereferenced at once, and virtualHostDescriptor is read whenever encoding,
	 * cookie policy or stack-trace settings are absent, so both must be non-null in those cases.
	 * The only DescriptorException raised in this method comes from a non-integer token in the
	 * keep-alive error response codes.
	 */
	public static ContextDescriptor getContextDescriptor(ContextType contextType,
			VirtualHostDescriptor virtualHostDescriptor) throws DescriptorException {
		ContextDescriptor contextDescriptor = new ContextDescriptor();
		contextDescriptor.setContextPath(contextType.getContextPath());

		// user logging
		if (contextType.isSetUserLog()) {
			WebCommonLogType userLog = contextType.getUserLog();
			// The logging object is run through XmlUtils.fillDefault before it is stored, as is
			// done below for the other nested types that are read field by field.
			XmlUtils.fillDefault(userLog);
			contextDescriptor.setLogging(userLog);
		}

		// Unlike most flags here, an unset enable-jsp takes the schema default for ContextType's
		// enableJsp field rather than false or the virtual host's value.
		if (contextType.isSetEnableJsp())
			contextDescriptor.setEnableJSP(contextType.getEnableJsp());
		else
			contextDescriptor.setEnableJSP((Boolean) XmlUtils.getDefaultValue(contextType.getClass(), "enableJsp", Boolean.class));

		/**reload conf*/
		AutoReloadType autoreloadConf = contextType.getAutoReload();

		// Without an auto-reload element none of the four reload setters is called, so the
		// descriptor keeps whatever values it started with.
		if (autoreloadConf != null) {
			XmlUtils.fillDefault(autoreloadConf);
			contextDescriptor.setAutoReload(autoreloadConf.getEnableReload());
			contextDescriptor.setUseJvmHotSwap(autoreloadConf.getUseJvmHotswap());
			contextDescriptor.setCheckOnDemand(autoreloadConf.getCheckOnDemand());
			contextDescriptor.setReloadTimeOut(autoreloadConf.getReloadTimeout());
		}

		/*Fill to ContextDescriptor webinf-first-related fields*/
		if (contextType.isSetWebinfFirst()) {
			WebinfFirstType type = contextType.getWebinfFirst();

			boolean enabled = type.isEnabled();
			contextDescriptor.setWebinfFirst(enabled);

			// Excluded packages are recorded only when webinf-first is enabled; a disabled element
			// that lists packages leaves the exclusion list untouched.
			if (enabled && type.isSetExcludedPackage()) {
				List<String> packages = type.getExcludedPackage();
				contextDescriptor.setWebinfFirstExcludedPackage(packages);
			}
		} else {
			contextDescriptor.setWebinfFirst(false);
		}

		/**max instance pool size*/
		if (contextType.isSetMaxInstancePoolSize())
			contextDescriptor.setMaxInstancePoolSize(contextType.getMaxInstancePoolSize());
		else
			contextDescriptor.setMaxInstancePoolSize((Integer) XmlUtils.getDefaultValue(contextType.getClass(), "maxInstancePoolSize", Integer.class));

		/** added classpath */
		AddedClasspathType _addedClasspath = contextType.getAddedClasspath();

		// Entries are appended one by one in document order; an element with an empty list adds
		// nothing.
		if (_addedClasspath != null) {
			List<String> paths = _addedClasspath.getClassPath();
			for (String path : paths)
				contextDescriptor.addAddedClassPath(path);
		}

		/**use jeus login manager for login authentication */
		if (contextType.isSetUseJeusLoginManager())
			contextDescriptor.setUsingJeusLoginManager(contextType.getUseJeusLoginManager());
		else
			contextDescriptor.setUsingJeusLoginManager(false);

		AllowIndexingType allowIndexingType = contextType.getAllowIndexing();
		if (allowIndexingType != null) {
			List<String> _dirs = allowIndexingType.getDirectory();
			for (String _dir : _dirs) {
				contextDescriptor.addAllowIndexing(_dir);
			}
		}

		// Each deny-download entry is tagged by its kind, so the descriptor receives pairs such as
		// ("extension", value), with all files passed first, then all extensions, then all
		// directories.
		DenyDownloadType denyDownloadType = contextType.getDenyDownload();
		if (denyDownloadType != null) {
			/* file(s) */
			List<String> files = denyDownloadType.getFile();
			for (String file : files) {
				contextDescriptor.addDenyDownload("file", file);
			}

			/* extension(s) */
			List<String> extensions= denyDownloadType.getExtension();
			for (String extension : extensions) {
				contextDescriptor.addDenyDownload("extension", extension);
			}

			/* directory(s) */
			List<String> directories = denyDownloadType.getDirectory();
			for (String directory : directories) {
				contextDescriptor.addDenyDownload("directory", directory);
			}
		}

		// Alias pairs are passed in document order, so a name that appears twice reaches
		// addAliasing in two separate calls.
		AliasingType aliasType = contextType.getAliasing();
		if (aliasType != null) {
			for (AliasType alias : aliasType.getAlias()) {
				String aliasName = alias.getAliasName();
				String realPath = alias.getRealPath();
				contextDescriptor.addAliasing(aliasName, realPath);
			}
		}

		FileCachingType fileCachingType = contextType.getFileCaching();
		if (fileCachingType != null) {
			FileCachingDescriptor fcDesc = new FileCachingDescriptor();
			// Both limits are converted to text with String.valueOf because FileCachingDescriptor
			// takes them as strings.
			fcDesc.setMaxCacheMemory(String.valueOf(fileCachingType.getMaxCacheMemory()));
			fcDesc.setMaxIdleTime(String.valueOf(fileCachingType.getMaxIdleTime()));

			List<String> dirs = fileCachingType.getDirectory();
			for (String dir : dirs) {
				fcDesc.addCachingDirectory(dir);
			}

			contextDescriptor.setFileCaching(fcDesc);
		}

		// The schema default from ResourceServletType is set first and overwritten only when a
		// resource-servlet element exists and sets the threshold explicitly.
		contextDescriptor.setSendFileSizeThreshold((Long) XmlUtils.getDefaultValue(ResourceServletType.class, "sendfileSizeThreshold", Long.class));
		ResourceServletType resourceServletType = contextType.getResourceServlet();
		if (resourceServletType != null && resourceServletType.isSetSendfileSizeThreshold()) {
			contextDescriptor.setSendFileSizeThreshold(resourceServletType.getSendfileSizeThreshold());
		}

		/** Set the env-entry type to the context descriptor*/
		contextDescriptor.setEnvType(contextType.getEnv());

		/** Set the ejb-ref type to the context descriptor*/
		JndiRefType _ejbRefs = contextType.getEjbRef();

		// The JNDI reference groups are passed on as raw JAXB objects without a null check,
		// whether or not the element is present.
		contextDescriptor.setEjbRefType(_ejbRefs);

		/** Set the resource-ref type with the dd information to the context descriptor*/
		JndiRefType _resRefs = contextType.getResRef();

		contextDescriptor.setResRefType(_resRefs);

		/** Set the resource-env-ref type with the dd information to the context descriptor*/
		JndiRefType _resEnvRefs = contextType.getResEnvRef();

		contextDescriptor.setResEnvRefType(_resEnvRefs);

		/** Set the message-destination-ref type with the dd information to the context descriptor*/
		JndiRefType _msgDestRefs = contextType.getMessageDestinationRef();

		contextDescriptor.setMessageDestRefType(_msgDestRefs);

		contextDescriptor.setServiceRefType(contextType.getServiceRef());

		// Keep-generated and fast-deploy are only set when present, so otherwise the descriptor
		// keeps its own initial values for them.
		if (contextType.isSetKeepGenerated()) {
			contextDescriptor.setKeepGenerated(contextType.getKeepGenerated());
		}

		if (contextType.isSetFastDeploy())
			contextDescriptor.setFastDeploy(contextType.getFastDeploy());

		/**
		 * fill context properties
		 */
		PropertiesType _properties = contextType.getProperties();

		if (_properties != null)
			contextDescriptor.setProperties(_properties);

		/* set encoding information */
		WebAppEncodingType appEncodingType = contextType.getEncoding();
		// Encoding has three cases: no encoding element copies all five values from the virtual
		// host; an encoding element missing its request or response part copies only that part
		// from the virtual host; a present part uses the context's own values, even where
		// individual fields in it are null.
		if (appEncodingType != null) {
			WebAppRequestEncodingType requestEncodingType = appEncodingType.getRequestEncoding();

			if (requestEncodingType != null) {
				contextDescriptor.setForcedRequestEncoding(requestEncodingType.getForced());
				contextDescriptor.setClientOverrideRequestEncoding(requestEncodingType.getClientOverride());
				contextDescriptor.setDefaultRequestEncoding(requestEncodingType.getDefault());

				// process URL mapping tags
				List<RequestURLMappingEncodingType> urlMappingEncodingType = requestEncodingType.getUrlMapping();
				for (RequestURLMappingEncodingType urlMappingEncoding : urlMappingEncodingType) {
					String path = urlMappingEncoding.getServletPath();
					String encoding = urlMappingEncoding.getEncoding();

					contextDescriptor.addUrlMappingRequestEncoding(path, encoding);
				}

				// Called once after every URL-mapping pair has been added, so the maps are built
				// from the complete list; it is not reached when request encoding comes from the
				// virtual host.
				contextDescriptor.buildUrlMappingRequestEncodingMaps();
			} else {
				// no <request-encoding> tag in jeus-web-dd. get parent's values
				contextDescriptor.setForcedRequestEncoding(virtualHostDescriptor.getForcedRequestEncoding());
				contextDescriptor.setClientOverrideRequestEncoding(virtualHostDescriptor.getClientOverrideRequestEncoding());
				contextDescriptor.setDefaultRequestEncoding(virtualHostDescriptor.getDefaultRequestEncoding());
			}

			EncodingSubType responseEncoding = appEncodingType.getResponseEncoding();

			if (responseEncoding != null) {
				contextDescriptor.setForcedResponseEncoding(responseEncoding.getForced());
				contextDescriptor.setDefaultResponseEncoding(responseEncoding.getDefault());
			} else {
				// no <response-encoding> tag in jeus-web-dd. get parent's values
				contextDescriptor.setForcedResponseEncoding(virtualHostDescriptor.getForcedResponseEncoding());
				contextDescriptor.setDefaultResponseEncoding(virtualHostDescriptor.getDefaultResponseEncoding());
			}
		} else {
			// no <encoding> tag in jeus-web-dd. get parent's values
			contextDescriptor.setForcedRequestEncoding(virtualHostDescriptor.getForcedRequestEncoding());
			contextDescriptor.setClientOverrideRequestEncoding(virtualHostDescriptor.getClientOverrideRequestEncoding());
			contextDescriptor.setDefaultRequestEncoding(virtualHostDescriptor.getDefaultRequestEncoding());

			contextDescriptor.setForcedResponseEncoding(virtualHostDescriptor.getForcedResponseEncoding());
			contextDescriptor.setDefaultResponseEncoding(virtualHostDescriptor.getDefaultResponseEncoding());
		}

		// Cookie values follow the same fallback pattern: the virtual host supplies both values
		// unless a write-value-on-header-policy element exists, and in that case the charset
		// always comes from it while the URL-encoding rule is taken only if set.
		if (contextType.isSetCookiePolicy()) {
			HttpCookiePolicyType cookiePolicyType = contextType.getCookiePolicy();

			if (cookiePolicyType.isSetWriteValueOnHeaderPolicy()) {
				WriteValueOnHeaderPolicyType writeValueOnHeaderPolicyType = cookiePolicyType.getWriteValueOnHeaderPolicy();

				if (writeValueOnHeaderPolicyType.isSetApplyUrlEncodingRule()) {
					contextDescriptor.setCookieValueApplyEncodingRule(writeValueOnHeaderPolicyType.getApplyUrlEncodingRule());
				}
				contextDescriptor.setCookieValueCharsetEncoding(writeValueOnHeaderPolicyType.getCharsetEncoding());
			} else {
				contextDescriptor.setCookieValueApplyEncodingRule(virtualHostDescriptor.isCookieValueApplyEncodingRule());
				contextDescriptor.setCookieValueCharsetEncoding(virtualHostDescriptor.getCookieValueCharsetEncoding());
			}
		} else {
			contextDescriptor.setCookieValueApplyEncodingRule(virtualHostDescriptor.isCookieValueApplyEncodingRule());
			contextDescriptor.setCookieValueCharsetEncoding(virtualHostDescriptor.getCookieValueCharsetEncoding());
		}

		/* context JspEngine */
		JspEngineType jspEngineType = contextType.getJspEngine();
		// Keys mix short names and fully qualified property names, and each is added only when its
		// element is set, so an absent jsp-engine leaves a map holding at most the two response
		// encodings.
		Map<String, String> jspConfig = new HashMap<String, String>();
		if (jspEngineType != null) {
			if (jspEngineType.isSetKeepGenerated())
				jspConfig.put("KeepGenerated", String.valueOf(jspEngineType.getKeepGenerated()));
			if (jspEngineType.isSetCompileEncoding())
				jspConfig.put("CompileEncoding", jspEngineType.getCompileEncoding());
			if (jspEngineType.isSetJavaCompiler())
				jspConfig.put("JavaCompiler", jspEngineType.getJavaCompiler());
			if (jspEngineType.isSetCheckIncludedJspfile())
				jspConfig.put("CheckIncludedJspFile", String.valueOf(jspEngineType.getCheckIncludedJspfile()));
			if (jspEngineType.isSetUseInMemoryCompilation())
				jspConfig.put("jeus.servlet.jsp.useInMemoryCompilation", String.valueOf(jspEngineType.getUseInMemoryCompilation()));

			if (jspEngineType.isSetJspWorkDir())
				jspConfig.put("jeus.servlet.jsp.JspWorkDir", jspEngineType.getJspWorkDir());

			if (jspEngineType.isSetCompileOutputDir())
				jspConfig.put("jeus.servlet.jsp.CompileOutputDir", jspEngineType.getCompileOutputDir());

			if (jspEngineType.isSetCompileOption())
				jspConfig.put("CompileOption", jspEngineType.getCompileOption());

			if (jspEngineType.isSetGracefulJspReloading())
				jspConfig.put("GracefulJspReloading", String.valueOf(jspEngineType.getGracefulJspReloading()));

			if (jspEngineType.isSetGracefulJspReloadingPeriod())
				jspConfig.put("GracefulJspReloadingPeriod", String.valueOf(jspEngineType.getGracefulJspReloadingPeriod()));
		}

		// This must follow the encoding step above, since it reads the response encodings already
		// resolved from either the context or the virtual host.
		if (contextDescriptor.getDefaultResponseEncoding() != null) {
			jspConfig.put("jeus.servlet.jsp.DefaultResponseEncoding", contextDescriptor.getDefaultResponseEncoding());
		}

		if (contextDescriptor.getForcedResponseEncoding() != null) {
			jspConfig.put("jeus.servlet.jsp.ForcedResponseEncoding", contextDescriptor.getForcedResponseEncoding());
		}
		contextDescriptor.setJspConfig(jspConfig);

		if (contextType.isSetAttachStacktraceOnError())
			contextDescriptor.setAttachStacktrace(contextType.getAttachStacktraceOnError());
		else
			contextDescriptor.setAttachStacktrace(virtualHostDescriptor.isAttachStacktraceOnError());

		String keepAliveErrorResponseCodes;
		// An unset element yields null, which skips parsing entirely.
		if(!contextType.isSetKeepAliveErrorResponseCodes()){
			keepAliveErrorResponseCodes = null;
		}else{
			keepAliveErrorResponseCodes = contextType.getKeepAliveErrorResponseCodes();
		}

		if (keepAliveErrorResponseCodes != null) {
			final String DELIMITER = ",";
			// For example "500,503" adds 500 and 503, and since StringTokenizer drops empty tokens
			// "500,,503" does the same; a token with a space such as " 503" fails Integer.valueOf
			// and aborts the whole method.
			StringTokenizer tokenizer = new StringTokenizer(keepAliveErrorResponseCodes, DELIMITER);
			while (tokenizer.hasMoreTokens()) {
				String code = tokenizer.nextToken();
				try {
					contextDescriptor.addKeepAliveErrorResponseCode(Integer.valueOf(code));
				} catch (NumberFormatException e) {
					// Only the text of the NumberFormatException becomes the message; codes added
					// before the bad token stay on a descriptor that is never returned.
					throw new DescriptorException(e.toString());
				}
			}
		}

		/** Set the session-config type to the context descriptor */
		SessionConfigType sessionConfig = contextType.getSessionConfig();
		contextDescriptor.setSessionDescType(sessionConfig);

		if (contextType.isSetTargetSessionCluster())
			contextDescriptor.setTargetSessionClusterName(contextType.getTargetSessionCluster());

		if(contextType.isSetJavaSecurityPermission()){
			contextDescriptor.setJavaSecurityPermission(contextType.getJavaSecurityPermission().getSecurityPermissionSpec());
		}



		// The factory creates empty JAXB objects that are used in place of absent async, executor
		// and distributed-user-properties elements, so the code below reads both cases the same
		// way.
		ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
		AsyncConfigType asyncConfigType;
		if (contextType.isSetAsyncConfig()) {
			asyncConfigType = contextType.getAsyncConfig();
		} else {
			asyncConfigType = objectFactory.createAsyncConfigType();
		}

		// Whether the async element is absent or only lacks the timeout, the schema default for
		// asyncTimeoutMillis applies.
		if (asyncConfigType.isSetAsyncTimeoutMillis()) {
			contextDescriptor.setAsyncTimeoutMillis(asyncConfigType.getAsyncTimeoutMillis());
		} else {
			contextDescriptor.setAsyncTimeoutMillis((Long) XmlUtils.getDefaultValue(asyncConfigType.getClass(), "asyncTimeoutMillis", Long.class));
		}

		// One defaulted pool type is built up front and shared by the background and dispatch
		// pools when either is not configured; each pool still gets its own
		// WebContainerManagedThreadPoolDescriptor wrapper.
		WebContainerManagedThreadPoolType defaultManagedThreadPoolType = objectFactory.createWebContainerManagedThreadPoolType();
		XmlUtils.fillDefault(defaultManagedThreadPoolType);

		WebContainerManagedThreadPoolType backgroundThreadPoolType;
		if (asyncConfigType.isSetBackgroundThreadPool()) {
			backgroundThreadPoolType = asyncConfigType.getBackgroundThreadPool();
			XmlUtils.fillDefault(backgroundThreadPoolType);
		} else {
			backgroundThreadPoolType = defaultManagedThreadPoolType;
		}
		contextDescriptor.setAsyncBackgroundThreadPoolDescriptor(new WebContainerManagedThreadPoolDescriptor(backgroundThreadPoolType));

		WebContainerManagedThreadPoolType dispatchThreadPoolType;
		if (asyncConfigType.isSetDispatchThreadPool()) {
			dispatchThreadPoolType = asyncConfigType.getDispatchThreadPool();
			XmlUtils.fillDefault(dispatchThreadPoolType);
		} else {
			dispatchThreadPoolType = defaultManagedThreadPoolType;
		}
		contextDescriptor.setAsyncDispatchThreadPoolDescriptor(new WebContainerManagedThreadPoolDescriptor(dispatchThreadPoolType));

		if (contextType.isSetWebSecurity()) {
			WebSecurityType webSecurityType = contextType.getWebSecurity();

			if (webSecurityType.isSetRedirectStrategyRef()) {
				contextDescriptor.setRedirectStrategyRefClass(webSecurityType.getRedirectStrategyRef());
			}
		}

		WebSocketDescriptor webSocketDescriptor = new WebSocketDescriptor();

		WebSocketType webSocketType;
		if (contextType.isSetWebsocket()) {
			webSocketType = contextType.getWebsocket();
		} else {
			// Unlike the other absent elements, the websocket type is created with its constructor
			// rather than the object factory, then filled like a configured one.
			webSocketType = new WebSocketType();
		}
		XmlUtils.fillDefault(webSocketType);

		webSocketDescriptor.setMaxIncomdingBinaryMessageBufferSize(webSocketType.getMaxIncomingBinaryMessageBufferSize());
		webSocketDescriptor.setMaxIncomdingTextMessageBufferSize(webSocketType.getMaxIncomingTextMessageBufferSize());

		// send timeouts are only passed on when configured explicitly
		if (webSocketType.isSetBlockingSendTimeoutInMillis())
			webSocketDescriptor.setBlockingSendTimeoutInMillis(webSocketType.getBlockingSendTimeoutInMillis());
		if (webSocketType.isSetAsyncSendTimeoutInMillis())
			webSocketDescriptor.setAsyncSendTimeoutInMillis(webSocketType.getAsyncSendTimeoutInMillis());

		webSocketDescriptor.setMaxSessionIdleTimeoutInMillis(webSocketType.getMaxSessionIdleTimeoutInMillis());
		webSocketDescriptor.setMonitoringPeriodInMillis(webSocketType.getMonitoringPeriodInMillis());

		WebSocketExecutorType webSocketExecutorType;
		if (webSocketType.isSetWebsocketExecutor()) {
			webSocketExecutorType = webSocketType.getWebsocketExecutor();
		} else {
			webSocketExecutorType = objectFactory.createWebSocketExecutorType();
		}

		XmlUtils.fillDefault(webSocketExecutorType);

		// The executor's keep-alive time, queue size and max and min counts map onto the
		// ThreadPoolDescriptor's idle time, queue limit and thread bounds.
		ThreadPoolDescriptor threadPoolDescriptor = new ThreadPoolDescriptor();
		threadPoolDescriptor.setMaxIdleTime(webSocketExecutorType.getKeepAliveTime());
		threadPoolDescriptor.setMaxQueue(webSocketExecutorType.getQueueSize());
		threadPoolDescriptor.setMaxThreadNum(webSocketExecutorType.getMax());
		threadPoolDescriptor.setMinThreadNum(webSocketExecutorType.getMin());

		webSocketDescriptor.setWebSocketExecutorDescriptor(threadPoolDescriptor);

		DistributedWebSocketUserPropertiesType distributedWebSocketUserPropertiesType;
		if (webSocketType.isSetDistributedUserProperties()) {
			distributedWebSocketUserPropertiesType = webSocketType.getDistributedUserProperties();
		} else {
			distributedWebSocketUserPropertiesType = objectFactory.createDistributedWebSocketUserPropertiesType();
		}

		// With no distributed-user-properties element the flag is whatever isEnabled returns for a
		// factory-created object, while the write-through policy is passed only when set.
		webSocketDescriptor.setDistributedUserPropertiesEnabled(distributedWebSocketUserPropertiesType.isEnabled());
		if (distributedWebSocketUserPropertiesType.isSetUseWriteThroughPolicy()) {
			webSocketDescriptor.setIsUseWriteThroughPolicy(distributedWebSocketUserPropertiesType.getUseWriteThroughPolicy());
		}

		contextDescriptor.setWebSocketDescriptor(webSocketDescriptor);

		// The source ContextType is kept on the descriptor next to the values extracted from it.
		contextDescriptor.setJeusWebDDJaxb(contextType);

		contextDescriptor.setNodeJavaContext(contextType.isSetNodeJavaContext() ? contextType.getNodeJavaContext() : false);

		return contextDescriptor;
	}

}
