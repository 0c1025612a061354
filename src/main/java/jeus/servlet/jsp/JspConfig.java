/*
 * Holds one context's JSP compile and runtime settings, taken mostly from a string option map. The
 * map constructor parses flags and publishes the encodings as context init parameters. It resolves
 * the work and output directories with fallbacks, publishes them as context attributes, and then
 * builds the JspPropertyMapper behind getLocation and getTagLocationToUri. The no-argument
 * constructor builds no mapper, so those two lookups return null.
 */
package jeus.servlet.jsp;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jeus.servlet.engine.Context;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.ContextProperties;
import jeus.servlet.property.WebProperties;
import jeus.util.OS;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusAppProperties;

public final class JspConfig {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");
	private static final String fs = System.getProperty("file.separator");
	private final boolean checkIncludedJspFile;
	private final boolean keepGenerated;
	@Deprecated
	private String compileEncoding;
	private String forcedPageEncoding;
	private String defaultPageEncoding;
	private String javaCompiler;
	public String compileOutputDir;
	public String classpath;
	public String compileOption;
	private File   jspWorkDir;
	private boolean gracefulReloading;
	/**
	 * This default stays unless the Jasper property is on and GracefulJspReloadingPeriod is given;
	 * a non-numeric value makes Long.valueOf throw from the constructor.
	 */
	private long gracefulReloadingPeriod = 30000;
	private String ieClassId =
		"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93";
	private JspPropertyMapper jspPropertyMapper;
	private final boolean filenameCaseIgnored;
	private boolean inMemoryCompilation;
	/**
	 * keepGenerated defaults to true and the other final flags to false; no directories or mapper
	 * are set.
	 */
	public JspConfig() {
		this.keepGenerated = true;
		this.checkIncludedJspFile = false;
		this.filenameCaseIgnored = false;
	}
	public JspConfig(Map<String, String> jspConf, Context context) {
		ContextProperties contextProperties = context.getContextProperties();
		String keepGenerated = jspConf.get("KeepGenerated");
		if (keepGenerated != null) {
			// Boolean.valueOf yields true only for "true" in any case, so "yes" gives false; only
			// an absent key keeps the default true.
			this.keepGenerated = Boolean.valueOf(keepGenerated).booleanValue();
		} else {
			this.keepGenerated = true;
		}
		checkIncludedJspFile = Boolean.valueOf(jspConf.get("CheckIncludedJspFile"))
			.booleanValue();
		compileEncoding = jspConf.get("CompileEncoding");
		defaultPageEncoding = jspConf.get("jeus.servlet.jsp.DefaultResponseEncoding");
		if (defaultPageEncoding != null) {
			context.setInitParameter("jeus.servlet.jsp.DefaultResponseEncoding", 
					defaultPageEncoding);
		}
		forcedPageEncoding = jspConf.get("jeus.servlet.jsp.ForcedResponseEncoding");
		if (forcedPageEncoding != null) {
			context.setInitParameter("jeus.servlet.jsp.ForcedResponseEncoding", 
					forcedPageEncoding);
		}
		javaCompiler = jspConf.get("JavaCompiler");
		WebProperties props = context.getContextProperties();
		// In-memory compilation and graceful reloading are read only when the Jasper property is
		// on; otherwise they stay false and 30000.
		if (props.JASPER.value.booleanValue()) {
			inMemoryCompilation = Boolean.valueOf(jspConf.get("jeus.servlet.jsp.useInMemoryCompilation")).booleanValue();
			
			String jspGraceful = jspConf.get("GracefulJspReloading");
			if (jspGraceful != null) {
				gracefulReloading = jspGraceful.equalsIgnoreCase("true");
			}
			String gracefulPeriod = jspConf.get("GracefulJspReloadingPeriod");
			if (gracefulPeriod != null) {
				gracefulReloadingPeriod = Long.valueOf(gracefulPeriod)
					.longValue();
			}
		}
		compileOption = jspConf.get("CompileOption");
		if (compileOption == null) {
			// Without a CompileOption entry, the application-wide compiler option is used.
			compileOption = JeusAppProperties.APP_COMPILER_OPTION;
		}
		String dir = jspConf.get("jeus.servlet.jsp.JspWorkDir");
		jspWorkDir = new File(dir);
		// The result of mkdirs is ignored; the check below catches a directory that could not be
		// created.
		if (!jspWorkDir.exists()) {
			jspWorkDir.mkdirs();
		}
		// An unusable work directory is replaced by java.io.tmpdir, and dir is updated so the
		// output-directory fallback below uses the same place.
		if (!jspWorkDir.isDirectory() || !jspWorkDir.canRead() || !jspWorkDir.canWrite()) {
			String tempDir = System.getProperty("java.io.tmpdir");
			jspWorkDir = new File(tempDir);
			if (logger.isLoggable(JeusMessage_WebContainer5_4._5620_LEVEL)) {
				logger.log(JeusMessage_WebContainer5_4._5620_LEVEL, 
						JeusMessage_WebContainer5_4._5620, 
						context.getContextName(), dir, tempDir);
			}
			dir = tempDir;
		}
		String outDir = jspConf.get("jeus.servlet.jsp.CompileOutputDir");
		try {
			File outputDir = new File(outDir);
			compileOutputDir = outputDir.getCanonicalPath();
		} catch (IOException ex) {
		}
		File outputDir = new File(compileOutputDir);
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}
		// An unusable output directory falls back to the work directory: its path becomes
		// compileOutputDir and the File is published as the attribute.
		if (!outputDir.isDirectory() || !outputDir.canWrite()) {
			if (logger.isLoggable(JeusMessage_WebContainer5_4._5620_LEVEL)) {
				logger.log(JeusMessage_WebContainer5_4._5620_LEVEL, 
						JeusMessage_WebContainer5_4._5620,
						context.getContextName(), dir, outputDir);
			}
			compileOutputDir = dir;
			outputDir = jspWorkDir;
		}
		// Removes one trailing separator, so "/w/out/" becomes "/w/out".
		if (compileOutputDir.endsWith(fs)) {
			compileOutputDir = compileOutputDir.substring(0,
					compileOutputDir.length() - 1);
		}
		context.setAttribute("jeus.servlet.jsp.JspWorkDir", jspWorkDir);
		context.setAttribute("jeus.servlet.jsp.CompileOutputDir", outputDir);
		String ieClassId = jspConf.get("ieClassId");
		if (ieClassId != null) {
			this.ieClassId = ieClassId;
		}
		String classpath = jspConf.get("classpath");
		if (classpath != null) {
			this.classpath = classpath;
		} else {
			// The real root path is joined directly, so "/apps/shop/" gives
			// "/apps/shop/WEB-INF/classes".
			this.classpath = context.getRealPath("/") + "WEB-INF/classes";
		}
		// File names can be case-ignored only on a case-insensitive file system or when the
		// context forces it; then JSP_IGNORE_FILENAME_CASE decides.
		if (!OS.hasCaseInsensitiveFileSystem() && 
				!contextProperties.USE_CASE_INSENSITIVE_FILE_SYSTEM.value.booleanValue()) {
			this.filenameCaseIgnored = false;
		} else {
			this.filenameCaseIgnored = contextProperties.JSP_IGNORE_FILENAME_CASE.value.booleanValue();
		}
		// The mapper receives the case flag assigned just above.
		jspPropertyMapper = new JspPropertyMapper(context.getJspConfigDescriptor(), isFilenameCaseIgnored());
	}
	public boolean isFilenameCaseIgnored() {
		return filenameCaseIgnored;
	}
	/**
	 * Returns null for an unknown URI, and always when the no-argument constructor was used.
	 */
	public String getLocation(String _uri) {
		if (jspPropertyMapper == null) {
			return null;
		}
		return jspPropertyMapper.getTaglibs().get(_uri);
	}
	public boolean checkIncludedJspFile() {
		return checkIncludedJspFile;
	}
	public boolean isKeepGenerated() {
		return keepGenerated;
	}
	public String getCompileEncoding() {
		return compileEncoding;
	}
	public String getJavaCompiler() {
		return javaCompiler;
	}
	public String getCompileOutputDir() {
		return compileOutputDir;
	}
	public String getCompileOption() {
		return compileOption;
	}
	public String getForcedPageEncoding() {
		return forcedPageEncoding;
	}
	public String getDefaultPageEncoding() {
		return defaultPageEncoding;
	}
	public String ieClassId() {
		return ieClassId;
	}
	public File getJspWorkDir() {
		return jspWorkDir;
	}
	public String getClassPath() {
		return classpath;
	}
	public boolean isGracefulJspReloading() {
		return gracefulReloading;
	}
	public long getGracefulJspReloadingPeriod() {
		return gracefulReloadingPeriod;
	}
	public JspPropertyMapper getJspPropertyMapper() {
		return jspPropertyMapper;
	}
	public Map<String, String> getTagLocationToUri() {
		if (jspPropertyMapper == null) {
			return null;
		}
		return jspPropertyMapper.getTagLocationToUri();
	}
	/**
	 * Changes only this field; the CompileOutputDir context attribute set by the constructor is
	 * not updated.
	 */
	public void setCompileOutputDir(String compileOutputDir) {
		this.compileOutputDir = compileOutputDir;
	}
	@Deprecated
	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}
	public void setCompileOption(String compileOption) {
		this.compileOption = compileOption;
	}
	public void setForcedPageEncoding(String forcedPageEncoding) {
		this.forcedPageEncoding = forcedPageEncoding;
	}
	public void setDefaultPageEncoding(String defaultPageEncoding) {
		this.defaultPageEncoding = defaultPageEncoding;
	}
	public void setCompileEncoding(String compileEncoding) {
		this.compileEncoding = compileEncoding;
	}
	public void setJavaCompiler(String javaCompiler) {
		this.javaCompiler = javaCompiler;
	}

	public void setInMemoryCompilation(boolean b) {
		this.inMemoryCompilation = b;
	}
	
	public boolean isInMemoryCompilation() {
		return inMemoryCompilation;
	}
}
