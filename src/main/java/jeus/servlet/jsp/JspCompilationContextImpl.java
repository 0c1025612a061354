package jeus.servlet.jsp;

import java.util.Map;

import javax.servlet.ServletContext;

import jeus.servlet.loader.JspReloader;

import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.JspRuntimeContext;

/**
 * Jasper's compilation context for one JSP page of the engine. Jasper derives the name of the generated servlet class
 * from the JSP path; the engine's reloader has its own name for it ({@link JspReloader#generateClassName}) and its own
 * files (the java source in the JSP work directory, the class in the compile output directory), so the context answers
 * with the reloader's. It also holds what the last compilation produced for the reloader: the classes compiled in
 * memory and the modification time of the JSP that was compiled.
 */
public class JspCompilationContextImpl extends JspCompilationContext {
	// the reloader's names, not the reloader: the engine keeps the contexts weakly by reloader
	private final String packageName;
	/**
	 * Captured once at construction. The context answers with these values for its whole life.
	 */
	private final String javaFileName;
	private final String classFileName;
	/**
	 * Volatile, so a value set by one thread is seen by others without locking.
	 */
	private volatile Map<String, byte[]> classBytesMap;
	/**
	 * 0 until a compilation has set it.
	 */
	private volatile long cachedJspLastModifedTime;

	public JspCompilationContextImpl(JspReloader reloader, Options options, ServletContext context,
			JspRuntimeContext rctxt) {
		// Jasper is given the reloader's URI and servlet wrapper, not ones it would derive itself.
		super(reloader.getJspURI(), options, context, reloader.getJspServlerWrapper(), rctxt);
		this.packageName = reloader.getPackageName();
		this.javaFileName = reloader.getJavaFileName();
		this.classFileName = reloader.getClassFile().getPath();
		// Replaces the class name Jasper would derive from the JSP path, so Jasper generates the
		// class the reloader loads.
		setServletClassName(reloader.getClassOnlyName());
	}

	@Override
	public String getServletPackageName() {
		return packageName;
	}

	@Override
	public String getServletJavaFileName() {
		return javaFileName;
	}

	@Override
	public String getClassFileName() {
		return classFileName;
	}

	/**
	 * The modification time of the JSP when it was last compiled.
	 */
	public long getCachedJspLastModifedTime() {
		return cachedJspLastModifedTime;
	}

	public void setCachedJspLastModifedTime(long cachedJspLastModifedTime) {
		this.cachedJspLastModifedTime = cachedJspLastModifedTime;
	}

	/**
	 * The classes of the last compilation when they were compiled in memory (class name to class bytes), null when
	 * they were written to the compile output directory or have been loaded already.
	 */
	public Map<String, byte[]> getClassBytesMap() {
		return classBytesMap;
	}

	public void setClassBytesMap(Map<String, byte[]> classBytesMap) {
		this.classBytesMap = classBytesMap;
	}
}
