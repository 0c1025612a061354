/*
 * Jasper class loader for compiled JSP and tag classes. It can register as parallel capable, and
 * its destroy releases application classes at most once.
 */
package jeus.servlet.loader;

import jeus.service.archive.ClassLoaderLeakPreventer;
import jeus.servlet.ServletLoggers;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusClassLoaderProperties;

import org.apache.jasper.compiler.JspRuntimeContext;

public class JspClassLoader extends org.apache.jasper.JspClassLoader {
	
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.jsp");
	private volatile boolean destroyed;

	private static final boolean concurrent_loading;
	static {
		boolean enable_parallel_loading = false;
		// Registration happens while the class initializes; if it fails, an Error stops
		// initialization.
		if (JeusClassLoaderProperties.ENABLE_CONCURRENT_CLASS_LOADING) {
			enable_parallel_loading = ClassLoader.registerAsParallelCapable();
			if (!enable_parallel_loading) {
				throw new Error("Failed to register " + JspClassLoader.class.getName() + " as concurrent class loader.");
			}
		}
		concurrent_loading = enable_parallel_loading;
	}

	public JspClassLoader(String jspAndTagOutputDir, ClassLoader parent, String jspPackageName, String tagPackageName, JspRuntimeContext jspRuntimeContext) {
		super(jspAndTagOutputDir, parent, jspPackageName, tagPackageName, jspRuntimeContext);
	}
	
	@Override
	protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}

	/**
	 * Returns early after the first completed call. The flag is set only after the release, so if
	 * the release throws, the flag stays false and a later call tries again.
	 */
	final void destroy() {
		if (destroyed) {
			return;
		}
		ClassLoaderLeakPreventer.releaseApplicationClasses(this);
		destroyed = true;
	}
}
