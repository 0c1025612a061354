package jeus.servlet.jsp.compiler;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import jeus.servlet.jsp.JspCompilationContextImpl;
import jeus.servlet.jsp.JspConfig;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspServletOptions;
import jeus.util.logging.JeusLogger;

import org.apache.jasper.JasperException;
import org.apache.jasper.compiler.Compiler;
import org.apache.jasper.compiler.ErrorDispatcher;
import org.apache.jasper.compiler.JavacErrorDetail;
import org.apache.jasper.compiler.SmapUtil;

/**
 * The engine's Java compiler for Jasper (Jasper's option compilerClassName, set by JspServletOptions): Jasper parses
 * the page or tag file and generates its java source, and this compiler compiles the source in process with the JDK's
 * compiler through {@link JavaCompilerInvoker}, into the engine's compile output directory.
 *
 * <p>With in-memory compilation (the context's useInMemoryCompilation) the classes of a page are kept in memory, in
 * the page's compilation context for its reloader, and written to their class files in the background. Otherwise,
 * and always for tag files (Jasper loads a tag handler class right after compiling it), javac writes the class files.
 * Compile errors are reported by Jasper's error dispatcher, with the JSP lines they come from.</p>
 */
public class JasperCompiler extends Compiler {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");

	@Override
	protected void generateClass(String[] smap) throws JasperException, Exception {
		// The Options are expected to be JspServletOptions, since that class names this compiler;
		// any other Options fails with ClassCastException here.
		JspEngine jspEngine = ((JspServletOptions) options).getJspEngine();
		JspConfig jspConfig = jspEngine.getJspConfig();
		String javaFileName = ctxt.getServletJavaFileName();
		String javaEncoding = options.getJavaEncoding();
		// Taken before compiling, so an edit made during compilation still looks newer afterwards.
		long jspLastModified = ctxt.getLastModified(ctxt.getJspFile()).longValue();

		javax.tools.JavaCompiler systemJavaCompiler = ToolProvider.getSystemJavaCompiler();
		// Null when the JVM has no system compiler, as on a JRE without javac.
		if (systemJavaCompiler == null) {
			throw new JasperException("No Java compiler is available to compile " + javaFileName
					+ ": the server must run on a JDK");
		}

		CharSequence javaSource = null;
		// Only pages are compiled in memory, and their source is read back in the java encoding.
		// Tag files always go through class files on disk.
		if (jspConfig.isInMemoryCompilation() && !ctxt.isTagFile()) {
			javaSource = new String(Files.readAllBytes(new File(javaFileName).toPath()), Charset.forName(javaEncoding));
			// the class files are written in the background: their directory must be there
			File classDir = new File(jspConfig.getCompileOutputDir(),
					ctxt.getFQCN().replace('.', File.separatorChar)).getParentFile();
			if (classDir != null) {
				classDir.mkdirs();
			}
		}

		JavaCompilerInvoker invoker = new JavaCompilerInvoker(systemJavaCompiler, ctxt.getClassPath(), javaEncoding,
				ctxt, jspConfig, javaSource, jspLastModified);
		Map<String, byte[]> classBytesMap;
		try {
			classBytesMap = invoker.compile();
		} catch (JspCompileException e) {
			reportCompileErrors(javaFileName, e);
			throw new JasperException(e.getMessage(), e);
		} finally {
			if (!ctxt.keepGenerated()) {
				File javaFile = new File(javaFileName);
				if (!javaFile.delete() && logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "failed to delete the generated java file " + javaFile);
				}
			}
		}

		// classBytesMap is null when javac wrote the class files; a page's reloader gets the bytes
		// and the source time recorded before compiling.
		if (ctxt.isTagFile()) {
			jspEngine.tagFileCompiled();
		} else if (ctxt instanceof JspCompilationContextImpl) {
			JspCompilationContextImpl pageContext = (JspCompilationContextImpl) ctxt;
			pageContext.setCachedJspLastModifedTime(jspLastModified);
			pageContext.setClassBytesMap(classBytesMap);
		}

		// Prototype mode stops here, before the source map is installed.
		if (ctxt.isPrototypeMode()) {
			return;
		}

		// JSR-45 source map, into the class files javac wrote where Jasper expects them
		if (classBytesMap == null && !options.isSmapSuppressed() && smap != null && new File(smap[0]).isFile()) {
			SmapUtil.installSmap(smap);
		}
	}

	/**
	 * Reports the compiler's errors through Jasper's error dispatcher, which maps the java lines to the JSP lines and
	 * throws the JasperException. Returns when there are no error diagnostics to report.
	 */
	private void reportCompileErrors(String javaFileName, JspCompileException e) throws JasperException {
		// Without page nodes, java lines cannot be mapped to JSP lines, so nothing is reported
		// here.
		if (pageNodes == null) {
			return;
		}
		List<JavacErrorDetail> details = new ArrayList<JavacErrorDetail>();
		for (Diagnostic<? extends JavaFileObject> diagnostic : e.getDiagnostics()) {
			// Warnings and notes are skipped; only errors are reported.
			if (diagnostic.getKind() != Diagnostic.Kind.ERROR) {
				continue;
			}
			StringBuilder message = new StringBuilder(diagnostic.getMessage(null));
			details.add(ErrorDispatcher.createJavacError(javaFileName, pageNodes, message,
					(int) diagnostic.getLineNumber(), ctxt));
		}
		if (!details.isEmpty()) {
			errDispatcher.javacError(details.toArray(new JavacErrorDetail[0]));
		}
	}
}
