/*
 * Serves a JSP servlet instance while the JSP is reloaded in the background. The first getInstance
 * builds the instance through the parent reloader and keeps it as the old instance. Later calls,
 * inside the web app context switch, return the old instance while a reload runs or when the JSP
 * has changed; in the changed case one JspReloadTask is started. Otherwise they return the current
 * instance. compile and createInstance rebuild the class and instance, and saveInstance makes the
 * current instance the old one.
 */
package jeus.servlet.loader;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;

import jeus.servlet.engine.ServletConfigImpl;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspFileNotFoundException;
import jeus.servlet.jsp.JspReloadTask;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.property.WebProperties;
import jeus.util.message.JeusMessageBundles;

public class JspGracefulReloader extends JspReloader {
	private Object oldInstance;
	private AtomicBoolean first;

	public JspGracefulReloader(final ContextLoader classLoader, final String jspURI, final ServletConfigImpl config, final JspEngine jspEngine) throws IOException {
		super(classLoader, jspURI, config, jspEngine);
		this.first = new AtomicBoolean(true);
	}
	
	public Object getInstance() throws ServletException {
		// Locking on first makes concurrent first callers wait until one has built the instance;
		// the rest fail the compareAndSet and take the reload path.
		synchronized (this.first) {
			if (this.first.compareAndSet(true, false)) {
				if (logger.isLoggable(JeusMessage_WebContainer1._2310_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2310_LEVEL, JeusMessage_WebContainer1._2310, getJspURI());
				}
				Object obj = super.getInstance();
				this.oldInstance = obj;
				return obj;
			}
		}
		
		WebAppContextSwitch.preContextSwitch(this.contextLoader);
		try {
			final AtomicBoolean reload = this.jspEngine.getReload();

			// already reloading...
			if (reload.get()) {
				if (logger.isLoggable(JeusMessage_WebContainer1._2311_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2311_LEVEL, JeusMessage_WebContainer1._2311);
				}
				return this.oldInstance;
			}
			
			// jsp modified: start a reload task and keep serving the old instance
			if (isModified()) {
				jspEngine.lockSaveInstance();
				try {
					// Many callers may see the change at once, but the compareAndSet lets only one
					// submit the reload task. The others still get the old instance.
					if (reload.compareAndSet(false, true)) {
						if (logger.isLoggable(JeusMessage_WebContainer1._2312_LEVEL)) {
							logger.log(JeusMessage_WebContainer1._2312_LEVEL, JeusMessage_WebContainer1._2312, getJspURI());
						}
						final long currentTime = System.currentTimeMillis();
						jspEngine.executeJspReloadTask(new JspReloadTask(jspEngine, currentTime));
					}
					return this.oldInstance;
				} finally {
					jspEngine.unlockSaveInstance();
				}
			}
			if (logger.isLoggable(JeusMessage_WebContainer1._2313_LEVEL)) {
				logger.log(JeusMessage_WebContainer1._2313_LEVEL, JeusMessage_WebContainer1._2313, getJspURI());
			}
			// This is the current instance, which createInstance may have replaced since the old
			// one was saved.
			return this.instance;
		} catch (Throwable th) {
			if (th instanceof ServletException) {
				throw (ServletException)th;
			} else {
				// Any throwable other than a ServletException is wrapped in a ServletException
				// naming the JSP URI.
				throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2201, new Object[]{this.jspURI}), th);
			}
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
	}
	
	public void compile() throws ServletException	{
		try {
			long prevClassModifiedTimeToLog = 0;
			long currentClassModifiedTimeToLog = 0;
			// The compiled loader is kept as a candidate before doReload runs.
			jspClassLoaderCandidate = jspEngine.parseAndCompile(this);
			
			doReload();

			if (logger.isLoggable(JeusMessage_WebContainer1._2304_LEVEL)) {
				prevClassModifiedTimeToLog = prevClassModifiedTime;
			}

			long jspModifiedTime = jspEngine.getCompilationContext(this).getCachedJspLastModifedTime();
			
			// In-memory compilation writes no class file, so the JSP's cached modification time
			// becomes the baseline. Otherwise the class file's own time is used.
			if (inMemoryCompilation) {
				prevClassModifiedTime= jspModifiedTime;
			} else {
				prevClassModifiedTime = getClassFile().lastModified();
			}

			if (logger.isLoggable(JeusMessage_WebContainer1._2304_LEVEL)) {
				currentClassModifiedTimeToLog = prevClassModifiedTime;
			}
			
			if (logger.isLoggable(JeusMessage_WebContainer1._2304_LEVEL)) {
				logger.log(JeusMessage_WebContainer1._2304_LEVEL, JeusMessage_WebContainer1._2304, getJspFile(), prevClassModifiedTimeToLog, currentClassModifiedTimeToLog);
			}

		}catch(Throwable th) {
			if (th instanceof ServletException) {
				throw (ServletException)th;
			} else {
				throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2201, new Object[]{getJspURI()}), th);
			}
		}
	}
	
	public Object createInstance() throws ServletException {
		Object obj = null;
		Class<?> clazz = null;
		Map<String, byte[]> classBytesMap = jspEngine.getCompilationContext(this)
				.getClassBytesMap();
		
		try {
			// With in-memory bytes, the main class is defined first, then every other class in the
			// map once, skipping the main name. Without bytes, the class is loaded normally.
			if (classBytesMap != null) {
				clazz = jspClassLoader.defineAndResolveClass(className,
						classBytesMap.get(className));
				if (classBytesMap.size() > 1) {
					for (Map.Entry<String, byte[]> entry : classBytesMap.entrySet()) {
						if (entry.getKey().equals(className)) {
							continue;
						}
						jspClassLoader.defineAndResolveClass(entry.getKey(),
								entry.getValue());
					}
				}
			} else {
				clazz = jspClassLoader.loadClass(className);
			}
			obj = clazz.newInstance();
			doInitInstance(obj);
		} catch (Throwable th) {
			throw new ServletException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2203, new Object[]{className}), th);
		} finally {
			// The bytes are discarded even when defining fails, so a later createInstance falls
			// back to loadClass.
			if (classBytesMap != null) {
				jspEngine.getCompilationContext(this).setClassBytesMap(null);
			}
		}

		// instance changes only after init succeeds; on any failure it keeps its previous value.
		instance = obj;
		return obj;
	}

	/**
	 * Checks run in order: with reload disabled the answer is false even if recompile is enforced.
	 * Enforced recompile gives true. Otherwise the JSP's own change or an included JSP's change
	 * decides.
	 */
	public boolean isModified() throws JspFileNotFoundException {
		final WebProperties props = jspEngine.getContext().getContextProperties();
		final boolean jspReloadEnabled = props.JSP_ENABLE_RELOAD.value.booleanValue();
		final boolean forceRecompile   = props.ENFORCE_JSP_RECOMPILE.value.booleanValue() ;
		
		if (!jspReloadEnabled) {
			return false;
		}
		
		if (forceRecompile) {
			return true;
		}
		
		if (super.jspModified()) {
			return true;
		}
		if (super.includedJspModified()) {
			return true;
		}
		
		return false;
	}
	
	public void saveInstance() {
		// After this, the old instance equals the current one, so getInstance returns the same
		// object on both paths.
		if (this.oldInstance != this.instance) {
			this.oldInstance = this.instance;
		}
	}

	public long getJspFileLastModified() {
		return getJspFile().lastModified();
	}

}
