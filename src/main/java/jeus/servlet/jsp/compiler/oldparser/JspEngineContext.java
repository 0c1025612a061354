package jeus.servlet.jsp.compiler.oldparser;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import jeus.servlet.engine.Context;
import jeus.servlet.jsp.JspConfig;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.JspProperty;
import jeus.servlet.jsp.compiler.JavaCompiler;
import jeus.servlet.jsp.compiler.JavacJavaCompiler;
import jeus.servlet.jsp.compiler.SunJavaCompiler2;
import jeus.servlet.loader.JspReloader;
import jeus.util.logging.JeusLogger;

import org.apache.jasper.Options;

/**
 * Translation and compilation of one JSP page by the engine's own parser (when jeus.servlet.jsp.modern is false).
 *
 * <p>The page is read twice. The first reading only finds the encoding of the page (jsp-property-group,
 * pageEncoding, charset of the contentType, XML declaration of a JSP document, else the default); its include
 * directives are not followed. The second reading, in that encoding, generates the java source of the servlet,
 * which is written to the java file of the reloader and compiled into the compile output directory. The class
 * file gets the modification time of the page, which is how the reloader knows that the class is up to date.</p>
 */
public class JspEngineContext {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");

	private static final String DEFAULT_ENCODING = "ISO-8859-1";
	private static final String DEFAULT_XML_ENCODING = "UTF-8";

	private final JspEngine jspEngine;
	private final JspReloader reloader;
	private final JspConfig jspConfig;

	private JspReader reader;
	private ServletWriter writer;
	private boolean errorPage;

	public JspEngineContext(JspEngine jspEngine, JspReloader reloader) {
		this.jspEngine = jspEngine;
		this.reloader = reloader;
		this.jspConfig = jspEngine.getJspConfig();
	}

	public JspReloader getReloader() {
		return reloader;
	}

	/**
	 * Returns the reader of the page being translated.
	 */
	public JspReader getReader() {
		return reader;
	}

	/**
	 * Returns the writer of the java source being generated.
	 */
	public ServletWriter getWriter() {
		return writer;
	}

	public ServletContext getServletContext() {
		return jspEngine.getContext();
	}

	/**
	 * Returns the context-relative path of the page.
	 */
	public String getJspFile() {
		return reloader.getJspURI();
	}

	public String getServletClassName() {
		return reloader.getClassOnlyName();
	}

	public String getServletPackageName() {
		return reloader.getPackageName();
	}

	/**
	 * Returns the configured encoding of the java sources, null if the page encoding is used.
	 */
	public String getCompileEncoding() {
		return jspConfig.getCompileEncoding();
	}

	public String getForcedPageEncoding() {
		return jspConfig.getForcedPageEncoding();
	}

	/**
	 * Returns the encoding of a page that names none: the configured one, else UTF-8 for a JSP document and
	 * ISO-8859-1 for a page in the standard syntax.
	 */
	public String getDefaultPageEncoding() {
		String encoding = jspConfig.getDefaultPageEncoding();
		if (encoding != null) {
			return encoding;
		}
		// Before the first reader is opened, and for a page in the standard syntax, this gives
		// ISO-8859-1.
		return (reader != null && reader.isJspDocument()) ? DEFAULT_XML_ENCODING : DEFAULT_ENCODING;
	}

	public boolean isErrorPage() {
		return errorPage;
	}

	public void setErrorPage(boolean errorPage) {
		this.errorPage = errorPage;
	}

	/**
	 * Translates the page into the java source of its servlet and compiles it.
	 *
	 * @throws FileNotFoundException if the page (or a file it includes) does not exist
	 */
	public void compile() throws JspEngineException, FileNotFoundException {
		Context context = jspEngine.getContext();
		String jspURI = reloader.getJspURI();
		File jspFile = reloader.getJspFile();
		// Checked before reading, so a missing page gives FileNotFoundException and not a wrapped
		// I/O error.
		if (jspFile == null || !jspFile.isFile()) {
			throw new FileNotFoundException(jspURI);
		}
		// The time is read before translation, and the class file gets this time even if the page
		// changes while it is being compiled.
		long jspLastModified = jspFile.lastModified();

		JspProperty property = reloader.getJspProperty();
		String propertyEncoding = (property == null) ? null : property.getPageEncoding();
		String forcedEncoding = getForcedPageEncoding();

		// 1. find the encoding of the page
		String readEncoding = (forcedEncoding != null) ? forcedEncoding
				: (propertyEncoding != null) ? propertyEncoding : DEFAULT_ENCODING;
		reader = openReader(context, jspURI, jspFile, readEncoding, true);
		// The code written by the first reading is discarded.
		writer = new ServletWriter(new PrintWriter(new CharArrayWriter()));
		JspCodeGenerator codeGen = new JspCodeGenerator(jspEngine, this, propertyEncoding);
		// The reader is opened with isTemp set, so include directives are not followed in this
		// reading.
		JspParser parser = createParser(context, codeGen, property, true);
		codeGen.beginPageProcessing();
		parser.parse();

		// Precedence: property group, then pageEncoding, then the charset of contentType, then the
		// XML declaration (JSP documents only). For example, contentType="text/html;
		// charset=UTF-8" with no pageEncoding gives UTF-8.
		String responseEncoding = getCharset(codeGen.getContentType());
		String pageEncoding = propertyEncoding;
		if (pageEncoding == null) {
			pageEncoding = codeGen.getPageEncoding();
		}
		if (pageEncoding == null) {
			pageEncoding = responseEncoding;
		}
		if (pageEncoding == null && reader.isJspDocument()) {
			pageEncoding = codeGen.pageEncodingInXml;
		}
		// Read from the first reader before it is replaced below.
		boolean jspDocument = reader.isJspDocument();

		// 2. generate the java source
		errorPage = false;
		codeGen.setEncoding(pageEncoding, responseEncoding);
		String javaEncoding = codeGen.getJavaEncoding();
		if (javaEncoding == null) {
			javaEncoding = jspDocument ? DEFAULT_XML_ENCODING : DEFAULT_ENCODING;
		}

		// The page is decoded again in the java encoding, the encoding in which the source is also
		// written.
		reader = openReader(context, jspURI, jspFile, javaEncoding, false);
		StringWriter source = new StringWriter();
		writer = new ServletWriter(new PrintWriter(source));
		// A new code generator, so that nothing collected in the first reading carries over; its
		// encodings are set before parsing.
		codeGen = new JspCodeGenerator(jspEngine, this, propertyEncoding);
		codeGen.setEncoding(pageEncoding, responseEncoding);
		parser = createParser(context, codeGen, property, false);
		codeGen.beginPageProcessing();
		parser.parse();
		// Only the second reading ends the page processing.
		codeGen.endPageProcessing();
		// Everything written must reach the StringWriter before source.toString() is called.
		writer.flush();

		// 3. compile it
		compileSource(jspEngine, reloader.getJavaFileName(), source.toString(), javaEncoding,
				jspConfig.getCompileOutputDir());

		// Reached only when compileSource returned. A missing class file is left as is.
		File classFile = reloader.getClassFile();
		if (classFile != null && classFile.exists()) {
			classFile.setLastModified(jspLastModified);
		}
	}

	private JspReader openReader(Context context, String jspURI, File jspFile, String encoding, boolean isTemp)
			throws JspEngineException, FileNotFoundException {
		try {
			return new JspReader(context, jspURI, new FileInputStream(jspFile), encoding, isTemp);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new JspEngineException(jspURI, e);
		}
	}

	private JspParser createParser(Context context, JspCodeGenerator codeGen, JspProperty property,
			boolean resolveEncoding) throws JspEngineException {
		JspParser parser = new JspParser(reader, codeGen, resolveEncoding);

		// EL is ignored in the pages of a web application older than 2.4, and where the property group says so
		int major = context.getEffectiveMajorVersion();
		int minor = context.getEffectiveMinorVersion();
		// For example, 2.3 gives true, while 2.4 and 3.0 give false.
		parser.setWebApp_2_3(major < 2 || (major == 2 && minor < 4));
		if (parser.isWebApp_2_3() || (property != null && property.isElIgnored())) {
			// This field holds the string "true", not a boolean.
			codeGen.isELIgnored = "true";
		}

		// The reader needs this flag, because attribute values in JSP documents get their XML
		// entities decoded.
		reader.jspDocument = parser.isJspDocument();
		return parser;
	}

	private static String getCharset(String contentType) {
		if (contentType == null) {
			return null;
		}
		// The search is case-sensitive: "Charset=" is not found. For example, "text/html;
		// charset=UTF-8; x=y" gives UTF-8, and a "charset=" with no value gives null.
		int pos = contentType.indexOf("charset=");
		if (pos < 0) {
			return null;
		}
		String charset = contentType.substring(pos + "charset=".length()).trim();
		int end = charset.indexOf(';');
		if (end >= 0) {
			charset = charset.substring(0, end).trim();
		}
		return (charset.length() == 0) ? null : charset;
	}

	/**
	 * Writes a generated java source to its file and compiles it; the file is deleted afterwards unless the generated
	 * sources are kept.
	 *
	 * @param outDir the directory of the class files
	 */
	static void compileSource(JspEngine jspEngine, String javaFileName, String source, String encoding, String outDir)
			throws JspEngineException {
		writeSource(javaFileName, source, encoding);
		// The finally clause removes the java file even when compilation throws, unless generated
		// sources are kept.
		try {
			compileJava(jspEngine, javaFileName, encoding, outDir);
		} finally {
			if (!jspEngine.getJspConfig().isKeepGenerated()) {
				new File(javaFileName).delete();
			}
		}
	}

	private static void writeSource(String javaFileName, String source, String encoding) throws JspEngineException {
		File javaFile = new File(javaFileName);
		File dir = javaFile.getParentFile();
		// The result of mkdirs is not checked; if the directory cannot be made, opening the file
		// fails and is reported as a JspEngineException.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try {
			// An unsupported encoding name throws UnsupportedEncodingException, an IOException,
			// and is wrapped below.
			Writer out = new OutputStreamWriter(new FileOutputStream(javaFile), encoding);
			try {
				out.write(source);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new JspEngineException(javaFileName, e);
		}
	}

	/**
	 * Compiles a generated java source with the configured java compiler ("javac": an external javac process; else
	 * the JDK's compiler in this process).
	 */
	private static void compileJava(JspEngine jspEngine, String javaFileName, String encoding, String outDir)
			throws JspEngineException {
		JspConfig config = jspEngine.getJspConfig();

		StringBuilder classPath = new StringBuilder();
		Options options = jspEngine.getEmbeddedServletOptions();
		// A class path in the embedded options replaces the output directory and the configured
		// class path.
		if (options != null && options.getClassPath() != null) {
			classPath.append(options.getClassPath());
		} else {
			classPath.append(config.getCompileOutputDir());
			if (config.getClassPath() != null) {
				classPath.append(File.pathSeparatorChar).append(config.getClassPath());
			}
		}
		TLDManager tldManager = jspEngine.getTLDManager();
		if (tldManager != null) {
			// the handler classes of the tag files
			classPath.append(File.pathSeparatorChar).append(tldManager.getTagCompileOutDir());
		}

		JavaCompiler compiler;
		// Any other value, null included, selects SunJavaCompiler2.
		if ("javac".equalsIgnoreCase(config.getJavaCompiler())) {
			compiler = new JavacJavaCompiler(classPath.toString(), encoding, outDir, config.getCompileOption(),
					javaFileName);
		} else {
			compiler = new SunJavaCompiler2(classPath.toString(), encoding, outDir, config.getCompileOption(),
					javaFileName);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "compiling " + javaFileName + " into " + outDir);
		}
		compiler.compile();
	}
}
