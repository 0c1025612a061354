package jeus.servlet.loader;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.servlet.ServletException;

import jeus.container.namingenv.NamingEnvManager;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.util.RemoteClassLoaderRepository;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public abstract class ContainerManagedInstanceReloader {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.loader");

    /**
     * Injection types that are not injected into web components.
     * This is used in {@link NamingEnvManager#resolveInjections(Class, Object, Collection)} method.
     */
    public static final Collection<String> webExcludedInjectionTypes = new HashSet<String>(Arrays.asList("javax.ejb.SessionContext", "org.omg.CORBA.ORB",
        "org.omg.CORBA_2_3.ORB"));

    protected ContextLoader contextLoader;

    protected String className;

    protected volatile Object instance;
    protected Object instanceCandidate; // initialized instead of a newly created instance when set

    boolean unavailable;

    protected final NamingEnvManager namingEnvManager;
    protected final WebModuleDeployer webModuleDeployer;

    ContainerManagedInstanceReloader(ContextLoader contextLoader, String className) {
        this.contextLoader = contextLoader;
        this.className = className;
        this.namingEnvManager = contextLoader.getContext().getNamingEnvManager();
        this.webModuleDeployer = contextLoader.getContext().getWebModuleDeployer();
    }

    public ContextLoader getParent() {
        return contextLoader;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return getClassName();
    }

    /**
     * Return the instance. this method must be thread
     * safe.
     */
    public Object getInstance() throws ServletException {
        tryReload(false);
        return checkAndInitInstance();
    }

    /**
     * Return the instance. this method must be thread safe.
     */
    private Object checkAndInitInstance() throws ServletException {
        // Double-checked locking on the volatile field: the lock is taken only while no instance
        // is published.
        Object obj = instance;
        if (obj == null) {
            synchronized (this) {
                if (instance == null) {
                    try {
                        WebAppContextSwitch.preContextSwitch(contextLoader);
                        try {
                            // create new one if the instance is not a candidate. 
                            // otherwise, init the candidate 
                            if (instanceCandidate == null) {
                                Class clazz = loadClass(className);
                                obj = getManagedInstance(clazz, webModuleDeployer, namingEnvManager, contextLoader);
                            } else {
                                obj = instanceCandidate;
                                // The candidate is consumed before initialization, so if
                                // doInitInstance fails the next call creates a fresh instance
                                // instead of reusing it.
                                instanceCandidate = null;
                            }

                            // initialize the target
                            doInitInstance(obj);
                        } finally {
                            // Runs even when creation or initialization fails, so the switch is
                            // always undone.
                            WebAppContextSwitch.postContextSwitch();
                        }

                        // Make it public after it finishes.
                        instance = obj;
                    } catch (ServletException se) {
                        // On any failure instance stays null, so the next call retries. A
                        // ServletException passes through unchanged, and anything else is wrapped
                        // with the class name.
                        throw se;
                    } catch (Throwable t) {
                        throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2203,
                                new Object[]{className}), t);
                    }
                } else {
                    obj = instance;
                }
            }
        }

        return obj;
    }

    /**
     * A bean found by the CDI lookup is returned as is. Naming, injection and PostConstruct run
     * here only for instances created with the no-arg constructor.
     */
    public static Object getManagedInstance(Class<?> clazz, WebModuleDeployer webModuleDeployer, NamingEnvManager namingEnvManager, ContextLoader contextLoader) throws Throwable {
        Object managedInstance = webModuleDeployer.findCDIManagedBean(clazz);
        if (managedInstance == null) {
            managedInstance = clazz.newInstance();
            namingEnvManager.rebindClassEntries(clazz, contextLoader.getContext().getEnvContext());

            // dependency injection
            namingEnvManager.resolveInjections(clazz, managedInstance, webExcludedInjectionTypes);

            // call postConstruct callback method
            namingEnvManager.invokePostConstructCallbacks(clazz, managedInstance);
        }
        return managedInstance;
    }

    protected abstract void doInitInstance(Object instance) throws ServletException;

    protected abstract void doDestroyInstance();

    /**
     * Used only while no instance is published; checkAndInitInstance then initializes it in place
     * of a new instance.
     */
    public void setInstanceCandidate(Object instanceCandidate) {
        this.instanceCandidate = instanceCandidate;
    }

    /**
     * Reloads the instance only when the JSP has been recompiled.
     * Returns whether a reload was done.
     */
    protected boolean tryReload(boolean jspRecompiled) {
        // getInstance passes false, so a plain request never triggers a reload here. Callers that
        // recompiled a JSP pass true.
        boolean reloaded = false;
        if (jspRecompiled) {
            doReload();
            reloaded = true;
        }
        return reloaded;
    }

    /**
     * Load a class using the CL of parent.
     */
    protected Class loadClass(String className) throws ClassNotFoundException {
        return contextLoader.loadClass(className);
    }

    /**
     * Subclasses may override this to reload the instance.
     */
    protected void doReload() {
    }

    /**
     * destroys an instance.
     */
    protected final void destroyInstance() {
        // Call back functions are called in the context of the target context.
        WebAppContextSwitch.preContextSwitch(contextLoader);
        try {
            synchronized (this) {
                if (instance != null) {
                    try {
                        // A failing PreDestroy callback is printed and swallowed, so
                        // doDestroyInstance still runs and the instance is cleared.
                        namingEnvManager.invokePreDestroyCallbacks(instance.getClass(), instance);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    doDestroyInstance();
                    instance = null;
                }

                // Runs even when no instance exists, using the context class loader current inside
                // the switch.
                RemoteClassLoaderRepository.removeRemoteClassLoaderRepository(Thread.currentThread().getContextClassLoader());
            }
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }
    }

    protected void destroyPrivateLoader() {
    }

    public void destroy() {
        destroyInstance();
        destroyPrivateLoader();
        // Cleared last because destroyInstance still uses it for the context switch.
        contextLoader = null;
    }
}
