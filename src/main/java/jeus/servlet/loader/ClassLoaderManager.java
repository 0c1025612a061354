/*
 * Builds one class loader per web application and, as a periodic monitor job, pushes changed class
 * files into the running JVM or falls back to reloading the whole context. createContextLoader
 * assembles an ordered list of archives for the new loader and registers it in contextLoaders.
 * doJob walks that list on each run and passes reloadable loaders to reloadContextLoader, which
 * hot-swaps through the instrumentation agent when it can and otherwise calls the context's
 * reload. destroy stops the polling and tears down every registered loader.
 */
package jeus.servlet.loader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
import jeus.service.library.shared.SharedLibraryManager;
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

public class ClassLoaderManager extends Monitor {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.loader");

    private static final JeusLogger hotswapLogger = ServletLoggers.getLogger("jeus.servlet.loader.hotswap");

    /**
     * Default parent for loaders built by the two-argument createContextLoader, and the loader
     * validateJarFile asks for trigger classes; when null, validateJarFile uses Class.forName
     * instead.
     */
    private ClassLoader parent;

    /**
     * Cleared by destroy; doJob returns at once while it is false, so no reload runs after
     * shutdown.
     */
    private boolean running;

    /**
     * Every loader created here, in creation order; being a Vector, add, remove and elements are
     * synchronized methods shared by the monitor thread and the create and destroy calls.
     */
    private Vector<ContextLoader> contextLoaders;

    /**
     * Class names whose presence in a WEB-INF/lib jar keeps that jar off the classpath; each name
     * is turned into a resource path before lookup.
     */
    public static final String[] triggers = {
        "javax.servlet.Servlet"
    };

    public ClassLoaderManager(ClassLoader parent) {
        // Registers with the monitor base under the name ServletReloadMonitor and starts in the
        // running state.
        super("ServletReloadMonitor", false);
        this.parent = parent;
        contextLoaders = new Vector<ContextLoader>();
        running = true;
    }

    public ContextLoader createContextLoader(Context context, PermissionCollection webPermissions) throws StartingException {
        return createContextLoader(context, parent, webPermissions);
    }

    /**
     * Archives are collected into archiveList in a fixed order and passed to the new ContextLoader
     * as an array in that order. On any exception every archive collected so far is closed and a
     * StartingException wraps the cause, so a failed start registers no loader.
     */
    public ContextLoader createContextLoader(Context context, ClassLoader parent, PermissionCollection webPermissions) throws StartingException {
        WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();
        List<AbstractArchive> archiveList = new ArrayList<AbstractArchive>();
        AbstractArchive webinfLibArchive = null;

        FileArchive webRootArchive = webModuleDeployer.getDeploymentRootArchive();
        try {
            // WEB-INF/classes is added first, ahead of any library.
            if (webRootArchive.contains("WEB-INF/classes")) {
                archiveList.add(webRootArchive.getEmbeddedArchive("WEB-INF/classes"));
            }

            // The lib directory itself is added as an archive, before the individual jars it
            // holds.
            if (webRootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
                webinfLibArchive = webRootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
                archiveList.add(webinfLibArchive);

                Enumeration<String> libEntry = webinfLibArchive.entries();
                WebProperties props = context.getContextProperties();
                // A null setting keeps the archive's own entry order; name_asc, name_dsc, time_asc
                // and time_dsc sort, and any other value copies the entries unchanged.
                String sorting = props.SORT_JAR_FILES_IN_WEBINF_LIB.value;
                if (sorting != null) {
                    List<String> sortedLibEntry = new ArrayList<String>();
                    if (sorting.equals("name_asc") || sorting.equals("name_dsc")) {
                        while (libEntry.hasMoreElements()) {
                            String entry = libEntry.nextElement();
                            sortedLibEntry.add(entry);
                        }
                        if (sorting.equals("name_asc")) {
                            Collections.sort(sortedLibEntry, new LibEntryAscCompareWithName());
                        } else if (sorting.equals("name_dsc")) {
                            Collections.sort(sortedLibEntry, new LibEntryDescCompareWithName());
                        }
                    } else if (sorting.equals("time_asc") || sorting.equals("time_dsc")) {
                        // Time sorting lists the files in the lib directory on disk rather than
                        // the archive entries, orders them by last-modified time and keeps only
                        // their names, which the loop below then opens from the archive.
                        File archiveDirectory = new File(webinfLibArchive.getArchiveUri());
                        File[] files = archiveDirectory.listFiles();
                        if (sorting.equals("time_asc")) {
                            Arrays.sort(files, new LibEntryAscCompareWithLMT());
                        } else if (sorting.equals("time_dsc")) {
                            Arrays.sort(files, new LibEntryDescCompareWithLMT());
                        }
                        for (File entry : files) {
                            sortedLibEntry.add(entry.getName());
                        }
                    } else {
                        sortedLibEntry = Collections.list(libEntry);
                    }
                    // Replaces the enumeration so the loop below walks the sorted names.
                    libEntry = Collections.enumeration(sortedLibEntry);
                }

                while (libEntry.hasMoreElements()) {
                    String entry = libEntry.nextElement();
                    // Only .jar, .war and .zip entries are opened as embedded libraries; other
                    // entries are skipped here.
                    boolean isLib = (entry.endsWith(".jar") ||
                        entry.endsWith(".war") ||
                        entry.endsWith(".zip"));

                    if (isLib) {
                        InputJarArchive webinfLib = (InputJarArchive) webinfLibArchive.getEmbeddedArchive(entry);

                        // A jar carrying a trigger class is closed instead, so neither it nor its
                        // manifest classpath or extension list reaches archiveList.
                        if (validateJarFile(webinfLib.getJarFile(), context.getContextProperties())) {
                            // append the library into the classpath
                            archiveList.add(webinfLib);

                            // read manifest class path
                            ClassPathProcessor.processClassPath(webinfLib, archiveList, webPermissions, webRootArchive);

                            // process extension-list
                            ClassPathProcessor.processExtensionList(webinfLib, archiveList, webPermissions);

                            // Jars containing the META_INF_RESOURCES entry have it extracted into
                            // the context's metainf resources archive list.
                            if (webinfLib.contains(DescriptorConstants.META_INF_RESOURCES))
                                webModuleDeployer.extractMetainfResourcesToGeneratedDirectory(webinfLib, context.getMetainfResourcesArchiveList());
                        } else {
                            try {
                                webinfLib.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }

            // The web module standard list receives only WEB-INF/classes, the lib directory, the
            // accepted jars and their manifest and extension entries, before bundled, shared and
            // user libraries are appended.
            context.getWebModuleStandardArchiveList().addAll(archiveList);
            String manifestClassPaths = webModuleDeployer.getManifestClassPaths();
            // Bundled libraries and the root archive's extension list are processed only when the
            // deployer reports manifest class paths; bundled libraries also require the module to
            // belong to an EAR.
            if (manifestClassPaths != null) {
                if (webModuleDeployer.isBelongToEAR()) {
                    webModuleDeployer.processBundledLibraries(archiveList, webPermissions);
                }

                ClassPathProcessor.processExtensionList(webRootArchive, archiveList, webPermissions);
            }

            // append shared libraries
            webModuleDeployer.processSharedLibraries(archiveList, webPermissions);
            // The context's standard list gets everything collected so far, including shared
            // libraries, but not the added classpath, the validator or the EJB generated classes
            // added next.
            context.getStandardArchiveList().addAll(archiveList);

            // append additional resources
            for (String classPath : context.getAddedClassPath()) {
                File userLibFile = new File(classPath);

                // Extra classpath entries that do not exist are logged and skipped instead of
                // failing the start.
                if (userLibFile.exists()) {
                    // append the library into the classpath
                    archiveList.add(getAbstractArchiveForLibrary(userLibFile));
                } else {
                    if (logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL))
                        logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407, userLibFile);
                }
            }

            // Add Hibernate Validator in case it exists
            SharedLibraryManager.getInstance().addHibernateValidatorToClassPathList(archiveList, webPermissions);

            // The EJB generated classes directory always goes last in the list.
            archiveList.add(webModuleDeployer.getEJBGeneratedClassesDirArchive());

            // With a permission collection, addPermissions is called with it on every archive in
            // the final list; a null collection skips this.
            if (webPermissions != null) {
                for (AbstractArchive abstractArchive : archiveList) {
                    abstractArchive.addPermissions(webPermissions);
                }
            }
        } catch (Exception e) {
            if (webinfLibArchive != null) {
                try {
                    webinfLibArchive.close();
                } catch (IOException ex) {
                }
            }

            // Each close failure is swallowed so one bad archive does not stop the rest from being
            // closed before the original exception is wrapped.
            for (AbstractArchive abstractArchive : archiveList) {
                try {
                    abstractArchive.close();
                } catch (IOException ex) {
                }
            }

            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2451), e);
        }

        // The WEB-INF-first flag passed is true when either SERVLET23_CLASSLOADER_MODEL or
        // context.isWebInfFirst() holds, and the shared flag is true when the module's class
        // loading is SHARED.
        WebProperties props = context.getContextProperties();
        ContextLoader webModuleClassLoader = new ContextLoader(
            context,
            webModuleDeployer.getUniqueModuleName(),
            archiveList.toArray(new AbstractArchive[archiveList.size()]),
            parent,
            props.SERVLET23_CLASSLOADER_MODEL.value || context.isWebInfFirst(),
            webModuleDeployer.getClassLoading().equals(ClassLoading.SHARED),
            webModuleDeployer.getDeploymentContext().getGracefulRedeploymentStatus()
        );

        // Registered so doJob polls it and destroy tears it down.
        contextLoaders.add(webModuleClassLoader);
        return webModuleClassLoader;
    }

    /**
     * Directories open as file archives, anything else as a jar archive.
     */
    private AbstractArchive getAbstractArchiveForLibrary(File libFile) throws IOException {
        // Can be archived directory OR jar file
        if (libFile.isDirectory()) { // is archive directory
            return FileArchiveFactory.openArchiveStatic(libFile);
        }

        return JarArchiveFactory.openArchiveStatic(libFile);
    }

    /**
     * Only a loader still registered here is destroyed, so a second call with the same loader does
     * nothing.
     */
    public void destroyContextLoader(ContextLoader loader) {
        if (contextLoaders.remove(loader)) {
            loader.destroy();
        }
    }

    public void destroy() {
        // Set before the loop so a concurrent doJob run stops reloading.
        running = false;
        Enumeration loaders = contextLoaders.elements();
        while (loaders.hasMoreElements()) {
            ContextLoader loader = (ContextLoader) loaders.nextElement();
            loader.destroy();
        }
    }

    /**
     * Returns false when the jar holds any trigger class. With ALLOW_LOADING_SERVLET_API_CLASS on,
     * a trigger is checked only if the parent, or Class.forName when there is no parent, can load
     * it; any Throwable while loading skips that trigger, so the jar is accepted on that count.
     */
    private boolean validateJarFile(JarFile jarFile, ContextProperties contextProperties) throws IOException {
        if (triggers == null)
            return true;

        boolean isCheckParent = contextProperties.ALLOW_LOADING_SERVLET_API_CLASS.value;
        for (int i = 0; i < triggers.length; i++) {
            if (isCheckParent) {
                Class clazz;
                try {
                    if (parent != null) {
                        clazz = parent.loadClass(triggers[i]);
                    } else {
                        clazz = Class.forName(triggers[i]);
                    }
                } catch (Throwable t) {
                    clazz = null;
                }
                if (clazz == null)
                    continue;
            }
            // javax.servlet.Servlet becomes javax/servlet/Servlet.class, the jar entry name looked
            // up.
            String name = triggers[i].replace('.', '/') + ".class";
            if (logger.isLoggable(JeusMessage_WebContainer1._2404_LEVEL)) {
                logger.log(JeusMessage_WebContainer1._2404_LEVEL, JeusMessage_WebContainer1._2404, name);
            }
            JarEntry jarEntry = jarFile.getJarEntry(name);
            if (jarEntry != null) {
                if (logger.isLoggable(JeusMessage_WebContainer1._2405_LEVEL)) {
                    logger.log(JeusMessage_WebContainer1._2405_LEVEL, JeusMessage_WebContainer1._2405, jarFile.getName(), name);
                }
                return false;
            }
        }
        return true;
    }

    @Override
    protected void doJob(Collection<Context> contextListSnapshot) {
        if (!running)
            return;

        Enumeration en = contextLoaders.elements();
        while (en.hasMoreElements()) {
            ContextLoader contextLoader = (ContextLoader) en.nextElement();
            if (contextLoader.isReloadable()) {
                // retrieves the class entry in ClassLoader only, not Servlet/JSP
                reloadContextLoader(contextLoader, false);
            }
        }
    }

    /**
     * Returns true only when a full context reload was run and succeeded, telling the caller to
     * check the context's state; production mode, no changed classes and a successful hot swap all
     * return false.
     */
    public static boolean reloadContextLoader(final ContextLoader contextLoader, boolean hasReadLock) {
        JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
        // Production-mode domains never reload.
        if (domainDesc.isProductionMode()) {
            return false;
        }

        List<ClassEntry> modifiedClasses = contextLoader.getModifiedClasses();
        if (modifiedClasses.isEmpty()) {
            return false;
        }

        boolean needFullReload = false;
        final Context context = contextLoader.getContext();
        if (context.getContextDescriptor().isUseJvmHotSwap()) {
            // update classes using provided agent
            Instrumentation jvmInstrumentation = JeusHotSwapAgent.getJvmInstrumentation();
            // redefinition and run-time redefinition is differently activated
            boolean isRedefinitionSupported, isClassRetransformSupported;
            // Without the agent both flags stay false, which forces a full reload and keeps the
            // null instrumentation out of the loop below.
            if (jvmInstrumentation == null) {
                isRedefinitionSupported = false;
                isClassRetransformSupported = false;
            } else {
                isRedefinitionSupported = jvmInstrumentation.isRedefineClassesSupported();
                isClassRetransformSupported = jvmInstrumentation.isRetransformClassesSupported();
            }

            if (!isClassRetransformSupported && !isRedefinitionSupported) {
                needFullReload = true;
                if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2418_LEVEL))
                    hotswapLogger.log(JeusMessage_WebContainer1._2418_LEVEL, JeusMessage_WebContainer1._2418);
            } else {
                try {
                    // check whether class reloading is available
                    for (ClassEntry entry : modifiedClasses) {
                        // load modified class
                        Class<?> clazz = contextLoader.loadClass(entry.getClassName());
                        // check if class is modifiable
                        boolean isModifiableClass = jvmInstrumentation.isModifiableClass(clazz);

                        if (isModifiableClass) {
                            // Execute class redefinition or class retransformation
                            if (isClassRetransformSupported) {
                                JeusHotSwapAgent.retransformClass(clazz);
                                if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2415_LEVEL))
                                    hotswapLogger.log(JeusMessage_WebContainer1._2415_LEVEL, JeusMessage_WebContainer1._2415, clazz.getName(), context.getContextName());
                            } else {
                                JeusHotSwapAgent.redefineClass(entry.makeClassDefinition(clazz));
                                if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2416_LEVEL))
                                    hotswapLogger.log(JeusMessage_WebContainer1._2416_LEVEL, JeusMessage_WebContainer1._2416, clazz.getName(), context.getContextName());
                            }
                        } else {
                            // The first class the JVM cannot modify stops the loop and forces a
                            // full reload; classes already swapped earlier in the list stay
                            // swapped.
                            needFullReload = true;
                            if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2411_LEVEL))
                                hotswapLogger.log(JeusMessage_WebContainer1._2411_LEVEL, JeusMessage_WebContainer1._2411, entry.getClassName(), context.getContextName());
                            break;
                        }
                    }
                    if (!needFullReload) {
                        if (isClassRetransformSupported) {
                            if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2417_LEVEL)) {
                                hotswapLogger.log(JeusMessage_WebContainer1._2417_LEVEL, JeusMessage_WebContainer1._2417, context.getContextName());
                            }
                        } else if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2412_LEVEL)) {
                            hotswapLogger.log(JeusMessage_WebContainer1._2412_LEVEL, JeusMessage_WebContainer1._2412, context.getContextName());
                        }
                    }
                } catch (Throwable th) {
                    // Any failure while loading, reading or swapping falls back to a full reload;
                    // the stack trace is logged at one level, or only the message at the other.
                    needFullReload = true;
                    if (isClassRetransformSupported) {
                        if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2414_LEVEL))
                            hotswapLogger.log(JeusMessage_WebContainer1._2414_LEVEL, JeusMessage_WebContainer1._2414, context.getContextName(), th);
                        else if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2413_LEVEL))
                            hotswapLogger.log(JeusMessage_WebContainer1._2413_LEVEL, JeusMessage_WebContainer1._2413, context.getContextName(), th.toString());
                    } else {
                        // Logging class redefinition failure logging
                        if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2410_LEVEL))
                            hotswapLogger.log(JeusMessage_WebContainer1._2410_LEVEL, JeusMessage_WebContainer1._2410, context.getContextName(), th);
                        else if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2409_LEVEL))
                            hotswapLogger.log(JeusMessage_WebContainer1._2409_LEVEL, JeusMessage_WebContainer1._2409, context.getContextName(), th.toString());
                    }
                }
            }
        } else {
            needFullReload = true;
        }

        // Full-reloading
        // If hot-swap is not activated or class reloading has been failed.
        boolean contextStateCheckNeeded = false;

        // If the context reload does not succeed, each entry's stored time is rolled back one step
        // so the next poll detects the same changes and tries again.
        if (needFullReload) {
            if (context.execReload(hasReadLock)) {
                contextStateCheckNeeded = true;
            } else {
                for (ClassEntry entry : modifiedClasses) {
                    entry.restoreModifiedTime();
                }
            }
        }
        return contextStateCheckNeeded;
    }

    /**
     * String.compareTo orders by character code, so upper-case names sort before lower-case ones,
     * e.g. B.jar before a.jar.
     */
    private class LibEntryAscCompareWithName implements Comparator<String> {

        @Override
        public int compare(String o1, String o2) {
            return o1.compareTo(o2);
        }
    }

    /**
     * Same ordering reversed by swapping the operands.
     */
    private class LibEntryDescCompareWithName implements Comparator<String> {

        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    }

    /**
     * Oldest file first by last-modified milliseconds; equal times keep their listed order because
     * Arrays.sort on objects is stable.
     */
    private class LibEntryAscCompareWithLMT implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
        }
    }

    /**
     * Newest file first, by swapping the operands.
     */
    private class LibEntryDescCompareWithLMT implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
        }
    }
}
