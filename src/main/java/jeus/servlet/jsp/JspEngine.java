package jeus.servlet.jsp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.servlet.ServletException;

import jeus.servlet.deployment.ConfigConstants;
import jeus.servlet.engine.Context;
import jeus.servlet.jsp.compiler.oldparser.JspEngineContext;
import jeus.servlet.jsp.compiler.oldparser.TLDManager;
import jeus.servlet.loader.JspClassLoader;
import jeus.servlet.loader.JspGracefulReloader;
import jeus.servlet.loader.JspReloader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ThreadPoolThreadFactory;

import org.apache.jasper.Constants;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.JspRuntimeContext;
import org.apache.jasper.compiler.TldCache;
import org.apache.jasper.servlet.TldScanner;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.JarScanner;
import org.xml.sax.SAXException;

/**
 * The JSP engine of one web application context.
 *
 * <p>JSP pages are compiled by Tomcat's Jasper when the context property {@code jeus.servlet.jsp.modern} is true (the
 * default), and by JEUS's own parser ({@code jsp.compiler.oldparser}) otherwise. Each JSP page is served by a
 * {@link JspServletWrapper} whose {@link JspReloader} decides when the page must be compiled and asks this engine to
 * {@link #parseAndCompile(JspReloader) parse and compile} it; the reloader then loads the page class with the class
 * loader that this engine hands back.</p>
 *
 * <p>For Jasper the engine sets up what Jasper expects of its host in the servlet context: the jar scanner and the TLD
 * cache ({@link JarScannerImpl}), the instance manager for tag handlers ({@link JspInstanceManager}), the options
 * ({@link JspServletOptions}, which make Jasper generate into the engine's work directory and compile with the
 * engine's compiler) and the runtime context. Per page it keeps a {@link JspCompilationContextImpl}, which names the
 * generated class as the engine does and holds what a compilation produced for the reloader.</p>
 */
public class JspEngine {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");

	/**
	 * The trailing dot limits matches to classes inside the tag file package, not to packages
	 * whose names merely begin the same way.
	 */
	private static final String TAG_PACKAGE_PREFIX = Constants.TAG_FILE_PACKAGE_NAME + ".";

	/**
	 * The expression language implementation of Jasper. The javax.el API classes on the server's class path (Java EE
	 * 7's) look the implementation up in the first line of META-INF/services/javax.el.ExpressionFactory, which in
	 * Tomcat's jar is a comment, then in this system property, then fall back to an implementation that is not there.
	 */
	private static final String EXPRESSION_FACTORY_PROPERTY = "javax.el.ExpressionFactory";
	private static final String EXPRESSION_FACTORY_IMPL = "org.apache.el.ExpressionFactoryImpl";

	private final Context context;
	private final JspConfig jspConfig;
	private final boolean modern;

	// graceful reloading: one reload task at a time, instances saved under the lock
	private final AtomicBoolean reload = new AtomicBoolean(false);
	private final ReentrantLock saveInstanceLock = new ReentrantLock();
	private ExecutorService reloadTaskExecutor;
	private ExecutorService classFileWriter;

	private JarScannerImpl jarScanner;
	private TLDManager tldManager;

	private JspServletOptions options;
	private JspRuntimeContext runtimeContext;
	private TagClassLoader tagClassLoader;

	// compilation context of each page, dropped with its reloader
	private final Map<JspReloader, JspCompilationContextImpl> compilationContexts =
			Collections.synchronizedMap(new WeakHashMap<JspReloader, JspCompilationContextImpl>());

	public JspEngine(Context context, JspConfig jspConfig) {
		this.context = context;
		this.jspConfig = jspConfig;
		this.modern = context.getContextProperties().JASPER.value.booleanValue();
	}

	/**
	 * Prepares the engine when the context is created: the servlet context attributes Jasper and the compiler read,
	 * and the listeners declared in the application's TLDs (before the listeners of the context are set up).
	 */
	public void init() {
		// A system property is JVM-wide, so it is set only when absent. A value chosen elsewhere
		// is kept, and the first context to start sets it for all.
		if (System.getProperty(EXPRESSION_FACTORY_PROPERTY) == null) {
			System.setProperty(EXPRESSION_FACTORY_PROPERTY, EXPRESSION_FACTORY_IMPL);
		}

		jarScanner = new JarScannerImpl(true);
		context.setAttribute(JarScanner.class.getName(), jarScanner);
		// An instance manager already in the context is kept.
		if (context.getAttribute(InstanceManager.class.getName()) == null) {
			context.setAttribute(InstanceManager.class.getName(), new JspInstanceManager(context));
		}

		String contextName = context.getContextName();
		// Single-thread executors run their tasks one at a time in the order submitted.
		classFileWriter = Executors.newSingleThreadExecutor(
				new ThreadPoolThreadFactory("JSP class file writer [" + contextName + "]", true));
		// the executor that writes classes compiled in memory to their class files
		context.setAttribute(ConfigConstants.JSP_JAVA_CLASS_FILE_WRITER, classFileWriter);
		reloadTaskExecutor = Executors.newSingleThreadExecutor(
				new ThreadPoolThreadFactory("JSP reloader [" + contextName + "]", true));

		// Here in init, so the TLD listeners are known before the context's listeners are set up.
		jarScanner.scanTldListeners(context, context.getListenerManager());

		if (!modern) {
			tldManager = new TLDManager(this);
		}
	}

	/**
	 * Sets up Jasper for this context with the init parameters of the JSP servlet declared in web.xml (null when there
	 * is none): scans the application's TLDs, and creates the options and the runtime context.
	 */
	public void setupConfiguration(Map<String, String> initParams) throws ServletException {
		// Validation is on only for "true". Blocking of external entities is on when the parameter
		// is absent and off for any value but "true".
		boolean validate = Boolean.parseBoolean(context.getInitParameter(Constants.XML_VALIDATION_TLD_INIT_PARAM));
		String blockExternalString = context.getInitParameter(Constants.XML_BLOCK_EXTERNAL_INIT_PARAM);
		boolean blockExternal = blockExternalString == null || Boolean.parseBoolean(blockExternalString);

		TldScanner scanner = new TldScanner(context, true, validate, blockExternal);
		try {
			scanner.scan();
		} catch (IOException e) {
			throw new JspEngineException(e);
		} catch (SAXException e) {
			throw new JspEngineException(e);
		}
		context.setAttribute(TldCache.SERVLET_CONTEXT_ATTRIBUTE_NAME,
				new TldCache(context, scanner.getUriTldResourcePathMap(), scanner.getTldResourcePathTaglibXmlMap()));

		JspServletOptions newOptions = new JspServletOptions(this, initParams);
		TagClassLoader newTagClassLoader = new TagClassLoader(context.getClassLoader());

		// Jasper takes the parent class loader of the runtime context from the thread
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// The runtime context's parent loader is therefore the tag class loader.
		thread.setContextClassLoader(newTagClassLoader);
		try {
			runtimeContext = new JspRuntimeContext(context, newOptions);
		} finally {
			// Restored in finally, so a failure does not leave the tag loader on the thread.
			thread.setContextClassLoader(previous);
		}
		// The fields are replaced only after the runtime context was created. Old compilation
		// contexts hold the previous options and runtime context, so they are dropped and made
		// anew.
		tagClassLoader = newTagClassLoader;
		options = newOptions;
		compilationContexts.clear();
	}

	/**
	 * Translates the JSP page of the reloader into a servlet class and compiles it. The reloader loads the class with
	 * the class loader returned; classes compiled in memory are in {@link #getCompilationContext(JspReloader)}.
	 */
	public JspClassLoader parseAndCompile(JspReloader reloader) throws ServletException, FileNotFoundException {
		try {
			if (modern) {
				JspCompilationContextImpl ctxt = getCompilationContext(reloader);
				// Cleared before compiling, so a compilation that writes to disk or fails leaves
				// no bytes from an earlier one.
				ctxt.setClassBytesMap(null);
				ctxt.createCompiler().compile(true, false);
			} else {
				JspEngineContext ctxt = new JspEngineContext(this, reloader);
				ctxt.compile();
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new JspEngineException(reloader.getJspURI(), e);
		}
		// A new loader for each compilation, because a class loader never defines a class a second
		// time.
		return reloader.createNewJspClassLoader();
	}

	/**
	 * The Jasper compilation context of the reloader's page: the generated class's name and files, and what the last
	 * compilation produced (the classes compiled in memory, the JSP's modification time).
	 */
	public JspCompilationContextImpl getCompilationContext(JspReloader reloader) {
		// Locking the synchronized map makes the lookup and the put one step, so concurrent
		// callers share one context per reloader.
		synchronized (compilationContexts) {
			JspCompilationContextImpl ctxt = compilationContexts.get(reloader);
			if (ctxt == null) {
				ctxt = new JspCompilationContextImpl(reloader, options, context, runtimeContext);
				compilationContexts.put(reloader, ctxt);
			}
			return ctxt;
		}
	}

	/**
	 * The tag handler classes held in memory for the compiler, by class name: none. Tag files are always compiled to
	 * the compile output directory, which is on the compile class path, because Jasper loads a tag handler class
	 * right after compiling it (and the pages' class loaders find it there too).
	 */
	public Map<String, byte[]> getTagClassFiles() {
		return Collections.emptyMap();
	}

	/**
	 * Called by the compiler when it has compiled a tag file into the compile output directory: the next loads of tag
	 * classes see the new classes.
	 */
	public void tagFileCompiled() {
		// Read once, because setup and destroy replace or clear the field.
		TagClassLoader loader = tagClassLoader;
		if (loader != null) {
			loader.newGeneration();
		}
	}

	public void executeJspReloadTask(final JspReloadTask task) {
		final Context ctx = context;
		// Reload tasks run one at a time, with the context's loader switched in for the task and
		// switched back even if it throws.
		reloadTaskExecutor.execute(new Runnable() {
			public void run() {
				WebAppContextSwitch.preContextSwitch(ctx.getContextLoader());
				try {
					task.run();
				} finally {
					WebAppContextSwitch.postContextSwitch();
				}
			}
		});
	}

	public AtomicBoolean getReload() {
		return reload;
	}

	public void lockSaveInstance() {
		saveInstanceLock.lock();
	}

	public void unlockSaveInstance() {
		saveInstanceLock.unlock();
	}

	/**
	 * Makes the instances created by a graceful reload the ones served from now on.
	 */
	public void saveInstance() {
		for (JspServletWrapper wrapper : context.getServletManager().getJspServletWrappers().values()) {
			// Only graceful reloaders hold new instances to save.
			if (wrapper.getReloader() instanceof JspGracefulReloader) {
				((JspGracefulReloader) wrapper.getReloader()).saveInstance();
			}
		}
	}

	public Context getContext() {
		return context;
	}

	public JspConfig getJspConfig() {
		return jspConfig;
	}

	public Options getEmbeddedServletOptions() {
		return options;
	}

	public JspRuntimeContext getJspRuntimeContext() {
		return runtimeContext;
	}

	public TLDManager getTLDManager() {
		return tldManager;
	}

	public void destroy() {
		if (reloadTaskExecutor != null) {
			// Shutdown stops new tasks without waiting for queued ones.
			reloadTaskExecutor.shutdown();
		}
		if (classFileWriter != null) {
			classFileWriter.shutdown();
			// Removed, so the attribute no longer hands out an executor that would reject new
			// tasks.
			context.removeAttribute(ConfigConstants.JSP_JAVA_CLASS_FILE_WRITER);
		}
		if (tldManager != null) {
			tldManager.clean();
			tldManager = null;
		}
		compilationContexts.clear();
		tagClassLoader = null;
		runtimeContext = null;
	}

	/**
	 * Parent class loader of the JSP runtime context. Jasper's own loader leaves every class outside the JSP package
	 * to its parent, so the tag handler classes that Jasper compiles from tag files are loaded here; the pages' class
	 * loaders take tag classes from here too. Tag classes come from a generation loader, which reads them from the
	 * compile output directory and is replaced whenever a tag file has been compiled, so that a recompiled tag file is
	 * loaded anew. Everything else goes to the application's loader.
	 */
	private final class TagClassLoader extends ClassLoader {
		private TagGenerationLoader generation;

		TagClassLoader(ClassLoader parent) {
			super(parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (name.startsWith(TAG_PACKAGE_PREFIX)) {
				// Only tag classes go through the generation loader. Everything else is loaded
				// parent-first from the application's loader.
				return currentGeneration().loadClass(name);
			}
			return super.loadClass(name, resolve);
		}

		private synchronized TagGenerationLoader currentGeneration() {
			if (generation == null) {
				// Created on first use with the application's loader as parent, so a generation
				// delegates everything but tag classes away from this loader.
				generation = new TagGenerationLoader(getParent());
			}
			return generation;
		}

		synchronized void newGeneration() {
			// The next tag class lookup makes a new generation. Classes already loaded keep their
			// old loader.
			generation = null;
		}
	}

	private final class TagGenerationLoader extends ClassLoader {
		TagGenerationLoader(ClassLoader parent) {
			super(parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Loads of one name are serialized, because defining the same class twice in one
			// loader fails.
			synchronized (getClassLoadingLock(name)) {
				Class<?> clazz = findLoadedClass(name);
				if (clazz == null) {
					// Tag classes are loaded child-first, so the compile output directory's
					// version wins over any copy the parent could find.
					if (name.startsWith(TAG_PACKAGE_PREFIX)) {
						clazz = findClass(name);
					} else {
						clazz = getParent().loadClass(name);
					}
				}
				if (resolve) {
					resolveClass(clazz);
				}
				return clazz;
			}
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			// Example: "a.b.C" is read from <compile output dir>/a/b/C.class.
			File classFile = new File(jspConfig.getCompileOutputDir(), name.replace('.', File.separatorChar) + ".class");
			if (!classFile.isFile()) {
				throw new ClassNotFoundException(name);
			}
			byte[] classBytes;
			try {
				classBytes = Files.readAllBytes(classFile.toPath());
			} catch (IOException e) {
				// A read failure is logged at FINE only and reported as a missing class.
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "failed to read the tag handler class file " + classFile, e);
				}
				throw new ClassNotFoundException(name, e);
			}
			return defineClass(name, classBytes, 0, classBytes.length);
		}
	}
}
