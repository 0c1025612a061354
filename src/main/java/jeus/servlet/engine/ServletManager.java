/*
 * Keeps the servlets, URL mappings, filters and JSP set-up of one web context, and answers which
 * execution wrapper serves a request path. The constructor chains the path, prefix, extension,
 * servlet-name and redirect mappers into one ServletMapper, and initialize() then adds the
 * resource servlet and the welcome-file mapper. initialize() must run before descriptors are
 * applied, because it creates the JSP engine and the shared JspServlet that later steps use.
 * Servlets are stored by name and grouped by load-on-startup value so preloadServlets() can start
 * them in ascending order. Filter definitions become FilterConfigImpl objects, and filter mappings
 * go into a before list or an after list. destroy() tears everything down and clears the context
 * reference.
 */
package jeus.servlet.engine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.UnavailableException;
import javax.servlet.descriptor.JspPropertyGroupDescriptor;

import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.servlet.RegistrationType;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ServletDescriptor;
import jeus.servlet.engine.mapper.ExtensionMapper;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.engine.mapper.PathMapper;
import jeus.servlet.engine.mapper.PrefixMapper;
import jeus.servlet.engine.mapper.RedirectMapper;
import jeus.servlet.engine.mapper.ServletMapper;
import jeus.servlet.engine.mapper.ServletNameMapper;
import jeus.servlet.engine.mapper.UrlPathMapper;
import jeus.servlet.engine.mapper.WelcomeFileMapper;
import jeus.servlet.filter.DynamicFilterRegistrationImpl;
import jeus.servlet.filter.FilterConfigImpl;
import jeus.servlet.filter.FilterDef;
import jeus.servlet.filter.FilterMap;
import jeus.servlet.filter.FilterRegistrationImpl;
import jeus.servlet.filter.util.URLPattern;
import jeus.servlet.jsp.JspConfig;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspPropertyMapper;
import jeus.servlet.jsp.JspServletWrapper;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.JspGracefulReloader;
import jeus.servlet.loader.JspReloader;
import jeus.servlet.loader.ServletReloader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.ServletInternalDelegate;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.servlets.JspServlet;
import jeus.servlet.servlets.ResourceServlet;
import jeus.servlet.servlets.WorkerServlet;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Holds per-context state only, except JSP_EXTENSION, which is static. Descriptor servlets are
 * added with onDeploy true, so they can merge into existing entries and join load-on-startup
 * buckets.
 */
public class ServletManager {
	/**
	 * Static, so every ServletManager in the JVM shares this one map. Entries are only added, by
	 * initJspEngine(), and each key is the same string as its value, e.g. ".jsp" -> ".jsp".
	 */
	public static final HashMap<String, String> JSP_EXTENSION = new HashMap<String, String>();
	
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.engine");

	private ContextLoader contextLoader;

	private Context context;
	private jeus.servlet.jsp.JspEngine jspEngine;
	private JspConfig jspConfig;

	/**
	 * Set when a descriptor names the JSP servlet class. A second such descriptor makes
	 * initJspServlet() throw StartingException.
	 */
	private boolean userJspServletRegistered;
	/**
	 * Descriptor of the user-declared JSP servlet. createJspServletConfig() copies its async,
	 * load-on-startup and multipart settings into every jsp-file servlet config.
	 */
	private ServletDescriptor userJspServletDescription;

	/**
	 * Descriptors whose servlet class equals either of these two names are handled as the built-in
	 * JSP servlet, not as ordinary servlets.
	 */
	private static final String JSP_SERVLET_NAME = "jeus.servlet.servlets.JspServlet";
	private static final String OLD_JSP_SERVLET_NAME = "jeus.servlet.servlets.UserJspServlet";

	/**
	 * Servlet wrappers keyed by servlet name. The same map instance is handed to the
	 * ServletNameMapper, so later registrations are visible there too.
	 */
	private final ConcurrentMap<String, ServletWrapper> servlets;

	private PathMapper<ExecutionWrapper> pathMapper;
	private PrefixMapper<ExecutionWrapper> prefixMapper;
	private ExtensionMapper<ExecutionWrapper> extensionMapper;
	private ServletNameMapper servletNameMapper;
	private WelcomeFileMapper welcomeFileMapper;
	/**
	 * Chains the individual mappers. The constructor adds five, and initialize() appends the
	 * welcome-file mapper last.
	 */
	private ServletMapper<ExecutionWrapper> servletMapper;

	private ResourceServlet resourceServlet;

	/**
	 * Set by addMapping("/"). When non-null, lookupServlet() and getDefaultServlet() return it
	 * instead of resourceServlet.
	 */
	private ExecutionWrapper userDefaultServlet;
	@SuppressWarnings("unused")
	private ExecutionWrapper workerServlet;

	// key : loadOnStartup value, value : servlets having that value
	private final Map<Integer, List<ServletWrapper>> loadOnStartupServlets = new HashMap<Integer, List<ServletWrapper>>();

	/**
	 * Created lazily by addRepresentativeServletMBean(). On destroy() its delegates are destroyed,
	 * unless the context is the old side of a graceful redeployment.
	 */
	private Map<String, ServletInternalDelegate> representativeServletMBeans;
	
	/**
	 * Gets the same entries as representativeServletMBeans.
	 * rollbackComponentRepresentativeMBeanReferences() uses it to point the delegates back at this
	 * manager's servlet MBeans.
	 */
	private Map<String, ServletInternalDelegate> representativeServletMBeansForRollback;

	// Filter
	private final Map<String, FilterConfigImpl> filterConfigs;
	// Filter definitions by filter name
	private final Map<String, FilterDef> filterDefs;
	
	
	/**
	 * Filter mappings added with isMatchAfter false. getFilterMaps() puts them ahead of
	 * filterMaps.
	 */
	private final List<FilterMap> beforeFilterMaps;
	/**
	 * Filter mappings added with isMatchAfter true. This includes every mapping that comes from a
	 * descriptor.
	 */
	private final List<FilterMap> filterMaps;

	private JspServlet jspServlet;

	/**
	 * Jsp-file servlets registered by addJsp(). Each one is also stored in servlets under the same
	 * name.
	 */
	private Map<String, JspServletWrapper> jspServlets = new ConcurrentHashMap<String, JspServletWrapper>();

	
	/**
	 * Builds the filter collections and the mappers, but not the JSP engine, the resource servlet
	 * or the welcome-file mapper; initialize() creates those.
	 */
	ServletManager(final Context context, ContextLoader contextLoader) {
		this.filterDefs = new HashMap<String, FilterDef>();
		this.filterConfigs = new HashMap<String, FilterConfigImpl>();

		this.beforeFilterMaps = new ArrayList<FilterMap>();
		this.filterMaps = new ArrayList<FilterMap>();

		this.context = context;
		this.contextLoader = contextLoader;

		pathMapper = new PathMapper<ExecutionWrapper>();
		prefixMapper = new PrefixMapper<ExecutionWrapper>();
		extensionMapper = new ExtensionMapper<ExecutionWrapper>();

		servlets = new ConcurrentHashMap<String, ServletWrapper>();
		// The name mapper is given the same map object that addServlet() and addJsp() fill later.
		servletNameMapper = new ServletNameMapper(servlets);
		servletMapper = new ServletMapper<ExecutionWrapper>();
		servletMapper.add(pathMapper);
		servletMapper.add(prefixMapper);
		servletMapper.add(extensionMapper);
		servletMapper.add(servletNameMapper);
		servletMapper.add(new RedirectMapper(context));
	}

	/**
	 * Must run before initServletByDescriptorAll(), setWelcomeFiles() and
	 * isEmptyWelcomeFileList(). Those rely on jspServlet, jspEngine and welcomeFileMapper, which
	 * stay null until this method runs.
	 */
	public void initialize() {
		if (context.enableJSP()) {
			initJspEngine();
		} else {
			if (logger.isLoggable(JeusMessage_WebContainer2._3049_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3049_LEVEL, JeusMessage_WebContainer2._3049, context.getContextName());
			}
		}

		// The built-in resource servlet serves as the fallback default servlet. If its init fails,
		// the stack trace is printed and the instance is still used.
		resourceServlet = new ResourceServlet();
		try {
			resourceServlet.init(new ServletConfigImpl(context, ResourceServlet.class.getName()));
		} catch (ServletException se) {
			se.printStackTrace();
		}

		// The welcome-file mapper gets the resource servlet and the three mappers used by this
		// manager.
		welcomeFileMapper = new WelcomeFileMapper(context, resourceServlet, pathMapper, prefixMapper, extensionMapper);
		servletMapper.add(welcomeFileMapper);
	}

	/**
	 * Builds JspConfig and JspEngine from the context's JSP settings, maps the JSP extensions to
	 * one shared JspServlet, and maps XML property-group patterns to their own JspServlet
	 * instances.
	 */
	private void initJspEngine() {
		Map<String, String> jspConf = context.getJSPConfig();
		// The loader's class path is put into the JSP config map before JspConfig reads it.
		jspConf.put("classpath", contextLoader.getClassPath());

		jspConfig = new JspConfig(jspConf, context);
		jspEngine = new JspEngine(context, jspConfig);
		
		jspEngine.init();

			// One JspServlet instance handles both "*.jsp" and "*.jspx". The same instance is
			// later used for user-declared JSP servlet mappings and for property-group patterns.
			jspServlet = new JspServlet(context, this);
			addMapping("*.jsp", jspServlet);
			JSP_EXTENSION.put(".jsp", ".jsp");
			addMapping("*.jspx", jspServlet);
			JSP_EXTENSION.put(".jspx", ".jspx");
			
			// When file-name case is ignored, the other seven upper/lower-case spellings of "jsp"
			// are mapped as well. The "jspx" spellings are not added.
			if(jspConfig.isFilenameCaseIgnored()){
				addMapping("*.jsP", jspServlet);
				addMapping("*.jSp", jspServlet);
				addMapping("*.jSP", jspServlet);
				addMapping("*.Jsp", jspServlet);
				addMapping("*.JsP", jspServlet);
				addMapping("*.JSp", jspServlet);
				addMapping("*.JSP", jspServlet);
				JSP_EXTENSION.put(".jsP", ".jsP");
				JSP_EXTENSION.put(".jSp", ".jSp");
				JSP_EXTENSION.put(".jSP", ".jSP");
				JSP_EXTENSION.put(".Jsp", ".Jsp");
				JSP_EXTENSION.put(".JsP", ".JsP");
				JSP_EXTENSION.put(".JSp", ".JSp");
				JSP_EXTENSION.put(".JSP", ".JSP");
			}

		// Property groups with is-xml set to true have each URL pattern mapped to a new JspServlet
		// through addUserJspServletMapping(), with null init params.
		JspPropertyMapper jpm = jspConfig.getJspPropertyMapper();
		for (JspPropertyGroupDescriptor propertyGroupDescriptor : jpm.getPropertyGroups()) {
			String isXml = propertyGroupDescriptor.getIsXml();
			if (isXml != null && Boolean.parseBoolean(isXml)) {
				for (String url : propertyGroupDescriptor.getUrlPatterns())
					addUserJspServletMapping(url, null);
			}
		}
	}

	/**
	 * Deploy Servlet instance using ServletDescriptors.
	 */
	public void initServletByDescriptorAll(Map<String, ServletDescriptor> servletDescriptorMap, Map<String, List<String>> servletMappings, WebModuleDeployer webModuleDeployer)
			throws StartingException {
		// First Deployment for JspServlet to be registered in ServletMapper
		if (context.enableJSP()) {
			// Runs before the loop so that the user's JSP servlet mappings and the engine
			// configuration are in place first. When initServletByDescriptor() later meets the JSP
			// servlet class, it only sets the async flag.
			initJspServlet(servletDescriptorMap.values(), servletMappings);
		}

		// servletMappings may have no entry for a name. initServletByDescriptor() then receives
		// null patterns and adds no URL mappings.
		for (Map.Entry<String, ServletDescriptor> entry : servletDescriptorMap.entrySet()) {
			initServletByDescriptor(entry.getKey(), entry.getValue(), servletMappings.get(entry.getKey()), webModuleDeployer);
		}
	}

	/**
	 * Deploy Jsp Servlet using ServletDescrptor and JspServlet is registered to
	 * ServletMapper.
	 */
	private void initJspServlet(Collection<ServletDescriptor> descriptors, Map<String, List<String>> servletMappings) throws StartingException {
		// Stays null when no descriptor names the JSP servlet class. setupConfiguration() is still
		// called in that case, with null.
		Map<String, String> jspServletInitParams = null;
		for (ServletDescriptor servletDescriptor : descriptors) {
			String servletClass = servletDescriptor.getServletClass();
			if (servletClass != null && (servletClass.equals(JSP_SERVLET_NAME) || servletClass.equals(OLD_JSP_SERVLET_NAME))) {
				// Only one descriptor may name the JSP servlet class. The second one aborts
				// startup with StartingException.
				if (userJspServletRegistered) {
					throw new StartingException(
							JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3073,
									new Object[]{context.getContextName(), JspServlet.class.getName()}));
				}

				List<String> urlPatterns = servletMappings.get(servletDescriptor.getServletName());
				if (urlPatterns != null) {
					// The user's JSP servlet patterns map to the shared jspServlet; no new
					// instance is created for them.
					for (String urlPattern : urlPatterns)
						addMapping(urlPattern, jspServlet);
				}
				jspServletInitParams = servletDescriptor.getInitParamMap();
				userJspServletDescription = servletDescriptor;
				userJspServletRegistered = true;
			}
		}

		try {
			jspEngine.setupConfiguration(jspServletInitParams);
		} catch (ServletException e) {
			// A ServletException from the engine configuration is wrapped so that deployment fails
			// with StartingException.
			throw new StartingException(e);
		}
	}

	/**
	 * Deploy Servlet instance using Descriptor.
	 */
	public void initServletByDescriptor(String servletName, ServletDescriptor servletDescriptor, List<String> urlPatterns, WebModuleDeployer webModuleDeployer) {
		// Takes one of three paths. A servlet class gives a worker, JSP or ordinary servlet. A
		// jsp-file with JSP enabled gives a JspServletWrapper. Anything else gives a wrapper with
		// an empty class name. A jsp-file while JSP is disabled (jspConfig null) also falls into
		// that last path.
		String servletClass = servletDescriptor.getServletClass();
		String jspFile = servletDescriptor.getJSPFile();
		ServletConfigImpl servletConfig;
		ServletWrapper servletWrapper;
		Map<String, String> initParams = servletDescriptor.getInitParamMap();
		String runAs = servletDescriptor.getRunAs();
		// Also decides whether URL patterns are URL-decoded in addServletMappings(): only
		// annotation patterns are decoded.
		boolean isAnnotation = servletDescriptor.getRegistrationType() == RegistrationType.ANNOTATION;

		if (servletClass != null) {
			// the old class name of WorkerServlet is replaced by the current one
			if (servletClass.equals("jeus.servlet.engine.WorkerServlet")) {
				servletDescriptor.setServletClass(WorkerServlet.class.getName());
				servletClass = WorkerServlet.class.getName();
			}
			if (servletClass.equals(WorkerServlet.class.getName())) {
				// The worker servlet never enters the servlets map and gets no MBean. It returns
				// before the enabled, mapping and registration-type steps below.
				addWorkerServlet(servletName, servletClass, initParams, urlPatterns);
				return;
			} else if (servletClass.equals(JSP_SERVLET_NAME) || servletClass.equals(OLD_JSP_SERVLET_NAME)) {
				// Mappings and init params for this class were already applied in
				// initJspServlet(), so only the async flag is left to set.
				jspServlet.setAsyncSupported(servletDescriptor.isAsyncSupported());
				return;
			} else {
				servletConfig = createServletConfig(servletName, servletClass, servletDescriptor.isAsyncSupported(),
						initParams, servletDescriptor.getLoadOnStartUp(), urlPatterns,
						servletDescriptor.getMultipartConfigDescriptor(), runAs);
				// If a wrapper with this name already exists, addServlet() merges the new config
				// into it instead of creating another one.
				servletWrapper = addServlet(servletConfig, webModuleDeployer, true);
			}
		} else if (jspFile != null && jspConfig != null) {
			if (jspConfig.isFilenameCaseIgnored()) {
				// With case ignored, the jsp-file path is lower-cased before it becomes the JSP
				// URI and the exact-path mapping.
				jspFile = StringUtil.toLowerCase(jspFile);
			}
			try {
				servletConfig = createJspServletConfig(servletName, jspFile, servletDescriptor.isAsyncSupported(),
						initParams, servletDescriptor.getLoadOnStartUp(), urlPatterns,
						servletDescriptor.getMultipartConfigDescriptor(), runAs);
				servletWrapper = addJsp(servletConfig, true);
				// addJsp() does not register an MBean itself, so it is done here. addServlet()
				// registers inside its own body.
				servletWrapper.registerMBean(webModuleDeployer);
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3447_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3447_LEVEL, JeusMessage_WebContainer2._3447, servletName, th);
				}
				return;
			}
		} else {
			// no servlet class and no jsp file: registered with an empty class name
			servletConfig = createServletConfig(servletName, "", servletDescriptor.isAsyncSupported(),
					initParams, servletDescriptor.getLoadOnStartUp(), urlPatterns,
						servletDescriptor.getMultipartConfigDescriptor(), runAs);
			// This placeholder has an empty class name. initServletProgrammatically() treats such
			// a wrapper as preliminary and fills in the class later.
			servletWrapper = addServlet(servletConfig, webModuleDeployer, true);
		}
		
		assert (servletConfig != null);
		
		// Enabled is set before addServletMappings(), which checks isEnabled(). A disabled servlet
		// therefore gets no URL mappings.
		servletConfig.setEnabled(servletDescriptor.isEnabled());

		if (urlPatterns != null && !urlPatterns.isEmpty()) {
			servletWrapper.setHasUrlPatternsByDescriptor(true);
			addServletMappings(servletName, urlPatterns, isAnnotation);
		}
		// Annotation-declared servlets are marked so that programmatic addServlet() may still
		// update them. Descriptor-declared ones record which settings the descriptor set
		// explicitly.
		if (isAnnotation) {
			servletConfig.setDeclaredByAnnotation();
		} else {
			servletConfig.setAsyncSupportedSetByDescriptor(servletDescriptor.isAsyncSupportedSetBy());
			servletConfig.setLoadOnStartupSetByDescriptor(servletDescriptor.isLoadOnStartUpSetBy());
		}
		servletConfig.setRegistrationType(servletDescriptor.getRegistrationType());
	}

	/**
	 * Implementation for ServletContext.addServlet() API.
	 */
	public ServletRegistration.Dynamic initServletProgrammatically(String servletName,  String servletClassName, Servlet servletInstance, String runAs, WebModuleDeployer webModuleDeployer) {
		// For a name that already exists, only a preliminary wrapper (no class name) or an
		// annotation-declared one is updated and its dynamic registration returned. Otherwise null
		// is returned. Example: a descriptor entry without servlet-class is stored with "" and
		// then completed here.
		ServletWrapper wrapper = servlets.get(servletName);
		if (wrapper != null) {
			boolean isPreliminary = false;
			if ((wrapper.getClassName() == null) || wrapper.getClassName().isEmpty()) {
				wrapper.updateClassName(servletClassName);
				isPreliminary = true ;
			}
			
			boolean declaredByAnnotation = wrapper.getServletConfig().isDeclaredByAnnotation(); 
			
			//Although the ServletWrapper is created, only the servlet class name is registered yet.
			if (servletInstance != null && (isPreliminary || declaredByAnnotation)) {
				// The given instance replaces lazy creation only in the preliminary or annotation
				// cases. In all other cases the instance is ignored.
				wrapper.setInstance(servletInstance);
			}
			
			if (isPreliminary || declaredByAnnotation) {
				return wrapper.getServletRegistrationDynamic();
			} else {
				// There is already a ServletRegistration associated with
				// the servlet and the servlet was not preliminary, the dynamic
				// registration returns null according to spec API
				return null;
			}
		}
		
		// A new programmatic servlet gets no init params or URL patterns here. Those come later
		// through the returned registration.
		ServletConfigImpl servletConfig = new ServletConfigImpl(context, servletName);
		servletConfig.setServletClassName(servletClassName);
		servletConfig.setRunAsRole(runAs);
		servletConfig.setRegistrationType(RegistrationType.API);
		// onDeploy true files the wrapper under its config's load-on-startup value, if that value
		// is non-negative.
		ServletWrapper servletWrapper = addServlet(servletConfig, webModuleDeployer, true);

		if (servletInstance != null) {
			servletWrapper.setInstance(servletInstance);
		}
		
		return servletWrapper.getServletRegistrationDynamic();
	}

	private ServletConfigImpl createServletConfig(String servletName, String servletClassName, boolean asyncSupported, Map<String, String> initParams, int loadOnStartup, List<String> urlPatterns, MultipartConfigElement multipartConfig, String runAsRole) {
		ServletConfigImpl servletConfig = new ServletConfigImpl(context, servletName);
		servletConfig.setServletClassName(servletClassName);
		servletConfig.setAsyncSupported(asyncSupported);
		servletConfig.setInitParams(initParams);
		servletConfig.setLoadOnStartup(loadOnStartup);
		servletConfig.addUrlPatterns(urlPatterns);
		servletConfig.setMultipartConfig(multipartConfig);
		servletConfig.setRunAsRole(runAsRole);
		return servletConfig;
	}

	/**
	 * Calls the public overload with samename false. It then sets the jsp-file descriptor's own
	 * async, load-on-startup and multipart values, which override the defaults copied from
	 * userJspServletDescription.
	 */
	private ServletConfigImpl createJspServletConfig(String jspName, String jspUri, boolean asyncSupported, Map<String, String> initParams, int loadOnStartup, List<String> urlPatterns, MultipartConfigElement multipartConfig, String runAsRole) throws FileNotFoundException {
		ServletConfigImpl jspServletConfig = createJspServletConfig(jspName, jspUri, initParams, runAsRole, false);
		jspServletConfig.setAsyncSupported(asyncSupported);
		jspServletConfig.setLoadOnStartup(loadOnStartup);
		jspServletConfig.addUrlPatterns(urlPatterns);
		jspServletConfig.setMultipartConfig(multipartConfig);
		return jspServletConfig;
	}
	
	/**
	 * Builds the config for a JSP page servlet. The class name comes from
	 * JspReloader.generateClassName(jspUri, samename), and a null init-param map is replaced with
	 * an empty one.
	 */
	public ServletConfigImpl createJspServletConfig(String jspName, String jspUri, Map<String, String> initParams, String runAs, boolean samename) throws FileNotFoundException {
		WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
		// The "replace" setting for relative paths in URLs canonicalizes the URI before the class
		// name and JSP URI are derived from it.
		if (props.RELATIVE_PATH_IN_URL.value.equals("replace")) {
			jspUri = RequestUtil.canonicalPath(jspUri);
		}
		
		String className = JspReloader.generateClassName(jspUri, samename);
		ServletConfigImpl servletConfig = new ServletConfigImpl(context, jspName);
		servletConfig.setServletClassName(className);
		servletConfig.setJspUri(jspUri);
		if (initParams == null)
			initParams = new HashMap<String, String>();
		servletConfig.setInitParams(initParams);
		servletConfig.setRunAsRole(runAs);

		// Defaults come from the user-declared JSP servlet, if there is one. Callers may overwrite
		// them afterwards.
		if (userJspServletDescription != null) {
			servletConfig.setAsyncSupported(userJspServletDescription.isAsyncSupported());
			servletConfig.setLoadOnStartup(userJspServletDescription.getLoadOnStartUp());
			servletConfig.setMultipartConfig(userJspServletDescription.getMultipartConfigDescriptor());
		}

		return servletConfig;
	}

	/**
	 * Moves a wrapper between load-on-startup buckets. It is first removed from whatever bucket
	 * holds it, and only non-negative values put it back. Example: a call with 3 and then with 1
	 * leaves it only in bucket 1; a later call with -1 removes it from all buckets. Emptied lists
	 * stay in the map.
	 */
	public void prepareLoadOnStartupServlet(ServletWrapper servletWrapper, int loadOnStartup) {
		for (List<ServletWrapper> servletList : loadOnStartupServlets.values()) {
			if (servletList.contains(servletWrapper)) {
				servletList.remove(servletWrapper);
				break;
			}
		}
		if (loadOnStartup >= 0) {
			List<ServletWrapper> servletWrappers;
			if(loadOnStartupServlets.containsKey(loadOnStartup)) {
				servletWrappers = loadOnStartupServlets.get(loadOnStartup);
			} else {
				servletWrappers = new ArrayList<ServletWrapper>();
			}
			servletWrappers.add(servletWrapper);
			loadOnStartupServlets.put(loadOnStartup, servletWrappers);
		}
	}

	/**
	 * Keys are sorted ascending, and each bucket is walked in insertion order. Example: buckets
	 * {5, 0, 2} are preloaded as 0, then 2, then 5.
	 */
	void preloadServlets() {
		if (loadOnStartupServlets.isEmpty()) {
			return;
		}
		List<Integer> orderedKeys = new ArrayList<Integer>(loadOnStartupServlets.keySet());
		Collections.sort(orderedKeys);
		for (Integer key : orderedKeys) {
			for (ServletWrapper servlet : loadOnStartupServlets.get(key)) {
				preloadServletWrapper(servlet);
			}
		}
	}

	/**
	 * When IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING is true, every failure is only logged.
	 * Otherwise a permanent UnavailableException or any other ServletException becomes a
	 * RuntimeException and stops preloading, and a temporary UnavailableException is only logged.
	 * Exceptions thrown from the first catch block are not caught by the Throwable catch below.
	 */
	private void preloadServletWrapper(ServletWrapper servlet) {
		try {
			servlet.preload();
		} catch (ServletException se) {
			WebProperties contextProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
			if (contextProperties.IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING.value) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3705_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3705_LEVEL, JeusMessage_WebContainer2._3705, servlet.getName(),
							se);
				}
			} else {
				if (se instanceof UnavailableException) {
					if (((UnavailableException) se).isPermanent()) {
						throw new RuntimeException(se);
					}
					// Temporarily unavailable: log and go on
					if (logger.isLoggable(JeusMessage_WebContainer2._3707_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3707_LEVEL, JeusMessage_WebContainer2._3707,
								servlet.getName(), se);
					}
				} else {
					throw new RuntimeException(se);
				}
			}
		} catch (Throwable th) {
			// Covers failures that are not ServletException. Unchecked exceptions are rethrown as
			// they are, and checked ones are wrapped.
			WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
			if (!webProperties.IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING.value) {
				if (th instanceof RuntimeException) {
					throw (RuntimeException) th;
				} else {
					throw new RuntimeException(th);
				}
			} else {
				if (logger.isLoggable(JeusMessage_WebContainer2._3705_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3705_LEVEL, JeusMessage_WebContainer2._3705, servlet.getName(),
							th);
				}
			}
		}
	}

	/**
	 * Set Welcome File List.
	 */
	public void setWelcomeFiles(List<String> files) {
		// welcomeFileMapper is null until initialize() has run.
		welcomeFileMapper.setWelcomeFile(files);
	}

	public Context getContext() {
		return context;
	}

	public JspEngine getJspEngine() {
		return jspEngine;
	}

	public ServletWrapper getServletByName(String servletName) {
		return servlets.get(servletName);
	}

	/**
	 * 
	 * @param className
	 *            the className of declared by annotation
	 * @param needUrlPatternProcessing
	 *            whether UrlPattern processing is needed
	 * @param runAsRole
	 *            value in WebServlet Annotation
	 * @return patterns in WebServlet Annotation skip UrlPattern processing if
	 *         needUrlPatternProcessing is false
	 */
	public List<String> getAllUrlPatternsAndUpdateRunAsRole(String className, boolean needUrlPatternProcessing, String runAsRole) {
		// Scans the prefix, extension and path mappers, in that order, for ServletWrapper entries
		// whose class name equals className. Each match gets runAsRole only if it has no run-as
		// role yet. Its pattern is collected only when needUrlPatternProcessing is true. The "/"
		// default servlet is not in these mappers, so it is never returned.
		List<String> urls = new ArrayList<String>();
		for (Map.Entry<String, ExecutionWrapper> entry : prefixMapper.entrySet()) {
			String url = entry.getKey();
			Object obj = entry.getValue();
			if (obj instanceof ServletWrapper) {
				ServletWrapper servletWrapper = (ServletWrapper) obj;
				if (className.equals(servletWrapper.getClassName())) {
					if (servletWrapper.getServletConfig().getRunAsRole() == null) {
						servletWrapper.getServletConfig().setRunAsRole(runAsRole);
					}
					if (needUrlPatternProcessing) {
						urls.add(url);
					}
				}
			}
		}
		for (Map.Entry<String, ExecutionWrapper> entry : extensionMapper.entrySet()) {
			String url = entry.getKey();
			Object obj = entry.getValue();
			if (obj instanceof ServletWrapper) {
				ServletWrapper servletWrapper = (ServletWrapper) obj;
				if (className.equals(servletWrapper.getClassName())) {
					if (servletWrapper.getServletConfig().getRunAsRole() == null) {
						servletWrapper.getServletConfig().setRunAsRole(runAsRole);
					}
					if (needUrlPatternProcessing) {
						urls.add(url);
					}
				}
			}
		}
		for (Map.Entry<String, ExecutionWrapper> entry : pathMapper.entrySet()) {
			String url = entry.getKey();
			Object obj = entry.getValue();
			if (obj instanceof ServletWrapper) {
				ServletWrapper servletWrapper = (ServletWrapper) obj;
				if (className.equals(servletWrapper.getClassName())) {
					if (servletWrapper.getServletConfig().getRunAsRole() == null) {
						servletWrapper.getServletConfig().setRunAsRole(runAsRole);
					}
					if (needUrlPatternProcessing) {
						urls.add(url);
					}
				}
			}
		}
		return urls;
	}

	/**
	 * A servlet mapped to "/" takes precedence over the built-in resource servlet.
	 */
	public ExecutionWrapper getDefaultServlet() {
		if (userDefaultServlet != null) {
			return userDefaultServlet;
		}
		return resourceServlet;
	}

	public ExecutionWrapper getServerDefaultServlet() {
		return resourceServlet;
	}

	/**
	 * Returns an existing wrapper for the name and merges the config into it when onDeploy is
	 * true. Otherwise it creates the wrapper under a lock on this manager. The check is repeated
	 * inside the lock so that two threads cannot both create one, and a wrapper found there is
	 * returned without merging.
	 */
	public ServletWrapper addServlet(ServletConfigImpl servletConfig, WebModuleDeployer webModuleDeployer,
			boolean onDeploy) {
		ServletWrapper wrapper = servlets.get(servletConfig.getServletName());
		if (wrapper != null) {
			if (onDeploy) {
				wrapper.merge(servletConfig);
			}
			return wrapper;
		}

		synchronized (this) {
			wrapper = servlets.get(servletConfig.getServletName());
			if (wrapper != null) {
				return wrapper;
			}
			ServletReloader reloader = new ServletReloader(contextLoader, servletConfig);
			//if without metadata annotation, get servlet's annotated multipart config from its class directly
			if(servletConfig.getMultipartConfig() == null && !context.getWebAppDesc().isMetadataComplete()) {
				servletConfig.setMultipartConfig(reloader.getAnnotatedMultipartConfigElement());
			}
			wrapper = new ServletWrapper(context, servletConfig, reloader);

			// The MBean is registered before the wrapper is put into servlets, so it exists by the
			// time other callers can see the wrapper.
			wrapper.registerMBean(webModuleDeployer);

			if (onDeploy) {
				prepareLoadOnStartupServlet(wrapper, servletConfig.getLoadOnStartup());
			}
			servlets.put(servletConfig.getServletName(), wrapper);

			return wrapper;
		}
	}

	/**
	 * Creates and initializes a WorkerServlet right away and maps its patterns directly. It is
	 * kept out of servlets, load-on-startup and MBeans. Any failure is logged and swallowed.
	 */
	private void addWorkerServlet(String servletName, String servletClass, Map<String, String> params,
			List<String> urlPatterns) {
		try {
			WorkerServlet workerServlet = new WorkerServlet();
			ServletConfigImpl servletConfig = new ServletConfigImpl(context, servletName);
			servletConfig.setServletClassName(servletClass);
			servletConfig.setInitParams(params);

			workerServlet.init(servletConfig);
			this.workerServlet = workerServlet;

			if (urlPatterns != null) {
				for (String urlPattern : urlPatterns) {
					addMapping(urlPattern, workerServlet);
				}
			}
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3447_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3447_LEVEL, JeusMessage_WebContainer2._3447, "WorkerServlet", t);
			}
		}
	}

	/**
	 * Same lookup-then-lock pattern as addServlet(), but an existing wrapper is returned
	 * unchanged. The reloader type depends on whether graceful JSP reloading is configured. The
	 * JSP URI is mapped to the new wrapper, normally as an exact path.
	 */
	public JspServletWrapper addJsp(ServletConfigImpl jspServletConfig, boolean onDeploy) throws IOException {
		JspServletWrapper wrapper = (JspServletWrapper) servlets.get(jspServletConfig.getServletName());
		if (wrapper != null) {
			return wrapper;
		}

		synchronized (this) {
			wrapper = (JspServletWrapper) servlets.get(jspServletConfig.getServletName());
			if (wrapper != null) {
				return wrapper;
			}

			JspReloader reloader = null;
			boolean isGracefulReload = jspEngine.getJspConfig().isGracefulJspReloading();
			if (!isGracefulReload) {
				reloader = new JspReloader(contextLoader, jspServletConfig.getJspUri(), jspServletConfig, jspEngine);
			} else {
				reloader = new JspGracefulReloader(contextLoader, jspServletConfig.getJspUri(), jspServletConfig,
						jspEngine);
			}
			wrapper = new JspServletWrapper(context, jspServletConfig, reloader);

			addMapping(jspServletConfig.getJspUri(), wrapper);

			if (onDeploy) {
				prepareLoadOnStartupServlet(wrapper, jspServletConfig.getLoadOnStartup());
			}

			servlets.put(jspServletConfig.getServletName(), wrapper);
			jspServlets.put(jspServletConfig.getServletName(), wrapper);
			return wrapper;
		}
	}

	private void addUserJspServletMapping(String path, Map<String, String> initParams) {
		if (path.startsWith("/") && path.endsWith("/*"))
			addMapping(path, new JspServlet(context, this, true, initParams));
		else
			addMapping(path, new JspServlet(context, this, false, initParams));
	}

	/**
	 * Patterns for the ResourceServlet class name go to the built-in resourceServlet. Other names
	 * need an existing, enabled wrapper, or nothing is mapped. Decoding happens before trimming. A
	 * relative pattern gets a leading slash, e.g. "foo" becomes "/foo". An empty pattern stays
	 * empty, and addMapping() turns it into the exact path "/".
	 */
	public void addServletMappings(String servletName, Collection<String> urlPatterns, boolean urlDecode) {

		if (urlDecode) {
			List<String> decodedPatterns = new ArrayList<String>(urlPatterns.size());
			for (String pattern : urlPatterns)
				decodedPatterns.add(RequestUtil.simpleDecodeUrl(pattern));
			urlPatterns = decodedPatterns;
		}

		if (ResourceServlet.class.getName().equals(servletName)) {
			for (String urlPattern : urlPatterns) {
				addMapping(urlPattern, resourceServlet);
			}
			return;
		}

		ServletWrapper servletWrapper = servlets.get(servletName);
		if (servletWrapper != null && servletWrapper.getServletConfig().isEnabled()) {
			for (String urlPattern : urlPatterns) {
				urlPattern = urlPattern.trim();
				if (!urlPattern.startsWith("*.") && !urlPattern.startsWith("/") && urlPattern.length() != 0) {
					urlPattern = "/" + urlPattern;
				}
				addMapping(urlPattern, servletWrapper);
			}
		}
	}
	
	/**
	 * return true if urlPattern already exist in mapper and mapped execution wrapper's  name is not servletNameToBeChecked 
	 * 
	 **/	
	public boolean isServletMappingExist(String urlPattern, String servletNameToBeChecked){

		// Normalizes the pattern the same way addServletMappings() does, so both methods compare
		// the same keys.
		urlPattern = urlPattern.trim();
		if (!urlPattern.startsWith("*.") && !urlPattern.startsWith("/") && urlPattern.length() != 0) {
			urlPattern = "/" + urlPattern;
		}
		
		// True if any mapper already holds the pattern for a different servlet name, or for an
		// entry that is not a ServletWrapper.
		if( checkMap(prefixMapper, urlPattern, servletNameToBeChecked) 
				|| checkMap(extensionMapper, urlPattern, servletNameToBeChecked)
				|| checkMap(pathMapper, urlPattern, servletNameToBeChecked) ){
				return true;
		} else {
			/* there is a default execution wrapper and its name is not servletNameToBeChecked */
			if(urlPattern.equals("/") && this.userDefaultServlet != null){
				// servletName is same as current default servlet return false
				if(userDefaultServlet instanceof ServletWrapper && servletNameToBeChecked.equals(userDefaultServlet.getName())){
					return false;
				}else{
					return true;
				}
			} else {
				//no default servlet
				return false;
			}
		}
	}
	
	/**
	 * Returns true only when the pattern is present and its holder is not a ServletWrapper named
	 * servletNameToBeChecked. Example: "/a" held by servlet "s1" gives true when checking "s2" and
	 * false when checking "s1".
	 */
	private boolean checkMap(final UrlPathMapper<ExecutionWrapper> mapper, final String urlPattern, String servletNameToBeChecked){
		if( mapper.isExist(urlPattern) ){
			// get existed one ServletWrapper
			ExecutionWrapper executionWrapper = mapper.get(urlPattern);
			// servlet name is different return true otherwise return false
			if( executionWrapper instanceof ServletWrapper && servletNameToBeChecked.equals(executionWrapper.getName()) ){
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	public void addMapping(String urlPattern, ExecutionWrapper wrapper) {
		urlPattern = urlPattern.trim();
		if (wrapper != null) {
			if (urlPattern.startsWith("/") && urlPattern.endsWith("/*")) {
				prefixMapper.put(urlPattern, wrapper);
			} else if (urlPattern.startsWith("*.")) {
				extensionMapper.put(urlPattern, wrapper);
			} else if (urlPattern.equals("/")) {
				userDefaultServlet = wrapper;
			} else if (urlPattern.equals("")) {
				pathMapper.put("/", wrapper);
			} else if (!urlPattern.equals("/")) {
				pathMapper.put(urlPattern, wrapper);
			}
		}
	}

	/**
	 * Maps every property-group URL pattern to the shared jspServlet. It does nothing when JSP is
	 * disabled, because jspConfig is then null.
	 */
	public void addJspMappings() {
		if (jspConfig != null) {
			assert(jspServlet != null);
			JspPropertyMapper jpm = jspConfig.getJspPropertyMapper();
			for (JspPropertyGroupDescriptor propertyGroupDescriptor : jpm.getPropertyGroups()) {
				for (String url : propertyGroupDescriptor.getUrlPatterns())
					addMapping(url, jspServlet);
			}
		}
	}

	/**
	 * When no mapper matches, the result falls back to the "/" servlet if one is set, or else to
	 * the resource servlet, with the whole lookup path as the match.
	 */
	public MapperResult<ExecutionWrapper> lookupServlet(String lookupPath) {
		MapperResult<ExecutionWrapper> result = servletMapper.lookupServlet(lookupPath);

		if (result == null) {
			if (userDefaultServlet != null) {
				return new MapperResult<ExecutionWrapper>(userDefaultServlet, lookupPath, null);
			} else {
				return new MapperResult<ExecutionWrapper>(resourceServlet, lookupPath, null);
			}
		} else {
			return result;
		}
	}

	/**
	 * Removes every mapping held by this wrapper from the three mappers, then removes the wrapper
	 * by name and destroys it and its MBean.
	 */
	public void removeServlet(ServletWrapper sw) {
		prefixMapper.remove(sw);
		extensionMapper.remove(sw);
		pathMapper.remove(sw);

		removeServlet(sw.getName());
	}

	/**
	 * Does nothing when the name is unknown. Destruction happens only after the wrapper has left
	 * the map.
	 */
	private void removeServlet(String servletName) {
		ServletWrapper wrapper = servlets.remove(servletName);
		if (wrapper != null) {
			wrapper.destroyServlet();
			wrapper.destroyMBean();
		}
	}

	/**
	 * Returns false for an unknown name. Otherwise it unmaps, destroys and removes the servlet.
	 */
	public boolean terminateServlet(String servletName) {
		ServletWrapper wrapper = servlets.get(servletName);
		if (wrapper == null) {
			return false;
		}
		removeServlet(wrapper);
		return true;
	}

	/**
	 * Iterating the ConcurrentHashMap values while removeServlet() removes entries is allowed,
	 * because its iterators do not throw ConcurrentModificationException.
	 */
	private void terminateServlets() {
		for (ServletWrapper wrapper : servlets.values()) {
			removeServlet(wrapper);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Filter related method
	// ////////////////////////////////////////////////////////////////////////

	public void initFiltersByDescriptor(Map<String, FilterDef> commonFilterDefs, List<FilterMap> commonFilterMaps, Map<String, FilterDef> myFilterDefs, List<FilterMap> myFilterMaps) {

		// Initialize filter definitions
		if (commonFilterDefs == null && myFilterDefs == null) {
			// The early return happens only when both definition maps are null; filter mappings
			// are then not processed at all.
			return;
		} else if (commonFilterDefs != null) {
				// Common definitions are added before the module's own, so an own definition with
				// the same name replaces the common one in filterDefs and filterConfigs.
				for(Map.Entry<String, FilterDef> entry: commonFilterDefs.entrySet()) {
					FilterDef filterDef = entry.getValue();
					addFilterDef(filterDef, null);
				}
		}

		if(myFilterDefs != null) {
			for(Map.Entry<String, FilterDef> entry: myFilterDefs.entrySet()) {
				FilterDef filterDef = entry.getValue();
				addFilterDef(filterDef, null);
			}
		}

		// All descriptor mappings are added as match-after, common ones first, so they keep that
		// order within filterMaps.
		addFilterMaps(commonFilterMaps);
		addFilterMaps(myFilterMaps);
	}

	/**
	 * Mirrors initServletProgrammatically(). An existing filter with no class name, or one
	 * declared by annotation, is updated and returned. Any other existing filter gives null. A new
	 * filter gets an API registration type, and null is returned if its config cannot be built.
	 */
	public DynamicFilterRegistrationImpl initFilterProgrammatically(String filterName, String className, Filter filterInstance) {
		if (filterConfigs.containsKey(filterName)) {
			FilterConfigImpl existingFilterConfig = filterConfigs.get(filterName); 
			String filterClassName = existingFilterConfig.getFilterDef().getFilterClass();
			
			boolean isPreliminary = false;
			
			if (filterClassName == null || filterClassName.isEmpty()) {
				existingFilterConfig.getFilterDef().setClassName(className);
				isPreliminary = true;
			}
			
			boolean declaredByAnnotation = (existingFilterConfig.getFilterDef().getRegistrationType() == RegistrationType.ANNOTATION);
			
			//Although the FilterConfig is created, only the filter class name is registered yet.
			if (filterInstance != null && (isPreliminary || declaredByAnnotation)) {
				existingFilterConfig.allocateFilter(filterInstance);
			}
			
			if (isPreliminary || declaredByAnnotation) {
				return existingFilterConfig.getFilterRegistrationDynamic();
			} else {
				// There is already a FilterRegistration associated with
				// the filter and the filter was not preliminary, the dynamic
				// registration returns null according to spec API
				return null;
			}
		}

		FilterDef filterDef = new FilterDef();

		filterDef.setFilterName(filterName);
		filterDef.setClassName(className);
		filterDef.setRegistrationType(RegistrationType.API);

		FilterConfigImpl filterConfig = addFilterDef(filterDef, filterInstance);
		if (filterConfig != null) {
			return filterConfig.getFilterRegistrationDynamic();
		} else {
			return null;
		}
	}

	public ServletRegistration getServletRegistration(String servletName) {
		ServletWrapper servletWrapper = getServletByName(servletName);
		if (servletWrapper == null) {
			return null;
		} else {
			return servletWrapper.getServletRegistration();
		}
	}

	/**
	 * Copies the servlets map first, so the loop works on a stable set. The returned map is a new
	 * HashMap.
	 */
	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		Map<String, ServletWrapper> copiedMap = getServletsMapSnapshot();
		Map<String, ServletRegistrationImpl> registrations = new HashMap<String, ServletRegistrationImpl>();
		for (Map.Entry<String, ServletWrapper> entry : copiedMap.entrySet()) {
			registrations.put(entry.getKey(), entry.getValue().getServletRegistration());
		}
		return registrations;
	}

	private Map<String, ServletWrapper> getServletsMapSnapshot() {
		Map<String, ServletWrapper> copiedMap = new HashMap<String, ServletWrapper>();
		copiedMap.putAll(servlets);
		return copiedMap;
	}

	public FilterRegistration getFilterRegistration(String filterName) {
		FilterConfigImpl filterConfig = filterConfigs.get(filterName);
		if (filterConfig == null) {
			return null;
		} else {
			return filterConfig.getFilterRegistration();
		}
	}

	/**
	 * The returned map is newly built from filterConfigs at the time of the call.
	 */
	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		Map<String, FilterRegistrationImpl> registrations = new HashMap<String, FilterRegistrationImpl>();
		for (Map.Entry<String, FilterConfigImpl> entry : filterConfigs.entrySet()) {
			registrations.put(entry.getKey(), entry.getValue().getFilterRegistration());
		}
		return registrations;
	}

	/**
	 * The definition is stored before the config is built, so it stays in filterDefs even when the
	 * FilterConfigImpl constructor fails. In that case the failure is logged and null is returned.
	 */
	private FilterConfigImpl addFilterDef(FilterDef filterDef, Filter filterInstance) {
		String filterName = filterDef.getFilterName();
		filterDefs.put(filterName, filterDef);
		try {
			FilterConfigImpl filterConfig = new FilterConfigImpl(context, filterDefs.get(filterName), filterInstance);
			filterConfigs.put(filterName, filterConfig);
			
			return filterConfig;
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3954_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3954_LEVEL, JeusMessage_WebContainer2._3954, filterName, t);
			}
			return null;
		}
	}

	public FilterDef findFilterDef(String filterName) {
		return filterDefs.get(filterName);
	}

	/**
	 * Creates FilterMap instance programmatically and adds to filter mappings
	 * 
	 * @param filterName
	 * @param mapping
	 *            url pattern if isUrl otherwise servletName
	 * @param isUrl
	 *            whether the mapping param is url pattern
	 * @param dispatcherTypes
	 * @param isMatchAfter
	 * @exception IllegalArgumentException
	 *                if mapping param is null, url pattern is invalid or no
	 *                filter is defined with the specified name
	 */
	public void createAndAddFilterMap(String filterName, String mapping, boolean isUrl,
			Collection<DispatcherType> dispatcherTypes, boolean isMatchAfter) throws IllegalArgumentException {
		// A null mapping always raises IllegalArgumentException, and a URL mapping must pass
		// URLPattern.isValid. With no dispatcher types, REQUEST is used. addFilterMap() then
		// checks the filter name and the other rules.
		if (mapping == null) {
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3152));
		}
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName(filterName);
		if (isUrl) {
			if (!URLPattern.isValid(mapping)) {
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3153,
						new Object[]{mapping}));
			}
			filterMap.setURLPattern(mapping);
		} else {
			filterMap.setServletName(mapping);
		}
		if (dispatcherTypes == null) {
			filterMap.setDispatcherType(DispatcherType.REQUEST); // Default dispacher
		} else {
			for (DispatcherType dispatcherType : dispatcherTypes) {
				filterMap.setDispatcherType(dispatcherType);
			}
		}
		addFilterMap(filterMap, isMatchAfter);
	}

	/**
	 * Every mapping in the list is added as match-after, in list order.
	 */
	private void addFilterMaps(List<FilterMap> filterMaps) {
		for (FilterMap filterMap : filterMaps) {
			addFilterMap(filterMap, true);
		}
	}

	/**
	 * Every failed check is logged and thrown as IllegalArgumentException. The filter must be
	 * defined, exactly one of servlet name and URL pattern must be set, and a URL pattern must be
	 * valid. Only after that does the mapping join the before or after list.
	 */
	private void addFilterMap(FilterMap filterMap, boolean isMatchAfter) throws IllegalArgumentException {
		String filterName = filterMap.getFilterName();

		if (findFilterDef(filterName) == null) {
			IllegalArgumentException ex = new IllegalArgumentException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3154));
			if (logger.isLoggable(JeusMessage_WebContainer2._3950_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3950_LEVEL, JeusMessage_WebContainer2._3950, filterName, ex);
			}
			throw ex;
		}

		String servletName = filterMap.getServletName();
		String urlPattern = filterMap.getURLPattern();

		if (servletName == null && urlPattern == null) {
			IllegalArgumentException ex = new IllegalArgumentException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3154));
			if (logger.isLoggable(JeusMessage_WebContainer2._3951_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3951_LEVEL, JeusMessage_WebContainer2._3951, ex);
			}
			throw ex;
		}

		if (servletName != null && urlPattern != null) {
			IllegalArgumentException ex = new IllegalArgumentException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3154));
			if (logger.isLoggable(JeusMessage_WebContainer2._3951_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3951_LEVEL, JeusMessage_WebContainer2._3951, ex);
			}
			throw ex;
		}

		if (urlPattern != null && !URLPattern.isValid(urlPattern)) {
			IllegalArgumentException ex = new IllegalArgumentException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3154));
			if (logger.isLoggable(JeusMessage_WebContainer2._3952_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3952_LEVEL, JeusMessage_WebContainer2._3952, urlPattern, ex);
			}
			throw ex;
		}

		if (isMatchAfter) {
			filterMaps.add(filterMap);
		} else {
			beforeFilterMaps.add(filterMap);
		}
	}

	/**
	 * Returns a new list: all match-before mappings in insertion order, then all match-after
	 * mappings in insertion order.
	 */
	public List<FilterMap> getFilterMaps() {
		List<FilterMap> union = new ArrayList<FilterMap>(beforeFilterMaps);
		union.addAll(filterMaps);
		return union;
	}

	/**
	 * Generate the filter instances of all registered FilterConfig objects.
	 */
	public void startFilters() {
		// Calls getFilter() on each config so that filter instances are created at start-up and
		// not on the first request.
		for (String filterName : filterConfigs.keySet()) {
			initFilter(filterName);
		}
	}

	/**
	 * Uses the same failure policy as preloadServletWrapper(). When
	 * IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING is set, everything is logged. Otherwise a
	 * temporary UnavailableException is logged, and any other failure propagates as a
	 * RuntimeException.
	 */
	private void initFilter(String filterName) {
		FilterConfigImpl filterConfig = filterConfigs.get(filterName);
		try {
			filterConfig.getFilter();
		} catch (ServletException se) {
			WebProperties contextProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
			if (contextProperties.IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING.value) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3954_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3954_LEVEL, JeusMessage_WebContainer2._3954, filterName, se);
				}
			} else {
				if (se instanceof UnavailableException) {
					if (((UnavailableException) se).isPermanent()) {
						throw new RuntimeException(se);
					}
					if (logger.isLoggable(JeusMessage_WebContainer2._3959_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3959_LEVEL, JeusMessage_WebContainer2._3959, filterName,
								se);
					}
				} else {
					throw new RuntimeException(se);
				}
			}
		} catch (Throwable th) {
			WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
			if (!webProperties.IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING.value) {
				if (th instanceof RuntimeException) {
					throw (RuntimeException) th;
				} else {
					throw new RuntimeException(th);
				}
			} else {
				if (logger.isLoggable(JeusMessage_WebContainer2._3954_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3954_LEVEL, JeusMessage_WebContainer2._3954, filterName, th);
				}
			}
		}
	}

	/**
	 * Releases each config and then clears the map. Definitions in filterDefs and the filter
	 * mappings are kept.
	 */
	public void stopFilters() {
		for (FilterConfigImpl filterConfig : filterConfigs.values()) {
			filterConfig.release();
		}
		filterConfigs.clear();
	}

	public FilterConfigImpl findFilterConfig(String name) {
		return filterConfigs.get(name);
	}

	public Collection<ServletWrapper> getServletWrappersSnapshot() {
		return getServletsMapSnapshot().values();
	}

	/**
	 * Returns the live internal map, not a copy.
	 */
	public Map<String, FilterConfigImpl> getFilterConfigMap() {
		return filterConfigs;
	}

	/**
	 * Returns the live map, so callers see later additions.
	 */
	public Map<String, JspServletWrapper> getJspServletWrappers() {
		return jspServlets;
	}

	public void clearServletStats() {
		// Walks a copy, so servlets added or removed during the loop do not affect it.
		Collection<ServletWrapper> servletWrappers = getServletWrappersSnapshot();
		for (ServletWrapper servletWrapper : servletWrappers) {
			servletWrapper.clearStatistic();
		}
	}

	/**
	 * Removes all named servlets from servlets first and destroys them afterwards. URL mappings in
	 * the mappers are left as they are.
	 */
	public void removeThoseServlets(Collection<String> removeList) {
		Collection<ServletWrapper> removedServlets = new ArrayList<ServletWrapper>();
		for (String servletName : removeList) {
			removedServlets.add(servlets.remove(servletName));
		}
		for (ServletWrapper removedServlet : removedServlets) {
			removedServlet.destroyServlet();
			removedServlet.destroyMBean();
		}
	}

	/**
	 * Moves MBean delegates over from an older deployment. Each current servlet takes its delegate
	 * out of the given map, which the method changes, and points it at the new MBean. Servlets
	 * without an old delegate but with an MBean get a new delegate. Entries left in the given map
	 * belong to servlets that no longer exist.
	 */
	public void updateAllRepresentiveServletMBeans(Map<String, ServletInternalDelegate> representativeServletMBeansFromOld) {
		for (ServletWrapper servletWrapper : servlets.values()) {
			ServletInternalDelegate servletInternalDelegate = representativeServletMBeansFromOld.remove(servletWrapper.getName());
			if (servletInternalDelegate != null) {
				// Update the real MBean reference of the old delegate
				servletInternalDelegate.setRealMBeanReference(servletWrapper.servletMBean);
			} else {
				// This is a new Servlet
				if (servletWrapper.servletMBean != null) {
					servletInternalDelegate = servletWrapper.makeServletInternalDelegate(context.getWebModuleDeployer().getRepresentativeMBean());
				}
			}
			
			if (servletInternalDelegate != null) {
				addRepresentativeServletMBean(servletWrapper.getName(), servletInternalDelegate);
			}
		}
	}

	public Map<String, ServletInternalDelegate> getRepresentativeServletMBeans() {
		return representativeServletMBeans;
	}

	/**
	 * Both maps are created on first use and get the same delegate under the same name.
	 */
	public void addRepresentativeServletMBean(String name, ServletInternalDelegate delegate) {
		if (representativeServletMBeans == null) {
			representativeServletMBeans = new HashMap<String, ServletInternalDelegate>();
		}
		representativeServletMBeans.put(name, delegate);
		
		if(representativeServletMBeansForRollback == null) {
			representativeServletMBeansForRollback = new HashMap<String, ServletInternalDelegate>();
		}
		representativeServletMBeansForRollback.put(name, delegate);
	}

	/**
	 * Points the recorded delegates back to the MBeans of the servlets of this manager.
	 */
	public void rollbackComponentRepresentativeMBeanReferences() {
		// Only names still present in servlets are re-pointed. Recorded delegates for removed
		// servlets are skipped.
		if (representativeServletMBeansForRollback != null) {
			for (Map.Entry<String, ServletInternalDelegate> entry : representativeServletMBeansForRollback.entrySet()) {
				ServletWrapper servletWrapper = servlets.get(entry.getKey());
				if (servletWrapper != null) {
					entry.getValue().setRealMBeanReference(servletWrapper.servletMBean);
				}
			}
		}
	}

	/**
	 * Stops servlets, filters and the JSP engine. Representative delegates are destroyed unless
	 * this context is the old side of a graceful redeployment. The loader and context are then
	 * nulled, so the manager cannot be used after this.
	 */
	public void destroy() {
		DeploymentContext deploymentContext;
		
		terminateServlets();
		stopFilters();
		
		if (jspEngine != null) {
			jspEngine.destroy();
		}

		deploymentContext = DeploymentContext.currentContext();
		if (DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.OLD_UNDEPLOYMENT != deploymentContext.getGracefulRedeploymentStatus()) {
			if (representativeServletMBeans != null) {
				for (ServletInternalDelegate delegate : representativeServletMBeans.values()) {
					delegate.destroyMBean();
				}
			}
		}

		contextLoader = null;
		context = null;
	}

	/**
	 * Despite the method name, it returns the servlet names, i.e. the keys of servlets, as a new
	 * list.
	 */
	public List<String> getRequestServletUrl() {
		List<String> servletUrlList = new ArrayList<String>();
		for(String servletUrl : servlets.keySet()) {
			servletUrlList.add(servletUrl);
		}
		return servletUrlList;
	}

	/**
	 * Needs initialize() to have created welcomeFileMapper.
	 */
	public boolean isEmptyWelcomeFileList() {
		if (welcomeFileMapper.isEmptyWelcomeFileList()) {
			return true;
		}
		return false;
	}
}
