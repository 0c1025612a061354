/*
 * Builds one class loader per web module and keeps track of every loader it builds, so it can
 * reload or destroy them later. createContextLoader collects archives in a fixed order:
 * WEB-INF/classes, WEB-INF/lib and the jars in it that pass validateJarFile, manifest bundles,
 * shared libraries, added class paths, context libraries, the shared JSTL library, Hibernate
 * Validator for modules outside an EAR, and last the EJB generated classes directory. Under a
 * security manager, each collected archive is given the module's permission collection. The list
 * goes to a new ContextLoader, which is stored in the contextLoaders vector. When the monitor
 * calls doJob, each reloadable loader is handed to reloadContextLoader, which tries a JVM hot swap
 * of the changed classes and falls back to a full context reload.
 */
package jeus.servlet.loader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.util.ClassPathProcessor;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.hotswap.JeusHotSwapAgent;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.server.Server;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.service.library.shared.SharedLibraryRef;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.Monitor;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.Context;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.property.ContextProperties;
import jeus.servlet.property.WebProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.xml.binding.jeusDD.SecurityPermissionType;

/**
 * This class is ClassLoader factory.
 */
public class ClassLoadManager extends Monitor {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.loader");
    private static final JeusLogger hotswapLogger = ServletLoggers.getLogger("jeus.servlet.loader.hotswap");

    /**
     * Default parent for loaders built by the one-argument createContextLoader, and the loader
     * used to look up trigger classes in validateJarFile.
     */
    private ClassLoader parent;
    /**
     * Cleared by destroy so that later doJob calls return at once.
     */
    private boolean running;

    // all of the contextloaders currently operating.
    private Vector<ContextLoader> contextLoaders;

    /** if a jar file include this items, don't load jar file. */
    public static final String[] triggers = { "javax.servlet.Servlet" };

    /**
     * Starts with no loaders and in the running state; the superclass gets the monitor name and a
     * false flag.
     */
    public ClassLoadManager(ClassLoader parent) {
        super("ServletReloadMonitor", false);
        this.parent = parent;
        contextLoaders = new Vector<ContextLoader>();
        running = true;
    }

    /**
     * Creates and returns web module class loader.
     *
     * @param context web module
     * @return web module class loader.
     * @throws StartingException web module starting exception.
     */
    public ContextLoader createContextLoader(Context context) throws StartingException {
        // Uses the parent given to the constructor.
        return createContextLoader(context, parent);
    }
    
    /**
     * Creates and returns web module class loader.
     * 
     * @param context    web module
     * @param parent parent class loader
     * @return web module class loader.
     * @throws StartingException web module starting exception.
     */
    public ContextLoader createContextLoader(Context context, ClassLoader parent) throws StartingException {
        // Throughout this method, archiveList order is the order in which archives reach the
        // ContextLoader.
        WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();

        List<AbstractArchive> archiveList = new ArrayList<>();
        AbstractArchive webinfLibArchive = null;
        FileArchive webRootArchive = webModuleDeployer.getDeploymentRootArchive(); // web module root archive

        J2EEDeployedObject j2EEDeployedObject = context.getWebModuleDeployer().getJ2EEDeployedObject();

        // Permissions are computed only when a security manager is installed; otherwise
        // webPermissions stays null and no addPermissions call is made in this method.
        PermissionCollection webPermissions = null;
        if(System.getSecurityManager() != null) {
            ArrayList permissionsList = new ArrayList<>();
            SecurityPermissionType permissionType = context.getJeusWebDD().getJavaSecurityPermission();
            if(permissionType != null) {
                // A failure while reading the descriptor's permission spec is swallowed, so the
                // permissions are built from whatever permissionsList holds at that point.
                try {
                    j2EEDeployedObject.addDescPermission(permissionType.getSecurityPermissionSpec(), permissionsList);
                } catch(Exception e) {
                    //ignore
                }
            }

            webPermissions = j2EEDeployedObject.getPermissions(permissionsList, Server.getRootClassLoader());
        }

        try {
            // WEB-INF/classes is added before WEB-INF/lib and before any jar found inside it.
            if(webRootArchive.contains(DescriptorConstants.WEB_INF_CLASSES_DIR)) {
                AbstractArchive classesDirArchive = webRootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_CLASSES_DIR);

                if(System.getSecurityManager() != null)
                    classesDirArchive.addPermissions(webPermissions);
                
                archiveList.add(classesDirArchive);
            }

            if(webRootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
                webinfLibArchive = webRootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);

                if(System.getSecurityManager() != null)
                    webinfLibArchive.addPermissions(webPermissions);
                
                archiveList.add(webinfLibArchive);

                // Only entries ending in .jar, .war or .zip are treated as libraries; each is cast
                // to InputJarArchive, so a different archive type throws and ends up as the
                // StartingException below.
                for(Enumeration<String> libEntry = webinfLibArchive.entries(); libEntry.hasMoreElements();) {
                    String entry = (String)libEntry.nextElement();
                    boolean isLib = entry.endsWith(".jar") || entry.endsWith(".war") || entry.endsWith(".zip");
                    if(isLib) {
                        InputJarArchive webinfLib = (InputJarArchive)webinfLibArchive.getEmbeddedArchive(entry);
                        // A jar is kept only if validateJarFile accepts it; for each kept jar, the
                        // jars named in its manifest class path and extension list are added right
                        // after it.
                        if(validateJarFile(webinfLib.getJarFile(), context.getContextProperties())) {
                            if(System.getSecurityManager()!=null)
                                webinfLib.addPermissions(webPermissions);
                            archiveList.add(webinfLib);
                            ClassPathProcessor.processClassPath(webinfLib, archiveList, webPermissions, webRootArchive);
                            ClassPathProcessor.processExtensionList(webinfLib, archiveList, webPermissions);
                            
                            // A kept jar that holds META-INF/resources has that content extracted
                            // into the module's generated space and recorded in the context's
                            // list.
                            if(webinfLib.contains(DescriptorConstants.META_INF_RESOURCES)) {
                                webModuleDeployer.extractMetainfResourcesToGeneratedSpace(webinfLib,
                                        context.getMetainfResourcesArchiveList());
                            }
                        } else {
                            try {
                                // A rejected jar is closed at once because it will never be added
                                // to archiveList; a close failure is ignored.
                                webinfLib.close();
                            } catch(IOException ioe) {
                                //best effort
                            }
                        }
                    }
                }
            }

            // at this moment, we have all classpaths in one archive - except for shared and ejb generated ones, which
            // are added afterwards. just add them in the std list
            context.getWebModuleStandardArchiveList().addAll(archiveList);

            // get bundles from manifest's classpath entry
            String manifestClassPaths = webModuleDeployer.getManifestClassPaths();
            // Bundled EAR libraries and the root archive's extension list are processed only when
            // the module's manifest declares a class path.
            if(manifestClassPaths != null) {

                // if belongs to ear, add additional bundles.
                if(webModuleDeployer.isBelongToEAR()) {
                    webModuleDeployer.processBundledLibraries(archiveList, webPermissions);
                }

                // process manifest's extension list at webRootArchive
                ClassPathProcessor.processExtensionList(webRootArchive, archiveList, webPermissions);
            }

            // add shared libraries
            webModuleDeployer.processSharedLibraries(archiveList, webPermissions);

            // these archives are also standard
            context.getStandardArchiveList().addAll(archiveList);

            // Archives added from here on (added class paths, context libraries, JSTL, Hibernate
            // Validator, EJB generated classes) reach the loader but neither of the context's
            // standard archive lists. A path that does not exist is logged with message 2407 and
            // skipped.
            for(String classPath : context.getAddedClassPath()) {
                File userLibFile = new File(classPath);
                if(userLibFile.exists()) {
                    AbstractArchive userLibArchive;
                    userLibArchive = getAbstractArchiveForLibrary(userLibFile);

                    if(System.getSecurityManager() != null) {
                        userLibArchive.addPermissions(webPermissions);
                    }

                    archiveList.add(userLibArchive);
                } else {
                    if(logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL)) {
                        logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407, userLibFile);
                    }
                }
            }
            
			// Same handling as the added class paths: a directory opens as a file archive,
			// anything else as a jar, and missing paths are logged and skipped.
			for(String contextLib : context.getLibraries()) {
				File contextLibFile = new File(contextLib);
                if(contextLibFile.exists()) {
					AbstractArchive contextLibArchive;

					contextLibArchive = getAbstractArchiveForLibrary(contextLibFile);

					if(System.getSecurityManager() != null) {
						contextLibArchive.addPermissions(webPermissions);
					}

					archiveList.add(contextLibArchive);
				} else {
					if(logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL)) {
						logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407, contextLibFile);
					}
				}
			}

			SharedLibraryManager sharedLibraryManager = SharedLibraryManager.getInstance();
			// The shared library registry is refreshed before the JSTL and Hibernate Validator
			// lookups below.
			sharedLibraryManager.refresh();

            // add the shared JSTL library to the classpath of the web application
            {
				// A missing JSTL 1.2 library is logged, not fatal; listed entries whose files do
				// not exist are skipped without a log.
				SharedLibraryRef ref = new SharedLibraryRef("jstl", "1.2", null, false, false, false);
	            try {
	            	List<ClassPathEntry> entries = sharedLibraryManager.getClassPathEntries(ref);
	                if (entries != null) {
		                for (ClassPathEntry entry : entries) {
    						File jstlLibFile = new File(entry.getPath());
		                    if (jstlLibFile.exists()) {
    		                    AbstractArchive jstlLibArchive;

		                        jstlLibArchive = getAbstractArchiveForLibrary(jstlLibFile);

		                        if (System.getSecurityManager() != null) {
    		                        jstlLibArchive.addPermissions(webPermissions);
		                        }

		                        archiveList.add(jstlLibArchive);
                            }
                        }
	                }
	            } catch (LibraryNotFoundException error) {
	                if(logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL)) {
	                    logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407, error.getMessage(), error);
	                }
	            }
            }            		

            // Hibernate Validator Binary Provider 
            {
                // Hibernate Validator is added only for a standalone web module, using the same
                // missing-library handling as JSTL.
                if (!webModuleDeployer.isBelongToEAR()) {
					SharedLibraryRef ref = new SharedLibraryRef("hibernate-validator", "1.0", null, false, false, false);
		            try {
		            	List<ClassPathEntry> entries = sharedLibraryManager.getClassPathEntries(ref);
		                if (entries != null) {
			                for (ClassPathEntry entry : entries) {
								File hbvLibFile = new File(entry.getPath());
			                    if (hbvLibFile.exists()) {
									AbstractArchive hbvLibArchive;

									hbvLibArchive = getAbstractArchiveForLibrary(hbvLibFile);

									if (System.getSecurityManager() != null) {
										hbvLibArchive.addPermissions(webPermissions);
									}

									archiveList.add(hbvLibArchive);
								}
		                    }
		                }
		            } catch (LibraryNotFoundException error) {
		                if(logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL)) {
		                    logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407, error.getMessage(), error);
		                }
		            }
                }
            }     

            // ejb generated classes dir
            if(System.getSecurityManager() != null) {
                webModuleDeployer.getEJBGeneratedClassesDirArchive().addPermissions(webPermissions);
            }

            // The EJB generated classes directory is always the last archive in the list.
            archiveList.add(webModuleDeployer.getEJBGeneratedClassesDirArchive());
        } catch(Exception e) {
            // On any failure, WEB-INF/lib and every archive collected so far is closed, ignoring
            // close errors, and the cause is wrapped in a StartingException, so no loader is built
            // or registered.
            if(webinfLibArchive != null) {
                try {
                    webinfLibArchive.close();
                } catch(IOException ioe) {

                }
            }

            for(AbstractArchive abstractArchive : archiveList) {
                try {
                    abstractArchive.close();
                } catch(IOException ioe) {

                }
            }

            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2451), e);
        }

        WebProperties props = context.getContextProperties();
        // The fourth boolean is true when either SERVLET23_CLASSLOADER_MODEL or
        // context.isWebInfFirst() is set; the fifth is true when the module's class loading is
        // ClassLoading.SHARED.
        ContextLoader webModuleClassLoader = new ContextLoader(context, webModuleDeployer.getUniqueModuleName(),
                (AbstractArchive[])archiveList.toArray(new AbstractArchive[archiveList.size()]), parent,
                props.SERVLET23_CLASSLOADER_MODEL.value.booleanValue() || context.isWebInfFirst(),
                webModuleDeployer.getClassLoading().equals(ClassLoading.SHARED),
                webModuleDeployer.getDeploymentContext().getGracefulRedeploymentStatus());

        // Registration puts the loader in reach of doJob, destroyContextLoader and destroy.
        contextLoaders.add(webModuleClassLoader);

        return webModuleClassLoader;
    }
    
    /**
     * A directory opens as a file archive and any other path as a jar archive; an open failure
     * propagates as IOException.
     */
    private AbstractArchive getAbstractArchiveForLibrary(File libFile) throws IOException {
        if (libFile.isDirectory()) {
            return FileArchiveFactory.openArchiveStatic(libFile);
        } else {
            return JarArchiveFactory.openArchiveStatic(libFile);
        }
    }

    /**
     * Only a loader this manager registered is destroyed; an unknown loader or a second call for
     * the same loader does nothing, because remove returns false.
     */
    public void destroyContextLoader(ContextLoader loader) {
        if(contextLoaders.remove(loader)) {
            loader.destroy();
        }
    }

    /**
     * Each loader is destroyed but left in the vector; running is cleared first so doJob stops
     * reloading them.
     */
    public void destroy() {
        running = false;

        Enumeration contextLoaderEnum = contextLoaders.elements();
        while(contextLoaderEnum.hasMoreElements()) {
            ContextLoader loader = (ContextLoader)contextLoaderEnum.nextElement();

            loader.destroy();
        }
    }

    /*
     * if returns true, this jar file can load.
     */
    private boolean validateJarFile(JarFile jarFile, ContextProperties contextProperties) throws IOException {
        // Decides whether a WEB-INF/lib jar may join the class path by searching it for the
        // trigger classes. For example, "javax.servlet.Servlet" becomes the entry
        // "javax/servlet/Servlet.class", and a jar holding that entry is rejected.
        if(triggers == null)
            return true; // can load

        // When ALLOW_LOADING_SERVLET_API_CLASS is false, any jar containing a trigger is rejected.
        // When it is true, a trigger counts only if the parent (or Class.forName when there is no
        // parent) can load it, so the jar may supply a class the parent lacks.
        boolean isCheckParent = contextProperties.ALLOW_LOADING_SERVLET_API_CLASS.value.booleanValue();

        for(int i = 0; i < triggers.length; i++) {
            if(isCheckParent) {
                Class clazz;

                try {
                    if(parent != null) {
                        clazz = parent.loadClass(triggers[i]);
                    } else {
                        clazz = Class.forName(triggers[i]);
                    }
                } catch(Throwable t) {
                    // Any failure to load the trigger, including errors, is treated as the class
                    // being absent.
                    clazz = null;
                }

                if(clazz == null) {
                    // couldn't find the class
                    // try with next one.
                    continue;
                }
            }

            // check if this jar contains the class
            String name = triggers[i].replace('.', '/') + ".class";

            if(logger.isLoggable(JeusMessage_WebContainer1._2404_LEVEL)) {
                logger.log(JeusMessage_WebContainer1._2404_LEVEL, JeusMessage_WebContainer1._2404, name);
            }

            JarEntry jarEntry = jarFile.getJarEntry(name);
            if(jarEntry != null) {
                // it is found
                // can not load

                if(logger.isLoggable(JeusMessage_WebContainer1._2405_LEVEL)) {
                    logger.log(JeusMessage_WebContainer1._2405_LEVEL, JeusMessage_WebContainer1._2405, jarFile.getName(), name);
                }

                return false;
            }
        }

        // Reached when no trigger counted or none was found in the jar.
        return true; // can load
    }

    /**
     * Passes each reloadable loader to reloadContextLoader with hasReadLock false.
     */
    @Override
    protected void doJob(Collection<Context> contextListSnapshot) {
        if(!running) {
            return;
        }

        Enumeration loaderEnum = contextLoaders.elements();

        while(loaderEnum.hasMoreElements()) {
            ContextLoader contextLoader = (ContextLoader)loaderEnum.nextElement();

            if(contextLoader.isReloadable()) {
                reloadContextLoader(contextLoader, false);
            }
        }
    }

    /**
     *
     * @param contextLoader ContextLoader willing to reload
     * @param hasReadLock whether or not the caller thread has the read lock of Context
     * @return whether a full reload of the context was performed
     */
    public static boolean reloadContextLoader(ContextLoader contextLoader, boolean hasReadLock) {
        // In production mode nothing is reloaded and false is returned.
        JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
        if(domainDesc.isProductionMode()) {
            return false;
        }

        // With no modified classes there is nothing to swap or reload, so the method returns
        // false.
        List<ClassEntry> modifiedClasses = contextLoader.getModifiedClasses();
        if(modifiedClasses.isEmpty()) {
            return false;
        }

        boolean needFullReload = false;
        Context context = contextLoader.getContext();

        // Full reload is chosen directly when the context does not use JVM hot swap, or when no
        // instrumentation is available.
        if(context.getContextDescriptor().isUseJvmHotSwap()) {
            Instrumentation jvmInstrumentation = JeusHotSwapAgent.getJvmInstrumentation();

            boolean isRedefinitionSupported;
            boolean isClassRetransformSupported;

            if(jvmInstrumentation == null) {
                // not exists
                isRedefinitionSupported = false;
                isClassRetransformSupported = false;
            } else {
                // Both capabilities are read once; retransform is preferred over redefine when
                // both are supported.
                isRedefinitionSupported = jvmInstrumentation.isRedefineClassesSupported();
                isClassRetransformSupported = jvmInstrumentation.isRetransformClassesSupported();
            }

            if(!isClassRetransformSupported && !isRedefinitionSupported) {
                // this JVM does not support JavaTM Virtual Machine Tool Interface or
                // does not have JeusHotSwapAgent 
                needFullReload = true;

                if(hotswapLogger.isLoggable(JeusMessage_WebContainer1._2418_LEVEL)) {
                    hotswapLogger.log(JeusMessage_WebContainer1._2418_LEVEL, JeusMessage_WebContainer1._2418);
                }
            } else {
                // JVM retransform and redefine work comes up
                // HotSwap calls performed for all modified classes
                // if anything failed, FullReload will occur
                try {
                    // Each modified class is loaded through the context loader and swapped in
                    // place. The first class the JVM cannot modify sets needFullReload and stops
                    // the loop, and classes swapped before it stay swapped. For example, with two
                    // modified classes where only the second is unmodifiable, the first is
                    // retransformed and then a full reload follows.
                    for(ClassEntry entry : modifiedClasses) {
                        Class<?> clazz = contextLoader.loadClass(entry.getClassName());
                        boolean isModifiableClass = jvmInstrumentation.isModifiableClass(clazz);
                        if(isModifiableClass) {
                            if(isClassRetransformSupported) {
                                JeusHotSwapAgent.retransformClass(clazz);
                                if(hotswapLogger.isLoggable(JeusMessage_WebContainer1._2415_LEVEL)) {
                                    hotswapLogger.log(JeusMessage_WebContainer1._2415_LEVEL, JeusMessage_WebContainer1._2415, clazz.getName(), context.getContextName());
                                }
                            } else {
                                // Redefinition needs new class bytes, which the entry supplies
                                // through makeClassDefinition.
                                JeusHotSwapAgent.redefineClass(entry.makeClassDefinition(clazz));
                                if(hotswapLogger.isLoggable(JeusMessage_WebContainer1._2416_LEVEL)) {
                                    hotswapLogger.log(JeusMessage_WebContainer1._2416_LEVEL, JeusMessage_WebContainer1._2416, clazz.getName(), context.getContextName());
                                }
                            }
                        } else {
                            needFullReload = true;

                            if(hotswapLogger.isLoggable(JeusMessage_WebContainer1._2411_LEVEL)) {
                                hotswapLogger.log(JeusMessage_WebContainer1._2411_LEVEL, JeusMessage_WebContainer1._2411, entry.getClassName(), context.getContextName());
                            }

                            break;
                        }
                    }
                    // The success message depends on whether retransform or redefine was used.
                    if(!needFullReload) {
                        if(isClassRetransformSupported) {
                            if(hotswapLogger.isLoggable(JeusMessage_WebContainer1._2417_LEVEL)) {
                                hotswapLogger.log(JeusMessage_WebContainer1._2417_LEVEL, JeusMessage_WebContainer1._2417, context.getContextName());
                            }
                        } else {
                            if(hotswapLogger.isLoggable(JeusMessage_WebContainer1._2412_LEVEL)) {
                                hotswapLogger.log(JeusMessage_WebContainer1._2412_LEVEL, JeusMessage_WebContainer1._2412, context.getContextName());
                            }
                        }
                    }
                } catch(Throwable th) {
                    // Any throwable during swapping forces a full reload. The log keeps the stack
                    // trace at the finer level, and otherwise only the throwable's text at the
                    // coarser level.
                    needFullReload = true;

                    if(isClassRetransformSupported) {
                        if(hotswapLogger.isLoggable(JeusMessage_WebContainer1._2414_LEVEL)) {
                            hotswapLogger.log(JeusMessage_WebContainer1._2414_LEVEL, JeusMessage_WebContainer1._2414, context.getContextName(), th);
                        } else if(hotswapLogger.isLoggable(JeusMessage_WebContainer1._2413_LEVEL)) {
                            hotswapLogger.log(JeusMessage_WebContainer1._2413_LEVEL, JeusMessage_WebContainer1._2413, context.getContextName(), th.toString());
                        }
                    } else {
                        if(hotswapLogger.isLoggable(JeusMessage_WebContainer1._2410_LEVEL)) {
                            hotswapLogger.log(JeusMessage_WebContainer1._2410_LEVEL, JeusMessage_WebContainer1._2410, context.getContextName(), th);
                        } else if(hotswapLogger.isLoggable(JeusMessage_WebContainer1._2409_LEVEL)) {
                            hotswapLogger.log(JeusMessage_WebContainer1._2409_LEVEL, JeusMessage_WebContainer1._2409, context.getContextName(), th.toString());
                        }
                    }
                }
            }
        } else {
            needFullReload = true;
        }

        boolean contextStateCheckNeeded = false;
        // The full reload runs with the caller's lock state. When execReload returns false,
        // restoreModifiedTime is called on every modified entry.
        if(needFullReload) {
            if(context.execReload(hasReadLock)) {
                contextStateCheckNeeded = true;
            } else {
                for(ClassEntry entry : modifiedClasses) {
                    entry.restoreModifiedTime();
                }
            }
        }

        // True only when a full reload ran and execReload returned true; a successful hot swap
        // returns false.
        return contextStateCheckNeeded;
    }
}
