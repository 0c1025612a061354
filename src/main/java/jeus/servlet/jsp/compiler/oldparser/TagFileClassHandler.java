package jeus.servlet.jsp.compiler.oldparser;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import jeus.servlet.engine.Context;
import jeus.servlet.jsp.JspConfig;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.loader.JspReloader;

/**
 * The tag handler class of a tag file: its name, and its translation and compilation.
 *
 * <p>The handler of a tag file is a SimpleTag generated from the tag file and compiled into the tag compile
 * directory of the engine (which is in the class path of the web application). Its package is made from the path
 * of the tag file (and of the jar holding it). Translating the tag file also gives the TagInfo of the tag (its
 * attributes and variables, from its directives). The tag file is translated when a page uses it for the first
 * time, and compiled again when it is newer than its class.</p>
 */
public class TagFileClassHandler {
	private static final String DEFAULT_ENCODING = "ISO-8859-1";
	private static final String DEFAULT_XML_ENCODING = "UTF-8";

	private final JspEngine jspEngine;
	private final TagFileInfoImpl tagFileInfo;
	private final String path;
	private final String taglibRelativePath;

	private final String packageName;
	private final String className;

	/** True while the tag file is being translated */
	private boolean translating;

	/**
	 * @param jspEngine the JSP engine of the context
	 * @param tagFileInfo the tag file
	 * @param path the path of the tag file (in the context, or in the jar)
	 * @param taglibRelativePath the context-relative path of the jar holding the tag file, or of the descriptor
	 *        naming it, null for a tag file of a tag directory
	 */
	public TagFileClassHandler(JspEngine jspEngine, TagFileInfoImpl tagFileInfo, String path, String taglibRelativePath) {
		this.jspEngine = jspEngine;
		this.tagFileInfo = tagFileInfo;
		this.path = path;
		this.taglibRelativePath = taglibRelativePath;

		// For a tag file in a jar, the jar path is part of the package, so same-named tag files in
		// different jars get different classes.
		String fullPath = isInJar() ? taglibRelativePath + "/" + path : path;
		// Backslashes are normalized. Empty segments, as from a leading "/", are skipped. For
		// "/WEB-INF/tags/x.tag" the package is "_" plus converted "WEB-INF", then "._tags", and
		// the class is "_800_" plus converted "x.tag".
		String[] segments = fullPath.replace('\\', '/').split("/");
		StringBuilder pkg = new StringBuilder();
		String fileName = "";
		for (int i = 0; i < segments.length; i++) {
			if (segments[i].length() == 0) {
				continue;
			}
			if (i == segments.length - 1) {
				fileName = segments[i];
			} else {
				if (pkg.length() > 0) {
					pkg.append('.');
				}
				pkg.append('_').append(JspReloader.convertSpecialCharacter(segments[i]));
			}
		}
		// A path with no directory goes into the package "_tags".
		this.packageName = (pkg.length() == 0) ? "_tags" : pkg.toString();
		this.className = "_800_" + JspReloader.convertSpecialCharacter(fileName);
	}

	private boolean isInJar() {
		return taglibRelativePath != null && taglibRelativePath.endsWith(".jar");
	}

	public TagFileInfoImpl getTagFileInfo() {
		return tagFileInfo;
	}

	public String getHandlerPackageName() {
		return packageName;
	}

	public String getHandlerClassName() {
		return className;
	}

	public String getFQNClassName() {
		return packageName + "." + className;
	}

	/**
	 * Gives the tag file the TagInfo data found when translating it.
	 */
	void setTagInfoData(TagInfoData data) {
		tagFileInfo.setTagInfoData(data);
	}

	/**
	 * Translates the tag file if it has not been yet, and compiles it if its class is not up to date.
	 *
	 * @param contentType the content type of the page using the tag
	 */
	public synchronized void checkHandlerClass(String contentType) throws JspEngineException {
		TLDManager tldManager = jspEngine.getTLDManager();
		String outDir = tldManager.getTagCompileOutDir();
		File classFile = new File(outDir, getFQNClassName().replace('.', File.separatorChar) + ".class");
		// For a jar, the jar's time is compared, so any change to the jar makes the class out of
		// date. The class must be at least as new as its source.
		boolean upToDate = classFile.exists() && classFile.lastModified() >= getSourceLastModified();
		// Even when the class is up to date, the tag file is translated once to get its TagInfo
		// data; compile is then false.
		if (upToDate && tagFileInfo.getTagInfoData() != null) {
			return;
		}

		// Because the method is synchronized, translating can only be true here when the same
		// thread re-enters. That happens when the tag file uses itself, directly or through other
		// tag files, and it fails here instead of recursing.
		if (translating) {
			throw new JspEngineException("the tag file " + path + " uses itself");
		}
		translating = true;
		try {
			translate(contentType, !upToDate, outDir);
		} finally {
			translating = false;
		}
	}

	private long getSourceLastModified() {
		String docBase = jspEngine.getContext().getDocumentBase();
		File source = isInJar() ? new File(docBase, taglibRelativePath) : new File(docBase, path);
		return source.lastModified();
	}

	private InputStream openSource() throws JspEngineException {
		InputStream in = tagFileInfo.getInputStream();
		if (in == null) {
			throw new JspEngineException("the tag file " + path + " is not found");
		}
		return in;
	}

	private void translate(String contentType, boolean compile, String outDir) throws JspEngineException {
		Context context = jspEngine.getContext();
		JspConfig jspConfig = jspEngine.getJspConfig();

		// 1. find the encoding of the tag file
		JspReader reader = openReader(context, DEFAULT_ENCODING, true);
		ServletWriter writer = new ServletWriter(new PrintWriter(new CharArrayWriter()));
		TagFileCodeGenerator codeGen = new TagFileCodeGenerator(jspEngine, reader, writer, this);
		JspParser parser = createParser(reader, codeGen, contentType, true);
		codeGen.beginPageProcessing();
		parser.parseTagFile();

		// Precedence: the pageEncoding directive, then for a JSP document the XML declaration or
		// UTF-8, then the configured default, then ISO-8859-1.
		String encoding = codeGen.getPageEncoding();
		if (encoding == null && reader.isJspDocument()) {
			encoding = (codeGen.pageEncodingInXml != null) ? codeGen.pageEncodingInXml : DEFAULT_XML_ENCODING;
		}
		if (encoding == null) {
			encoding = (jspConfig.getDefaultPageEncoding() != null) ? jspConfig.getDefaultPageEncoding() : DEFAULT_ENCODING;
		}

		// 2. generate the java source of the handler, and the TagInfo data
		reader = openReader(context, encoding, false);
		StringWriter source = new StringWriter();
		writer = new ServletWriter(new PrintWriter(source));
		codeGen = new TagFileCodeGenerator(jspEngine, reader, writer, this);
		parser = createParser(reader, codeGen, contentType, false);
		codeGen.beginPageProcessing();
		parser.parseTagFile();
		// Only this pass ends page processing, which completes the generated source.
		codeGen.endPageProcessing();
		writer.flush();

		// With an up-to-date class, the pass only serves the TagInfo data and the source is
		// dropped.
		if (!compile) {
			return;
		}

		// 3. compile it
		String javaFileName = new File(jspConfig.getJspWorkDir(),
				getFQNClassName().replace('.', File.separatorChar) + ".java").getPath();
		// The class goes to outDir, the directory where checkHandlerClass looks for it.
		JspEngineContext.compileSource(jspEngine, javaFileName, source.toString(), encoding, outDir);
	}

	private JspReader openReader(Context context, String encoding, boolean isTemp) throws JspEngineException {
		try {
			return new JspReader(context, path, openSource(), encoding, isTemp);
		} catch (IOException e) {
			throw new JspEngineException(path, e);
		}
	}

	private JspParser createParser(JspReader reader, TagFileCodeGenerator codeGen, String contentType,
			boolean resolveEncoding) throws JspEngineException {
		if (contentType != null) {
			codeGen.setContentType(contentType);
		}
		JspParser parser = new JspParser(reader, codeGen, resolveEncoding, true);
		// This tells the reader whether the source is a JSP document, which the encoding choice in
		// translate depends on.
		reader.jspDocument = parser.isJspDocument();
		return parser;
	}
}
