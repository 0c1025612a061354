/*
 * Keeps one JSP's servlet instance current. The constructor resolves the JSP on disk, derives the
 * generated class's package, simple name and .java/.class paths, and records the class file's
 * time. getInstance compares the JSP's modification time, and the times of files it includes,
 * against recorded values. When they differ, it compiles through JspEngine into a candidate
 * JspClassLoader, which doReload installs after destroying the old instance and loader. The
 * instance is then loaded from the class file or from in-memory class bytes, initialised and
 * stored in the inherited instance field, with compilation, reload and creation done under this
 * object's monitor.
 */
package jeus.servlet.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;

import jeus.management.j2ee.servlet.ServletInfo;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.RequestUtil;
import jeus.servlet.engine.ServletConfigImpl;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.WebEngineFileNotFoundException;
import jeus.servlet.engine.WebRequestStatistic;
import jeus.servlet.jsp.JspConfig;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspFileNotFoundException;
import jeus.servlet.jsp.JspProperty;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.OS;
import jeus.util.message.JeusMessageBundles;

import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.servlet.JspServletWrapper;

public class JspReloader extends ServletReloader {
    /**
     * Set once by the static block below; generateClassName puts it before the package path unless
     * samename is true, and null means no prefix is added.
     */
    private static String PKGNAME_PREFIX;
    protected final JspEngine jspEngine;
    protected final JspServletWrapper jspServlerWrapper;
    private final JspProperty jspProperty;

    // File instances of jsp and class file
    private File jspFile;
    /**
     * The .class path under the compile output directory; unless compiling in memory, its
     * timestamp becomes prevClassModifiedTime after each compile.
     */
    private final File classFile;

    protected final String jspURI;

    // name of java and class file
    private final String javaFileName, classFileName;
    // part of full class name
    private final String classOnlyName, packageName;
    protected final boolean inMemoryCompilation;

    private final boolean checkIncludedJspFile;
    /**
     * Maps each included file path to the modification time recorded when the current instance was
     * initialised; filled by doInitInstance, and null turns off included-file checks.
     */
    private Map<String, Long> includedJspFileMap;

    // class loader for this JSP
    protected JspClassLoader jspClassLoader;
    /**
     * Loader produced by the latest compile and waiting for doReload to install it; doReload
     * clears it once it becomes jspClassLoader.
     */
    protected JspClassLoader jspClassLoaderCandidate;

    /**
     * The time jspModified compares the JSP against; volatile because getInstance reads it outside
     * the lock in its first check and writes it inside the lock.
     */
    protected volatile long prevClassModifiedTime;

    static {
        WebProperties props = PropertyUtil.getContainerProperties();

        // If JSP_NO_PACKAGE_PREFIX is true, don't use PKGNAME_PREFIX
        if (!props.JSP_NO_PACKAGE_PREFIX.value) {
            PKGNAME_PREFIX = "jeus_jspwork";
        } else {
            PKGNAME_PREFIX = null;
        }
    }

    public JspReloader(ContextLoader classLoader, String jspURI, ServletConfigImpl config, JspEngine jspEngine)
            throws IOException {
        super(classLoader, config);
        this.jspURI = jspURI;
        JspConfig jspConfig = jspEngine.getJspConfig();
        Context context = contextLoader.getContext();

        String[] refRealPath = new String[1];
        // refRealPath is an out-parameter; its first element only appears in the error message
        // when the context descriptor asks for attached stack traces.
        String realpath = context.getRealPathInternal(jspURI, true, refRealPath);
        if (realpath != null) {
            jspFile = new File(realpath);
        } else {
            if (context.getContextDescriptor().isAttachStacktrace()) {
                throw new WebEngineFileNotFoundException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer1._2301, new Object[]{jspURI, refRealPath[0]}));
            }
            throw new WebEngineFileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2300,
                    new Object[]{jspURI}));
        }

        // If the platform Is not case sensitive, an exception is thrown if the file name is different only case
        if (OS.hasCaseInsensitiveFileSystem() && !jspConfig.isFilenameCaseIgnored() && !checkFileNameCase(jspFile)) {
            // Throw file not found exception when file name is different only case
            throw new WebEngineFileNotFoundException(jspURI);
        }
        // Must be assigned before createNewJspClassLoader runs on the next line, because that
        // method reads jspEngine.
        this.jspEngine = jspEngine;
        this.jspClassLoader = createNewJspClassLoader();

        jspProperty = jspConfig.getJspPropertyMapper().getJspProperty(jspURI, realpath);

        String outputDir = jspConfig.getJspWorkDir().toString();
        String classOutputDir = jspConfig.getCompileOutputDir();
        // className is inherited; for the URI /a-b/index.jsp with the prefix active it is
        // jeus_jspwork._a_5fb._800_index_5fjsp, which yields package jeus_jspwork._a_5fb and
        // simple name _800_index_5fjsp.
        String[] result = getOutputFileNamesFromFullClassName(className, outputDir, classOutputDir);
        packageName = result[0];
        classOnlyName = result[1];
        javaFileName = result[2];
        classFileName = result[3];

        classFile = new File(classFileName);
        // Gives 0 while no class file exists, so it differs from any real JSP time and the first
        // request compiles.
        prevClassModifiedTime = classFile.lastModified();
        checkIncludedJspFile = jspConfig.checkIncludedJspFile();
        inMemoryCompilation = jspConfig.isInMemoryCompilation();

        // Create embedded JspServletWrapper used for Jasper's jsp compilation
        jspServlerWrapper = new JspServletWrapper(config, jspEngine.getEmbeddedServletOptions(), jspURI,
                jspEngine.getJspRuntimeContext());
    }

    /**
     * Only ClassFormatError or VerifyError counts as corruption; a null or any other throwable
     * leaves the files alone.
     */
    public void renameCorruptedClassFile(Throwable t) {
        if (t != null && (t instanceof ClassFormatError || t instanceof VerifyError)) {
            renameCorruptedClassFile();
        }
    }

    /**
     * Renaming the class to .bad makes jspModified see a missing class file on the next call, when
     * not compiling in memory, and so forces a recompile. The Java source is renamed only when the
     * class file existed, and any failure is ignored.
     */
    public void renameCorruptedClassFile() {
        try {
            if (classFile.exists()) {
                classFile.renameTo(new File(classFileName + ".bad"));

                // Rename the java source as well
                File javaFile = new File(javaFileName);
                if (javaFile.exists()) {
                    javaFile.renameTo(new File(javaFileName + ".bad"));
                }
            }
        } catch (Exception e) {
        }
    }

    public String getJspURI() {
        return jspURI;
    }

    public String getJavaFileName() {
        return javaFileName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassOnlyName() {
        return classOnlyName;
    }

    // Get Servlet instance, recompiling and reloading the JSP when needed
    @Override
    public Object getInstance() throws ServletException {
        // Check if the JSP was modified every time JSP is called.
        WebProperties props = jspEngine.getContext().getContextProperties();
        boolean forceRecompile = props.ENFORCE_JSP_RECOMPILE.value;
        int tryCount = 0;
        Object obj = null;
        boolean modified = false;
        boolean includedJspModified = false;
        boolean forceToCheckIncludedJspFiles = false;

        WebAppContextSwitch.preContextSwitch(contextLoader);
        try {
            // Each pass checks for changes, compiles if needed, then creates the instance.
            // tryCount grows on success and on a corrupt class, so a retry count of zero or less
            // skips the loop and returns null.
            while (tryCount < props.JSP_COMPILE_RETRYCOUNT.value.intValue()) {

                boolean jspReloadEnabled = props.JSP_ENABLE_RELOAD.value;
                obj = instance;
                // Modification checks run only when reloading is enabled, when no instance exists
                // yet, or when an earlier pass of this call set the flag.
                if (jspReloadEnabled || forceToCheckIncludedJspFiles || obj == null) {
                    if (!forceRecompile) {
                        modified = jspModified();
                        if (!modified) {
                            includedJspModified = includedJspModified();

                            // Keep checking included files even though reloading is disabled
                            if (!jspReloadEnabled && obj == null && !includedJspModified && checkIncludedJspFile) {
                                // The flag is local to this call. On this first pass
                                // includedJspFileMap is still null, so includedJspModified
                                // returned false; the flag makes the next pass, run after
                                // doInitInstance has filled the map, check the included files for
                                // real.
                                forceToCheckIncludedJspFiles = true;
                            }
                        }

                        if (logger.isLoggable(JeusMessage_WebContainer1._2302_LEVEL)) {
                            logger.log(JeusMessage_WebContainer1._2302_LEVEL, JeusMessage_WebContainer1._2302,
                                    new Object[]{jspFile, Boolean.valueOf(modified),
                                    Boolean.valueOf(includedJspModified)});
                        }
                    }

                    if (forceRecompile || modified || includedJspModified) {
                        // Times recorded only for logging
                        long prevClassModifiedTimeToLog = 0;
                        long currentClassModifiedTimeToLog = 0;

                        try {
                            // Another thread may have compiled while this one waited, so the
                            // checks are repeated under the lock before compiling again.
                            synchronized (this) { // reload exclusively
                                // Get recompile status again because the status may be changed while previous thread instantiated.
                                long jspModifiedTime = jspFile.lastModified();
                                if (!forceRecompile) {
                                    modified = jspModified();
                                    if (!modified) {
                                        includedJspModified = includedJspModified();
                                    }

                                    if (logger.isLoggable(JeusMessage_WebContainer1._2303_LEVEL)) {
                                        logger.log(JeusMessage_WebContainer1._2303_LEVEL,
                                                JeusMessage_WebContainer1._2303,
                                                new Object[]{jspFile, Boolean.valueOf(modified),
                                                Boolean.valueOf(includedJspModified)});
                                    }
                                }

                                if (forceRecompile || modified || includedJspModified) {
                                    // The candidate must be set before tryReload, because doReload
                                    // asserts it is non-null before installing it.
                                    jspClassLoaderCandidate = jspEngine.parseAndCompile(this);
                                    jspModifiedTime = jspEngine.getCompilationContext(this)
                                            .getCachedJspLastModifedTime();

                                    boolean recompiled = true;
                                    // Cleared so a later pass recompiles only if a corrupt class
                                    // sets the flag again.
                                    forceRecompile = false;
                                    tryReload(recompiled);

                                    if (logger.isLoggable(JeusMessage_WebContainer1._2304_LEVEL)) {
                                        prevClassModifiedTimeToLog = this.prevClassModifiedTime;
                                    }

                                    // With no class file in memory mode, the compiler's cached JSP
                                    // time is recorded instead. jspModified later compares the JSP
                                    // time against this value with !=, so any difference counts as
                                    // a change.
                                    if (inMemoryCompilation) {
                                        prevClassModifiedTime = jspModifiedTime;
                                    } else {
                                        prevClassModifiedTime = classFile.lastModified();
                                    }

                                    if (logger.isLoggable(JeusMessage_WebContainer1._2304_LEVEL)) {
                                        currentClassModifiedTimeToLog = prevClassModifiedTime;
                                    }
                                }
                            }

                            if (logger.isLoggable(JeusMessage_WebContainer1._2304_LEVEL)) {
                                logger.log(JeusMessage_WebContainer1._2304_LEVEL, JeusMessage_WebContainer1._2304,
                                        jspFile, prevClassModifiedTimeToLog, currentClassModifiedTimeToLog);
                            }
                        } catch (Throwable th) {
                            // ServletExceptions pass through unchanged; anything else, including
                            // Errors, is wrapped with the JSP URI in the message.
                            if (th instanceof ServletException) {
                                throw (ServletException) th;
                            } else {
                                throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2201,
                                        new Object[]{jspURI}), th);
                            }
                        }
                    }
                }

                obj = instance;
                if (obj != null) {
                    return obj;
                }
                // The instance is created at most once under the lock; a thread that finds it
                // already set returns it from the else branch.
                synchronized (this) {
                    if (instance == null) {
                        Map<String, byte[]> classBytesMap = jspEngine.getCompilationContext(this).getClassBytesMap();
                        try {
                            Class clazz;
                            // The class named className is defined first, then every other entry
                            // in the map is defined in the same loader.
                            if (classBytesMap != null) { // in memory compilation
                                clazz = jspClassLoader.defineAndResolveClass(className, classBytesMap.get(className));
                                if (classBytesMap.size() > 1) {
                                    for (Map.Entry<String, byte[]> entry : classBytesMap.entrySet()) {
                                        if (entry.getKey().equals(className)) {
                                            continue;
                                        }
                                        jspClassLoader.defineAndResolveClass(entry.getKey(), entry.getValue());
                                    }
                                }
                            } else {
                                clazz = jspClassLoader.loadClass(className);
                            }

                            // The instance is initialised before being stored in instance, so
                            // threads reading the field outside the lock never get an
                            // uninitialised servlet.
                            obj = clazz.newInstance();
                            doInitInstance(obj);
                            instance = obj;
                            // Exit the loop normally
                            tryCount++;
                        } catch (Throwable t) {
                            // Corrupt bytecode leads to another pass with a forced recompile until
                            // the retry count is used up; after that, or for any other failure, a
                            // ServletException is thrown.
                            if (t instanceof ClassFormatError || t instanceof VerifyError) {
                                // Possibly corrupted class file. Try recompilation again
                                tryCount++;
                                if (tryCount < props.JSP_COMPILE_RETRYCOUNT.value.intValue()) {
                                    if (logger.isLoggable(JeusMessage_WebContainer1._2202_LEVEL)) {
                                        logger.log(JeusMessage_WebContainer1._2202_LEVEL, JeusMessage_WebContainer1._2202,
                                                new String[]{t.getMessage(), String.valueOf(tryCount)});
                                    }
                                    // Makes the next pass compile even when the timestamps match.
                                    forceRecompile = true;
                                } else {
                                    throw new ServletException(JeusMessageBundles.getMessage(
                                            JeusMessage_WebContainer1._2203, new Object[]{className}), t);
                                }
                            } else {
                                throw new ServletException(JeusMessageBundles.getMessage(
                                        JeusMessage_WebContainer1._2203, new Object[]{className}), t);
                            }
                        } finally {
                            // The bytes are dropped after each attempt, whether it succeeded or
                            // failed, so they are defined only once; a forced recompile produces
                            // fresh ones.
                            if (classBytesMap != null) {
                                jspEngine.getCompilationContext(this).setClassBytesMap(null);
                            }
                        }
                    } else {
                        obj = instance;
                        return obj;
                    }
                }
            }
        } finally {
            // Restores the previous context on every exit path, including the exceptions thrown
            // above.
            WebAppContextSwitch.postContextSwitch();
        }
        // Reached when the loop ends without returning, for example with a retry count of 1 after
        // a successful creation.
        return obj;
    }

    @Override
    protected final void doInitInstance(Object obj) throws ServletException {
        super.doInitInstance(obj);

        // Without included-file checks the map is left as it is.
        if (!checkIncludedJspFile) {
            return;
        }

        WebProperties props = jspEngine.getContext().getContextProperties();
        // Included files come from a generated method when JASPER is off, and from Jasper's
        // JspSourceDependent otherwise.
        if (!props.JASPER.value) {
            Class clazz = obj.getClass();
            Method method = null;
            Collection<String> includedJspFiles;

            // Generated classes may list their included files through __jeusGetIncludedJspFiles()
            try {
                // If the method is missing, returning here leaves includedJspFileMap unchanged.
                method = clazz.getMethod("__jeusGetIncludedJspFiles", null);
            } catch (NoSuchMethodException nme) {
                // The generated class may not have this method
                includedJspFiles = null;
                return;
            }

            try {
                Object result = method.invoke(obj, null);
                if (result != null) {
                    // The returned String[] gives the keys; each value is the file's current
                    // modification time.
                    includedJspFiles = Arrays.asList((String[]) result);
                    includedJspFileMap = new HashMap<String, Long>(includedJspFiles.size());
                    for (String includedFile : includedJspFiles) {
                        String realpath = contextLoader.getContext().getRealPathInternal(includedFile, true, null);
                        if (realpath == null) {
                            // An include that does not resolve to a real path is recorded with
                            // time 0; includedJspModified reports a change for it as long as it
                            // stays unresolved.
                            includedJspFileMap.put(includedFile, 0L);
                            continue;
                        }
                        File file = new File(realpath);
                        includedJspFileMap.put(includedFile, file.lastModified());
                    }
                } else {
                    includedJspFileMap = null;
                    return;
                }
            } catch (Exception iae) {
                // Any failure in the call or cast sets the map to null, which turns off
                // included-file checks.
                includedJspFileMap = null;
                return;
            }
        } else {
            if (obj instanceof JspSourceDependent) {
                JspSourceDependent dependent = (JspSourceDependent) obj;
                // Jasper's dependants map is used as-is as the include-to-time map.
                includedJspFileMap = dependent.getDependants();
            } else {
                includedJspFileMap = null;
            }
        }
    }

    @Override
    protected void destroyPrivateLoader() {
        WebAppContextSwitch.preContextSwitch(contextLoader);
        try {
            // Holds the same lock as getInstance, so the loader is never destroyed while a class
            // is being loaded or defined.
            synchronized (this) {
                if (jspClassLoader != null) {
                    jspClassLoader.destroy();
                    jspClassLoader = null;
                }
            }
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }
    }

    @Override
    protected Class loadClass(String className) throws ClassNotFoundException {
        return jspClassLoader.loadClass(className);
    }

    @Override
    protected void doReload() {
        synchronized (this) {
            // The instance is destroyed before its loader, and only then is the candidate from the
            // latest compile installed.
            destroyInstance();
            destroyPrivateLoader();

            assert jspClassLoaderCandidate != null;
            jspClassLoader = jspClassLoaderCandidate;
            jspClassLoaderCandidate = null;

            WebProperties props = contextLoader.getContext().getContextProperties();
            // Encourages collection of the old loader, so native libraries bound to it can be
            // loaded again by the new one.
            if (props.ENFORCE_RELOADING_NATIVE_LIBRARIES.value) {
                System.gc();
                System.runFinalization();
            }
        }
    }

    // Create class loader to load new JspClass
    public JspClassLoader createNewJspClassLoader() {
        String jspPackageName = WebContainer.getInstance().getContainerManager().getJspPackageName();
        // Tag classes are loaded under this fixed package name, alongside the container's JSP
        // package name.
        String tagPackageName = "jeus_tagwork";
        return new JspClassLoader(jspEngine.getJspConfig().getCompileOutputDir(), contextLoader, jspPackageName,
                tagPackageName, jspEngine.getJspRuntimeContext());
    }

    // return JSP needs compilation or not
    protected boolean jspModified() throws JspFileNotFoundException {
        // JSP Modified Time
        long jspFileModifiedTime = jspFile.lastModified();
        // File.lastModified gives 0 when the file is absent or its time can't be read; only a
        // missing file is an error.
        if (jspFileModifiedTime == 0) {
            // A missing JSP file is an error; an existing one with no time is recompiled
            if (!jspFile.exists()) {
                throw new JspFileNotFoundException(jspURI);
            } else {
                if (logger.isLoggable(JeusMessage_WebContainer1._2309_LEVEL)) {
                    logger.log(JeusMessage_WebContainer1._2309_LEVEL, JeusMessage_WebContainer1._2309, jspFile);
                }
                return true;
            }
        } else if (!inMemoryCompilation && !classFile.exists()) {
            return true;
        }

        // Class Modified Time
        long classFileModifiedTime = prevClassModifiedTime;
        if (logger.isLoggable(JeusMessage_WebContainer1._2306_LEVEL)) {
            logger.log(JeusMessage_WebContainer1._2306_LEVEL, JeusMessage_WebContainer1._2306,
                    new Object[]{jspFile, Long.valueOf(jspFileModifiedTime), classFile,
                    Long.valueOf(classFileModifiedTime)});
        }

        // Any difference counts, not just a newer JSP. A nonzero JSP_COMPILE_DELAY overrides
        // JSP_COMPILE_DELAY_COMPATIBLE: with a delay of 5000 ms, a JSP changed 3 s ago reports
        // false and one changed 6 s ago reports true.
        if (jspFileModifiedTime != classFileModifiedTime) {
            WebProperties props = jspEngine.getContext().getContextProperties();
            Long jspCompileDelay = 0L;
            if (props.JSP_COMPILE_DELAY_COMPATIBLE.value != 0) {
                jspCompileDelay = props.JSP_COMPILE_DELAY_COMPATIBLE.value;
            }

            if (props.JSP_COMPILE_DELAY.value != 0) {
                jspCompileDelay = props.JSP_COMPILE_DELAY.value;
            }

            if (jspCompileDelay == 0) {
                return true;
            } else {
                return ((System.currentTimeMillis() - jspFileModifiedTime) > jspCompileDelay);
            }
        }
        return false;
    }

    /**
     * Always true in in-memory mode, since no class file is written there.
     */
    public boolean isClassFileCreated() {
        if (!inMemoryCompilation && !classFile.exists()) {
            return false;
        }
        return true;
    }

    // Check the included JSP file
    protected boolean includedJspModified() {
        // Reports no change when checks are off, when no map has been recorded, or when the map is
        // empty.
        if (!checkIncludedJspFile) {
            return false;
        }

        if (includedJspFileMap == null) {
            return false;
        }

        Collection<String> includedFiles = includedJspFileMap.keySet();
        if (includedFiles == null || includedFiles.isEmpty()) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        for (String includedFile : includedFiles) {
            if (includedFile == null) {
                continue;
            }
            long lastModifiedTimeOfIncludedFile;
            // jar: URLs are read through JarURLConnection; all other paths are resolved against
            // the web application.
            if (includedFile.startsWith("jar:")) {
                lastModifiedTimeOfIncludedFile = getLastModifiedTimeOfJarEntry(includedFile);
            } else {
                String realpath = contextLoader.getContext().getRealPathInternal(includedFile, true, null);
                // An include that no longer resolves counts as changed right away, without any
                // delay.
                if (realpath == null) {
                    return true;
                }
                File file = new File(realpath);
                lastModifiedTimeOfIncludedFile = file.lastModified();
            }

            // Unlike jspModified, the delay here comes from JSP_COMPILE_DELAY alone: with a delay
            // of 2000 ms, an include changed 1 s ago is skipped and the loop moves on to the next
            // file.
            if (isIncludedFileChanged(lastModifiedTimeOfIncludedFile, includedFile)) {
                WebProperties props = jspEngine.getContext().getContextProperties();
                if (props.JSP_COMPILE_DELAY.value == 0) {
                    return true;
                }

                if ((currentTime - lastModifiedTimeOfIncludedFile) > props.JSP_COMPILE_DELAY.value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a strictly later time counts; a name missing from the map never counts as changed.
     */
    private boolean isIncludedFileChanged(long lastModifiedTimeOfIncludedFile, String includedFileName) {
        if (includedJspFileMap != null && includedJspFileMap.containsKey(includedFileName)) {
            Long prevModifiedTime = includedJspFileMap.get(includedFileName);
            if (logger.isLoggable(JeusMessage_WebContainer1._2307_LEVEL)) {
                logger.log(JeusMessage_WebContainer1._2307_LEVEL, JeusMessage_WebContainer1._2307, includedFileName,
                        prevModifiedTime, Long.valueOf(lastModifiedTimeOfIncludedFile));
            }
            return lastModifiedTimeOfIncludedFile > prevModifiedTime;
        } else {
            return false;
        }
    }

    /**
     * On any failure it returns Long.MAX_VALUE, which exceeds every recorded time, so
     * isIncludedFileChanged reports the entry as changed.
     */
    private long getLastModifiedTimeOfJarEntry(String jarEntry) {
        JarURLConnection connection;
        long lastModifiedTime = 0;
        try {
            URL entryUrl = new URL(jarEntry);
            connection = (JarURLConnection) entryUrl.openConnection();
            lastModifiedTime = connection.getJarEntry().getTime();
        } catch (Exception e) {
            // If exception thrown when obtaining lastmodified time, return maximum value to always reload.
            return Long.MAX_VALUE;
        }

        return lastModifiedTime;
    }

    @Override
    public ServletInfo getServletInfo(WebRequestStatistic webRequestStatistic) {
        ServletInfo info = super.getServletInfo(webRequestStatistic);
        // Statistics for a JSP report its URI, and the servlet class is cleared.
        info.setJspFile(servletConfig.getJspUri());
        info.setServletClass(null);

        return info;
    }

    /**
     * Builds the class name from a URI: /a-b/index.jsp gives jeus_jspwork._a_5fb._800_index_5fjsp
     * when samename is false and the prefix is active, and a_b.index_jsp when samename is true.
     */
    public static String generateClassName(String jspUri, boolean samename) {
        String pathName = jspUri;

        // Convert dashes(-) to underscore (_)
        pathName = pathName.replace('-', '_');

        // Remove the leading '/'
        if (pathName.charAt(0) == '/')
            pathName = pathName.substring(1);

        // Replace the last '.' with '_', or drop it if nothing follows
        int pos = pathName.lastIndexOf('.');
        // A trailing dot is dropped, so page. becomes page; otherwise the last dot becomes an
        // underscore, so index.jsp becomes index_jsp.
        if (pos >= 0) {
            String extension = pathName.substring(pos + 1);
            if (extension == null || extension.length() == 0) {
                pathName = pathName.substring(0, pos);
            } else {
                pathName = pathName.substring(0, pos) + "_" + extension;
            }
        }

        StringBuilder fullName = new StringBuilder();
        StringTokenizer parser = new StringTokenizer(pathName, "/");

        if (!samename) {
            if (PKGNAME_PREFIX != null) {
                fullName.append(PKGNAME_PREFIX).append(".");
            }
        }

        // Every token except the last becomes a package segment; the last token is kept out of the
        // loop and becomes the class name.
        if (parser.hasMoreTokens()) {
            String token;
            while (true) {
                token = parser.nextToken();

                if (!parser.hasMoreTokens()) {
                    break;
                }
                if (samename) {
                    token = token + ".";
                } else {
                    token = "_" + convertSpecialCharacter(token) + ".";
                }
                fullName.append(token);
            }

            // Name of JSP class without packages
            if (!samename) {
                // Without samename the class name gets the _800_ prefix, and its special
                // characters are encoded.
                token = "_800_" + convertSpecialCharacter(token);
            }
            fullName.append(token);
        }

        return fullName.toString();
    }

    /**
     * Returns {package, simple name, .java path, .class path}; each dot in the class name becomes
     * a directory separator under outputDir and classOutputDir.
     */
    private String[] getOutputFileNamesFromFullClassName(String fullClassName, String outputDir, String classOutputDir) {
        String[] names = new String[4];
        String escapedName = fullClassName.replace('.', File.separatorChar);

        // Default java/class file names
        names[2] = outputDir + File.separator + escapedName + ".java";
        names[3] = classOutputDir + File.separator + escapedName + ".class";

        //Names without extensions
        int pos = fullClassName.lastIndexOf('.');
        // With no dot, or a dot only at index 0, the package is empty and the simple name is the
        // whole name.
        if (pos <= 0) {
            names[0] = "";
            names[1] = fullClassName;
        } else {
            names[0] = fullClassName.substring(0, pos);
            names[1] = fullClassName.substring(pos + 1);
        }

        return names;
    }

    /**
     * Keeps ASCII letters and digits and replaces every other character with an underscore and its
     * hex code: a-b.c gives a_2db_2ec, and a_b gives a_5fb. Null and empty input are returned
     * unchanged.
     */
    public static String convertSpecialCharacter(String input) {
        if (input == null || input.equals("")) {
            return input;
        }
        int len = input.length();
        StringBuilder output = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            char ch = input.charAt(i);
            if (((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z'))) {
                output.append(ch);
                continue;
            }
            int code = ch;
            String hexCode = Integer.toHexString(code);

            output.append("_").append(hexCode);
        }
        return output.toString();
    }

    public JspProperty getJspProperty() {
        return jspProperty;
    }

    public JspServletWrapper getJspServlerWrapper() {
        return jspServlerWrapper;
    }

    public File getJspFile() {
        return jspFile;
    }

    public File getClassFile() {
        return classFile;
    }

    /**
     * Returns true only when the canonical path matches the absolute path; on a case-insensitive
     * file system the canonical form carries the stored case, so a request for /Index.jsp against
     * index.jsp fails.
     */
    private boolean checkFileNameCase(File jspFile) throws IOException {
        String canonicalPath = jspFile.getCanonicalPath();
        String absolutePath = jspFile.getAbsolutePath();

        // Change as the same in order to compare processing different case
        canonicalPath = RequestUtil.canonicalPath(canonicalPath);
        absolutePath = RequestUtil.canonicalPath(absolutePath);

        return canonicalPath != null && canonicalPath.equals(absolutePath);
    }

    /**
     * Only compiles into jspClassLoaderCandidate when something changed; installing that loader is
     * left to a later reload.
     */
    public void batchCompile() throws ServletException {
        try {
            // If modified
            if (batchTimeJspModified()) {
                jspClassLoaderCandidate = jspEngine.parseAndCompile(this);
            }
        } catch (FileNotFoundException fnfe) {
            if (logger.isLoggable(JeusMessage_WebContainer1._2204_LEVEL)) {
                logger.log(JeusMessage_WebContainer1._2204_LEVEL, JeusMessage_WebContainer1._2204, jspURI, fnfe);
            }
            throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2204,
                    new Object[]{jspURI}), fnfe);
        } catch (Throwable t) {
            if (t instanceof ServletException) {
                throw (ServletException) t;
            } else {
                if (logger.isLoggable(JeusMessage_WebContainer1._2201_LEVEL)) {
                    logger.log(JeusMessage_WebContainer1._2201_LEVEL, JeusMessage_WebContainer1._2201, jspURI, t);
                }
                throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2201,
                        new Object[]{jspURI}), t);
            }
        }
    }

    private boolean batchTimeJspModified() throws FileNotFoundException, ServletException {
        boolean modified;

        // JSP modified
        modified = jspModified();

        // If JSP is not modified, check if included jsp is modified
        if (!modified) {
            // getInstance makes sure doInitInstance has filled includedJspFileMap before
            // includedJspModified reads it.
            getInstance();
            modified = includedJspModified();
        }

        return modified;
    }
}
