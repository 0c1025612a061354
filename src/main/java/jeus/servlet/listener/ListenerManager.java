/*
 * Gathers the listener class names of one web context from deployment descriptors, web fragments,
 * container registrations, annotations, TLD files and programmatic registration, then creates and
 * drives those listeners. Callers first record names with the add methods. checkJsfListeners then
 * moves descriptor and TLD names into listenerClasses, and prepareServletContainerInitializer
 * collects initializers. start runs the initializers, creates a ListenerWrapper per collected name
 * in order and fires contextInitialized. The resulting listeners list is the dispatch order for
 * every later context, request and session event; destroy-style events walk it in reverse. As a
 * session-manager listener, the class turns WebSession and binding callbacks into servlet session
 * events for the same list.
 */
package jeus.servlet.listener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestEvent;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import jeus.container.annotation.ClassAnnotationReader;
import jeus.deploy.ValidationException;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.servlet.ListenerInfo;
import jeus.management.j2ee.servlet.RegistrationType;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.service.library.shared.SharedLibraryRef;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.HandlesTypesAnnotationProcessor;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ListenerDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.WebModuleGracefulRedeploymentHttpSessionListener;
import jeus.servlet.listener.el.JeusWeldELContextListener;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.session.support.JeusSessionManagerListenerImpl;
import jeus.sessionmanager.SessionActivationListener;
import jeus.sessionmanager.SessionAttributeListener;
import jeus.sessionmanager.SessionIdListener;
import jeus.sessionmanager.SessionListener;
import jeus.sessionmanager.session.Session;
import jeus.sessionmanager.session.WebSession;
import jeus.util.JeusProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * The session manager calls the notify methods through these interfaces; each one forwards to the
 * wrappers in listeners, so it reaches only listeners created by start.
 */
public class ListenerManager implements SessionListener, SessionAttributeListener, SessionActivationListener,
						SessionIdListener {

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

	/**
	 * Context-data key that start sets while initializers run; addListenerProgrammatically reads
	 * it to decide whether a ServletContextListener may be added.
	 */
	private static final String servletContainerInitializerModeKey = "jeus.servlet.listener.ServletContainerInitializer_onStartup";
	/**
	 * Name registered by addJeusLoginListener; like other addListener names it is created in start
	 * only if added beforehand.
	 */
	private static final String JeusLoginManagerListener = "jeus.servlet.session.support.JeusApplicationLoginListener";
	/**
	 * Known JSF configure listeners; checkJsfListeners keeps at most one of them, the first found.
	 */
	private static final HashSet<String> jsfListeners = new HashSet<String>();
	/**
	 * Default JSF listener names added when the context is a JSF application but none is
	 * configured.
	 */
	private static final List<String> jsf20Listeners;

	private final ContextLoader contextLoader;
	private final Context context;

	/* contains all listeners in context */
	private final List<ListenerWrapper> listeners = new ArrayList<ListenerWrapper>();
	/**
	 * Wrappers already holding an instance supplied by addListenerProgrammatically; start skips
	 * their names, and fireContextInitializedEvent merges them into listeners.
	 */
	private final List<ListenerWrapper> programmaticListeners = new ArrayList<ListenerWrapper>();

	/**
	 * Ordered names that start instantiates; each add method checks it first, so a name appears at
	 * most once.
	 */
	private final List<String> listenerClasses = new ArrayList<String>();
	/**
	 * Non-annotation descriptor names; they reach listenerClasses only through checkJsfListeners,
	 * so start creates none of them unless that method ran first.
	 */
	private final List<String> descriptorListeners = new ArrayList<String>();
	/* webfragment.xml definitions included in descriptorListeners */
	private final List<String> webfragmentxmlListeners = new ArrayList<String>();
	/* Class names registered by the container */
	private final List<String> containerListeners = new ArrayList<String>();
	/* @WebListener definitions */
	private final Set<String> annotatedListeners = new HashSet<String>();

	/**
	 * Names found in TLD files, in discovery order; duplicates are dropped by addTldListener.
	 */
	private final List<String> tldListeners = new ArrayList<String>();
	/**
	 * TLD listener names from jars in the context's excluded set; fireContextInitializedEvent
	 * raises a context flag while each of them is initialized.
	 */
	private final List<String> tldListenersInExcludedJars = new ArrayList<String>();

	private final Collection<ServletContainerInitializer> nonAnnotatedContainerInitializers = new ArrayList<ServletContainerInitializer>();
	/**
	 * LinkedHashMap keeps ServiceLoader discovery order, so onStartup calls follow that order.
	 */
	private final Map<ServletContainerInitializer, Collection<Class>> annotatedContainerInitializersMap = new LinkedHashMap<ServletContainerInitializer, Collection<Class>>();

	/**
	 * Built once by getAllListenerInfos; volatile so a finished list set by one thread is visible
	 * to others.
	 */
	private volatile Collection<ListenerInfo> allListenerInfos;

	/**
	 * Set by start only when the context has a mapped application index; otherwise stays null.
	 */
	private WebModuleGracefulRedeploymentHttpSessionListener gracefulRedeployHttpSessionEventListener;

	static {
		jsfListeners.add("org.apache.myfaces.webapp.StartupServletContextListener");
		jsfListeners.add("com.sun.faces.config.ConfigureListener");
		jsfListeners.add("com.sun.faces.config.GlassFishConfigureListener");
		jsf20Listeners = new ArrayList<String>();
		jsf20Listeners.add("com.sun.faces.config.ConfigureListener");
	}

	public ListenerManager(Context context, ContextLoader contextLoader) {
		this.context = context;
		this.contextLoader = contextLoader;
	}

	/**
	 * ANNOTATION entries go straight into listenerClasses; all others are recorded once in
	 * descriptorListeners. Web-fragment and container entries are also kept in their own lists so
	 * start can restore the registration type. A null list is ignored.
	 */
	public void addListeners(List<ListenerDescriptor> listenerDescriptors) {
		if (listenerDescriptors == null) {
			return;
		}

		for (ListenerDescriptor desc : listenerDescriptors) {
			String className = desc.getListenerClass();
			if (desc.getRegistrationType() == RegistrationType.ANNOTATION) {
				addAnnotatedListener(className);
			} else if (!descriptorListeners.contains(className)) {
				descriptorListeners.add(className);
				if (desc.getRegistrationType() == RegistrationType.WEB_FRAGMENT_XML) {
					webfragmentxmlListeners.add(className);
				} else if (desc.getRegistrationType() == RegistrationType.CONTAINER) {
					containerListeners.add(className);
				}
			}
		}
	}

	public void addTldListener(String className, String jarRelativePath) {
		if (!tldListeners.contains(className)) {
			tldListeners.add(className);

			// A null jar path means the name is never marked as coming from an excluded jar.
			if (jarRelativePath != null && context.getExcludedJars().contains(jarRelativePath)) {
				tldListenersInExcludedJars.add(className);
			}
		}
	}

	/**
	 * Linear contains check keeps insertion order and rejects duplicates; names added here get the
	 * WEB_XML registration type in start unless listed elsewhere.
	 */
	public void addListener(String className) {
		if (!listenerClasses.contains(className)) {
			listenerClasses.add(className);
		}
	}

	/**
	 * Also records the name in annotatedListeners, which makes start mark it supported and label
	 * it ANNOTATION.
	 */
	public void addAnnotatedListener(String className) {
		if (!listenerClasses.contains(className)) {
			listenerClasses.add(className);
			annotatedListeners.add(className);
		}
	}

	/**
	 * Wraps an already built instance; a name already in listenerClasses makes the call do
	 * nothing. If the wrapper fails init, or a ServletContextListener is passed outside start's
	 * initializer phase, it throws IllegalArgumentException and records nothing.
	 */
	public void addListenerProgrammatically(String className, EventListener eventListener)
		throws IllegalArgumentException {

		if (!listenerClasses.contains(className)) {
			ListenerWrapper wrapper = new ListenerWrapper(contextLoader, className);
			wrapper.setInstance(eventListener);

			if (!wrapper.init()) {
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3163,
					new Object[]{className}));
			}

			// Assumes a current deployment context exists; a null one here would throw
			// NullPointerException.
			DeploymentContext deploymentContext = DeploymentContext.currentContext();
			// a ServletContextListener may only be added programmatically from a ServletContainerInitializer
			if (deploymentContext.getContextData(servletContainerInitializerModeKey) == null
				&& wrapper.getListener() instanceof ServletContextListener) {

				throw new IllegalArgumentException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3162, new Object[]{className}));
			}

			wrapper.setRegistrationType(RegistrationType.API);
			// WeldInitialListener is put at index 0 of both lists, e.g. listenerClasses [A, B]
			// becomes [WeldInitialListener, A, B], so it runs before every other listener.
			if (className.equals("org.jboss.weld.servlet.WeldInitialListener")) {
				programmaticListeners.add(0, wrapper);
			} else {
				programmaticListeners.add(wrapper);
			}

			if (className.equals("org.jboss.weld.servlet.WeldInitialListener")) {
				listenerClasses.add(0, className);
			} else {
				listenerClasses.add(className);
			}
		}
	}

	/**
	 * Returns a new list of descriptor names followed by TLD names; a name present in both sources
	 * appears twice.
	 */
	public Collection<String> getAllDescriptorConfiguredListeners() {
		List<String> listeners = new ArrayList<String>(descriptorListeners);
		listeners.addAll(tldListeners);
		return listeners;
	}

	/**
	 * Splits TLD and descriptor names into JSF and other listeners, TLD names first. Example: TLD
	 * [ConfigureListener, X] and descriptor [StartupServletContextListener, Y] give jsfs
	 * [ConfigureListener, StartupServletContextListener] and others [X, Y]. Only ConfigureListener
	 * is added, then X and Y.
	 */
	public void checkJsfListeners() {
		List<String> jsfs = new ArrayList<String>();
		List<String> others = new ArrayList<String>();

		for (String className : tldListeners) {
			if (jsfListeners.contains(className)) {
				jsfs.add(className);
			} else {
				others.add(className);
			}
		}
		for (String className : descriptorListeners) {
			if (jsfListeners.contains(className)) {
				jsfs.add(className);
			} else {
				others.add(className);
			}
		}

		// With no JSF listener, JSF libraries are added for JSF applications, together with the
		// default listeners, or for CTS runs alone. With one or more, libraries are added and only
		// jsfs.get(0) is kept.
		switch (jsfs.size()) {
			case 0:
				// When no JSF listener is configured.

				if (context.isJsfApplication()) {
					addJsfLibs();
					addJsf20Listeners();

				} else if (JeusProperties.CTS_ENABLED) {
					// to support CTS.
					addJsfLibs();
				}
				break;
			case 1:
				addJsfLibs();
				addListener(jsfs.get(0));
				break;
			default:
				addJsfLibs();
				addListener(jsfs.get(0));
		}

		// Non-JSF names follow the JSF listener, so the JSF listener is created and initialized
		// before them.
		for (String className : others) {
			addListener(className);
		}
	}

	/**
	 * Steps run in a fixed order: initializers, then wrappers for collected names, then
	 * contextInitialized, then the Weld terminal and graceful-redeploy listeners appended last.
	 * Exceptions from onStartup propagate as ServletException and stop startup.
	 */
	public void start(Map<Class, Collection<Class<?>>> classToRealClassesMap) throws ServletException, StartingException {
		DeploymentContext deploymentContext = DeploymentContext.currentContext();

		assert deploymentContext != null;

		// The marker is cleared in finally, so programmatic ServletContextListener registration
		// stays allowed only while the initializers and the CDI registrations below run, even when
		// one throws.
		deploymentContext.setContextData(servletContainerInitializerModeKey, new Object());
		try {
			fireServletContainerInitializers(classToRealClassesMap);

			WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();
			if (webModuleDeployer.isCDIApplication()) {
				context.addListener("org.jboss.weld.servlet.WeldInitialListener");
				context.addListener(JeusWeldELContextListener.class);
			}
		} finally {
			deploymentContext.setContextData(servletContainerInitializerModeKey, null);
		}

		// Iterates in listenerClasses order, which becomes the order of listeners and so of every
		// forward event dispatch.
		for (String className : listenerClasses) {
			//
			// A ServletContainerInitializer may define some listener programmatically while it is called. And, there is no way to distinguish
			//   whether the listener is already created when initializing listener classes registered to WebApp during processing
			//   web.xml, annotation, or web-fragment. So, if the same class name listener is defined twice, the listener is not created twice.
			boolean alreadyCreated = false;
			// Programmatic wrappers already exist with a caller-supplied instance; creating a
			// second wrapper here would initialize the same class twice.
			for (ListenerWrapper programmaticListener : programmaticListeners) {
				if (className.equals(programmaticListener.getClassName())) {
					alreadyCreated = true;
				}
			}
			if (alreadyCreated) {
				continue;
			}

			ListenerWrapper wrapper = new ListenerWrapper(contextLoader, className);
			// Descriptor and annotation names are marked supported. Names known only from TLDs or
			// from addListener calls, such as the JSF defaults or the login listener, are not.
			if (descriptorListeners.contains(className) || annotatedListeners.contains(className)) {
				wrapper.setAsSupported();
			}

			// A wrapper whose init fails is skipped silently and gets no events.
			if (wrapper.init()) {
				// The first matching list decides the type: web fragment, container, annotation,
				// else WEB_XML, which also covers TLD and addListener names.
				if (webfragmentxmlListeners.contains(wrapper.getClassName())) {
					wrapper.setRegistrationType(RegistrationType.WEB_FRAGMENT_XML);
				} else if (containerListeners.contains(wrapper.getClassName())) {
					wrapper.setRegistrationType(RegistrationType.CONTAINER);
				} else if (annotatedListeners.contains(wrapper.getClassName())) {
					wrapper.setRegistrationType(RegistrationType.ANNOTATION);
				} else {
					wrapper.setRegistrationType(RegistrationType.WEB_XML);
				}

				listeners.add(wrapper);
			}
		}

		// Runs after the loop so every created wrapper is in listeners; it also moves programmatic
		// wrappers into listeners.
		fireContextInitializedEvent();

		// Added after contextInitialized, so WeldTerminalListener misses that event but, being
		// last, is first in reversed destroy dispatch.
		if (context.getWebModuleDeployer().isCDIApplication()) {
			ListenerWrapper wrapper = new ListenerWrapper(contextLoader, "org.jboss.weld.servlet.WeldTerminalListener");
			wrapper.setAsSupported();
			wrapper.init();
			listeners.add(wrapper);
		}

		// The wrapper's listener is kept so getGracefulRedeployHttpSessionEventListener can hand
		// it out; it joins listeners after contextInitialized like the Weld terminal listener.
		if (context.getMappedApplicationIndex() != null) {
			// add the listener
			ListenerWrapper wrapper =
				new ListenerWrapper(contextLoader, WebModuleGracefulRedeploymentHttpSessionListener.class.getName());
			wrapper.setAsSupported();
			wrapper.init();
			listeners.add(wrapper);

			// register the listener
			gracefulRedeployHttpSessionEventListener = (WebModuleGracefulRedeploymentHttpSessionListener) wrapper.getListener();
		}
	}

	/**
	 * Only for descriptors newer than 2.4. Collects file URLs for the jsf-jeusport shared library,
	 * plus jsf-weld-integration when the module has beans.xml, and adds them to the context class
	 * loader. Lookup failures are logged and malformed paths skipped.
	 */
	private void addJsfLibs() {
		if (context.getWebAppDesc().isMoreThan_2_4()) {
			List<URL> jsfUrls = new ArrayList<URL>();
			SharedLibraryManager sharedLibraryManager = SharedLibraryManager.getInstance();
			// Refreshes the shared library registry before the lookups below read it.
			sharedLibraryManager.refresh();

			SharedLibraryRef ref = new SharedLibraryRef("jsf-jeusport", null, null, false, false, false);

			try {
				List<ClassPathEntry> entries = sharedLibraryManager.getClassPathEntries(ref);
				if (entries != null) {
					for (ClassPathEntry entry : entries) {
						try {
							jsfUrls.add(new File(entry.getPath()).toURI().toURL());
						} catch (MalformedURLException e) {
						}
					}
				}
			} catch (LibraryNotFoundException e) {
				// A missing jsf-jeusport library is logged; the Weld integration lookup still
				// runs.
				if (logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407, "jsf-jeusport", e);
				}
			}

			// Any Throwable from the beans.xml check or the lookup is logged, so startup continues
			// without those entries.
			try {
				// check if the application is weld application
				WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();
				if (webModuleDeployer.hasBeansXml()) {
					ref = new SharedLibraryRef("jsf-weld-integration", null, null, false, false, false);
					List<ClassPathEntry> entries = sharedLibraryManager.getClassPathEntries(ref);
					if (entries != null) {
						for (ClassPathEntry entry : entries) {
							try {
								jsfUrls.add(new File(entry.getPath()).toURI().toURL());
							} catch (MalformedURLException e) {
							}
						}
					}
				}
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407,
						"jsf-weld-integration", th);
				}
			}

			// URLs are added only after both lookups, so entries gathered before a failure are
			// still applied.
			for (URL url : jsfUrls) {
				contextLoader.addClassPath(url);
			}
		}
	}

	private void addJsf20Listeners() {
		for (String className : jsf20Listeners) {
			addListener(className);
		}
	}

	/**
	 * Sends contextDestroyed in reverse creation order, destroys every wrapper, then empties
	 * listeners, listenerClasses and both initializer collections.
	 */
	public void stop() {
		ServletContextEvent event = new ServletContextEvent(context);
		fireContextDestroyedEvent(event);

		for (ListenerWrapper listenerWrapper : listeners) {
			listenerWrapper.destroy();
		}

		listeners.clear();
		listenerClasses.clear();
		nonAnnotatedContainerInitializers.clear();
		annotatedContainerInitializersMap.clear();
	}

	/**
	 * Initializes created wrappers first, then programmatic ones, each with a single shared
	 * ServletContextEvent.
	 */
	public void fireContextInitializedEvent() throws StartingException {
		Collection<ListenerWrapper> listenerWrappers = new ArrayList<ListenerWrapper>();
		listenerWrappers.addAll(listeners);
		listenerWrappers.addAll(programmaticListeners);

		ServletContextEvent event = new ServletContextEvent(context);
		for (ListenerWrapper listener : listenerWrappers) {
			// While a listener from an excluded jar runs, the context flag is raised; it is reset
			// after each call so it covers only that listener.
			if (tldListenersInExcludedJars.contains(listener.getClassName())) {
				context.setNeedTLDListenersThrowIllegalStateException(true);
			}

			listener.contextInitialized(event);
			context.setNeedTLDListenersThrowIllegalStateException(false);
		}

		// programmatic listeners join the context listeners, WeldInitialListener first
		for (ListenerWrapper listenerWrapper : programmaticListeners) {
			if (listenerWrapper.getClassName().equals("org.jboss.weld.servlet.WeldInitialListener")) {
				listeners.add(0, listenerWrapper);
			} else {
				listeners.add(listenerWrapper);
			}
		}
	}

	/**
	 * Reverse order makes the last listener initialized the first destroyed.
	 */
	public void fireContextDestroyedEvent(ServletContextEvent e) {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			ListenerWrapper listener = listeners.get(i);
			listener.contextDestroyed(e);
		}
	}

	/**
	 * Attribute events go in list order with no context switch and no per-listener catch, so one
	 * throwing listener stops delivery to the rest.
	 */
	public void fireContextAttributeAddedEvent(ServletContextAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.contextAttributeAdded(e);
		}
	}

	public void fireContextAttributeRemovedEvent(ServletContextAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.contextAttributeRemoved(e);
		}
	}

	public void fireContextAttributeReplacedEvent(ServletContextAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.contextAttributeReplaced(e);
		}
	}

	/**
	 * An empty list returns before switching to the web application's class loader context.
	 */
	public void fireRequestInitializedEvent(ServletRequestEvent e) {
		if (listeners.isEmpty()) {
			// nothing to notify, so skip the context switch
			return;
		}

		WebAppContextSwitch.preContextSwitch(contextLoader);
		try {
			// Each listener's Throwable is logged and the loop goes on, so one failing listener
			// does not block the rest; the switch is undone in finally.
			for (ListenerWrapper listener : listeners) {
				try {
					listener.requestInitialized(e);
				} catch (Throwable th) {
					if (logger.isLoggable(JeusMessage_WebContainer1._2408_LEVEL)) {
						logger.log(JeusMessage_WebContainer1._2408_LEVEL, JeusMessage_WebContainer1._2408,
							listener.getClassName(), th);
					}
				}
			}
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
	}

	/**
	 * Mirrors fireRequestInitializedEvent but walks listeners backwards, so request teardown
	 * reverses setup order.
	 */
	public void fireRequestDestroyedEvent(ServletRequestEvent e) {
		if (listeners.isEmpty()) {
			// nothing to notify, so skip the context switch
			return;
		}

		WebAppContextSwitch.preContextSwitch(contextLoader);
		try {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				ListenerWrapper listener = listeners.get(i);
				try {
					listener.requestDestroyed(e);
				} catch (Throwable th) {
					if (logger.isLoggable(JeusMessage_WebContainer1._2408_LEVEL)) {
						logger.log(JeusMessage_WebContainer1._2408_LEVEL, JeusMessage_WebContainer1._2408,
							listener.getClassName(), th);
					}
				}
			}
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
	}

	public void fireRequestAttributeAddedEvent(ServletRequestAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.requestAttributeAdded(e);
		}
	}

	public void fireRequestAttributeRemovedEvent(ServletRequestAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.requestAttributeRemoved(e);
		}
	}

	public void fireRequestAttributeReplacedEvent(ServletRequestAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.requestAttributeReplaced(e);
		}
	}

	/**
	 * Only WebSession instances carry an HttpSessionEvent; a null or any other Session is ignored.
	 */
	public void notifySessionCreation(Session session) {
		if (session != null && session instanceof WebSession) {
			WebSession webSession = (WebSession) session;
			HttpSessionEvent hse = webSession.getHttpSessionEvent();
			for (ListenerWrapper listener : listeners) {
				listener.sessionCreated(hse);
			}
		}
	}

	/**
	 * Session destruction is dispatched in reverse list order, like context and request
	 * destruction.
	 */
	public void notifySessionDestruction(Session session) {
		if (session != null && session instanceof WebSession) {
			WebSession webSession = (WebSession) session;
			HttpSessionEvent hse = webSession.getHttpSessionEvent();
			for (int i = listeners.size() - 1; i >= 0; i--) {
				ListenerWrapper listener = listeners.get(i);
				listener.sessionDestroyed(hse);
			}
		}
	}

	/**
	 * The session manager passes the event as an Object; anything that is not an HttpSessionEvent
	 * is ignored.
	 */
	public void notifySessionIdChanged(Object param, String previousId) {
		if (param != null && param instanceof HttpSessionEvent) {
			HttpSessionEvent hse = (HttpSessionEvent) param;
			for (ListenerWrapper listener : listeners) {
				listener.sessionIdChanged(hse, previousId);
			}
		}
	}

	/**
	 * Activation and passivation both go in forward list order.
	 */
	public void notifySessionActivation(Session session) {
		if (session != null && session instanceof WebSession) {
			WebSession webSession = (WebSession) session;
			HttpSessionEvent hse = webSession.getHttpSessionEvent();
			for (ListenerWrapper listener : listeners) {
				listener.sessionDidActivate(hse);
			}
		}
	}

	public void notifySessionPassivation(Session session) {
		if (session != null && session instanceof WebSession) {
			WebSession webSession = (WebSession) session;
			HttpSessionEvent hse = webSession.getHttpSessionEvent();
			for (ListenerWrapper listener : listeners) {
				listener.sessionWillPassivate(hse);
			}
		}
	}

	/**
	 * Attribute notifications act only on HttpSessionBindingEvent parameters; other objects,
	 * including null, are ignored.
	 */
	public void notifyAttibuteAddition(Object param) {
		if (param != null && param instanceof HttpSessionBindingEvent) {
			HttpSessionBindingEvent hsbe = (HttpSessionBindingEvent) param;
			for (ListenerWrapper listener : listeners) {
				listener.sessionAttributeAdded(hsbe);
			}
		}
	}

	public void notifyAttibuteReplacement(Object param) {
		if (param != null && param instanceof HttpSessionBindingEvent) {
			HttpSessionBindingEvent hsbe = (HttpSessionBindingEvent) param;
			for (ListenerWrapper listener : listeners) {
				listener.sessionAttributeReplaced(hsbe);
			}
		}
	}

	public void notifyAttibuteRemoval(Object param) {
		if (param != null && param instanceof HttpSessionBindingEvent) {
			HttpSessionBindingEvent hsbe = (HttpSessionBindingEvent) param;
			for (ListenerWrapper listener : listeners) {
				listener.sessionAttributeRemoved(hsbe);
			}
		}
	}

	/**
	 * Prepare ServletContainerInitializer and return the @HandlesTypes target classes
	 */
	public Set<Class> prepareServletContainerInitializer(Set<String> excludedServletContainerInializers) {
		// Uses the context class loader, so initializers come from the application's own
		// META-INF/services as well as what that loader can see. Excluded names are logged and
		// skipped. An initializer whose annotations fail validation is logged and dropped.
		ServiceLoader<ServletContainerInitializer> serviceLoader =
			ServiceLoader.load(ServletContainerInitializer.class, contextLoader);

		for (ServletContainerInitializer initializer : serviceLoader) {
			String name = initializer.getClass().getName();
			if (excludedServletContainerInializers.contains(name)) {

				if (logger.isLoggable(JeusMessage_WebContainer2._3912_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3912_LEVEL, JeusMessage_WebContainer2._3912, context, name);
				}
				continue;
			}

			if (logger.isLoggable(JeusMessage_WebContainer2._3913_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3913_LEVEL, JeusMessage_WebContainer2._3913, context, name);
			}

			try {
				ClassAnnotationReader reader = new ClassAnnotationReader(initializer.getClass());
				HandlesTypesAnnotationProcessor handlesTypesProcessor = new HandlesTypesAnnotationProcessor();

				reader.addAnnotationProcessor(handlesTypesProcessor);
				// The @HandlesTypes classes read here decide which collection the initializer
				// joins.
				reader.process(true);

				if (handlesTypesProcessor.getHandlesTypes().isEmpty()) {
					nonAnnotatedContainerInitializers.add(initializer);
				} else {
					annotatedContainerInitializersMap.put(initializer, handlesTypesProcessor.getHandlesTypes());
				}

			} catch (ValidationException e) {

				if (logger.isLoggable(JeusMessage_WebContainer2._3915_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3915_LEVEL, JeusMessage_WebContainer2._3915, name, e);
				}
			}

		}

		// Returns the union of every annotated initializer's handled types, so the caller can scan
		// once for all of them.
		Set<Class> handlesTypesClasses = new HashSet<Class>();
		for (Collection<Class> classes : annotatedContainerInitializersMap.values()) {
			handlesTypesClasses.addAll(classes);
		}

		return handlesTypesClasses;
	}

	/**
	 * Non-annotated initializers run first with a null set. Each annotated one then gets the union
	 * of real classes mapped from its handled types, e.g. handled {Foo} with Foo mapped to {A, B}
	 * gives onStartup({A, B}). An empty union is passed as null, not as an empty set.
	 */
	private void fireServletContainerInitializers(Map<Class, Collection<Class<?>>> classToRealClassesMap)
		throws ServletException {

		for (ServletContainerInitializer containerInitializer : nonAnnotatedContainerInitializers) {
			containerInitializer.onStartup(null, context);
		}

		for (Map.Entry<ServletContainerInitializer, Collection<Class>> entry : annotatedContainerInitializersMap
			.entrySet()) {

			Set<Class<?>> classesOfInitializer = new HashSet<Class<?>>();
			Collection<Class> classes = entry.getValue();

			for (Class clazz : classes) {
				Collection<Class<?>> realClasses = classToRealClassesMap.get(clazz);
				if (realClasses != null) {
					classesOfInitializer.addAll(realClasses);
				}
			}
			ServletContainerInitializer containerInitializer = entry.getKey();
			if (classesOfInitializer.isEmpty()) {
				containerInitializer.onStartup(null, context);
			} else {
				containerInitializer.onStartup(classesOfInitializer, context);
			}
		}
	}

	/**
	 * Built on first call from listeners and cached; wrappers with a null type string are left
	 * out. Later changes to listeners are not reflected.
	 */
	public Collection<ListenerInfo> getAllListenerInfos() {
		if (allListenerInfos == null) {
			List<ListenerInfo> allListenerInfos = new ArrayList<ListenerInfo>();
			for (ListenerWrapper listenerWrapper : listeners) {
				ListenerInfo listenerInfo = new ListenerInfo();
				listenerInfo.setListenerClass(listenerWrapper.getClassName());
				String typeString = listenerWrapper.getTypeString();
				if (typeString == null) {
					continue;
				}

				listenerInfo.setListenerType(typeString);
				listenerInfo.setRegistrationType(listenerWrapper.getRegistrationType());
				allListenerInfos.add(listenerInfo);
			}

			this.allListenerInfos = allListenerInfos;
		}
		return this.allListenerInfos;
	}

	public WebModuleGracefulRedeploymentHttpSessionListener getGracefulRedeployHttpSessionEventListener() {
		return gracefulRedeployHttpSessionEventListener;
	}

	/**
	 * Only has effect if called before start, which is when listenerClasses is turned into
	 * wrappers.
	 */
	public void addJeusLoginListener() {
		addListener(JeusLoginManagerListener);
	}

	/**
	 * Picks listeners implementing any HTTP session listener type; the continue statements add
	 * each listener at most once even if it implements several. The session manager listener
	 * singleton is appended last through a raw List, so the compiler does not check it against
	 * EventListener.
	 */
	public List<EventListener> getEventListeners() {
		List<EventListener> listenerList = new ArrayList<EventListener>();
		for (ListenerWrapper listener : listeners) {
			EventListener eventListener = listener.getListener();
			if (eventListener instanceof HttpSessionListener) {
				listenerList.add(eventListener);
				continue;
			}

			if (eventListener instanceof HttpSessionActivationListener) {
				listenerList.add(eventListener);
				continue;
			}

			if (eventListener instanceof HttpSessionAttributeListener) {
				listenerList.add(eventListener);
				continue;
			}

			if (eventListener instanceof HttpSessionIdListener) {
				listenerList.add(eventListener);
			}

		}

		((List) listenerList).add(JeusSessionManagerListenerImpl.getInstance());
		return listenerList;
	}
}
