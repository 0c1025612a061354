package jeus.servlet.jsp;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.jsp.compiler.JasperCompiler;

import org.apache.jasper.EmbeddedServletOptions;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.TagPluginManager;
import org.apache.jasper.compiler.TldCache;

/**
 * Jasper's options for the JSP pages of a context. They are read by Jasper's EmbeddedServletOptions from init
 * parameters: those
 * of the JSP servlet declared in web.xml, over the engine's defaults taken from the context's JSP configuration
 * (keep-generated, compile encoding, ieClassId). Some are always the engine's: Jasper generates the java sources into
 * the JSP work directory, they are compiled by the engine's compiler ({@link JasperCompiler}), and the compile class
 * path starts with the compile output directory (the tag handler classes) and holds the application's and the
 * server's class paths. The options also lead Jasper's compiler back to the engine.
 */
public class JspServletOptions implements Options {
	private final JspEngine jspEngine;
	private final EmbeddedServletOptions options;

	public JspServletOptions(JspEngine jspEngine, Map<String, String> initParams) {
		this.jspEngine = jspEngine;
		// The parameter map is built once, here; Jasper's options are read from it through
		// OptionsConfig.
		this.options = new EmbeddedServletOptions(new OptionsConfig(jspEngine.getContext(),
				toInitParameters(jspEngine.getJspConfig(), initParams)), jspEngine.getContext());
	}

	public JspEngine getJspEngine() {
		return jspEngine;
	}

	/**
	 * Order matters: the engine defaults go in first and the web.xml init parameters overwrite
	 * them. Then scratchdir, compilerClassName and classpath are put last, so no init parameter
	 * can replace them.
	 */
	private static Map<String, String> toInitParameters(JspConfig jspConfig, Map<String, String> initParams) {
		Map<String, String> params = new HashMap<String, String>();
		// the engine's reloaders decide when a page is compiled; its tag files are then checked each time
		params.put("modificationTestInterval", "0");
		params.put("keepgenerated", String.valueOf(jspConfig.isKeepGenerated()));
		params.put("ieClassId", jspConfig.ieClassId());
		if (jspConfig.getCompileEncoding() != null) {
			params.put("javaEncoding", jspConfig.getCompileEncoding());
		}
		// A null map means only the engine defaults apply.
		if (initParams != null) {
			params.putAll(initParams);
		}

		params.put("scratchdir", jspConfig.getJspWorkDir().getAbsolutePath());
		params.put("compilerClassName", JasperCompiler.class.getName());

		// The putAll above copied the init parameter classpath, and the put below replaces it. Its
		// value survives only by being appended after the output directory. With output dir "out",
		// init classpath "a.jar", no context path and root "r.jar" on Unix, the result is
		// "out:a.jar:r.jar".
		StringBuilder classpath = new StringBuilder(jspConfig.getCompileOutputDir());
		appendClassPath(classpath, initParams == null ? null : initParams.get("classpath"));
		appendClassPath(classpath, jspConfig.getClassPath());
		appendClassPath(classpath, RootClassLoaderHelper.getRootClassPaths());
		params.put("classpath", classpath.toString());
		return params;
	}

	/**
	 * Null or empty parts are skipped so the class path never gets an empty entry or a doubled
	 * separator.
	 */
	private static void appendClassPath(StringBuilder classpath, String path) {
		if (path != null && path.length() > 0) {
			classpath.append(File.pathSeparatorChar).append(path);
		}
	}

	/**
	 * This getter and every one below return what Jasper's EmbeddedServletOptions parsed from the
	 * map built above.
	 */
	public boolean getErrorOnUseBeanInvalidClassAttribute() {
		return options.getErrorOnUseBeanInvalidClassAttribute();
	}

	public boolean getKeepGenerated() {
		return options.getKeepGenerated();
	}

	public boolean isPoolingEnabled() {
		return options.isPoolingEnabled();
	}

	public boolean getMappedFile() {
		return options.getMappedFile();
	}

	public boolean getClassDebugInfo() {
		return options.getClassDebugInfo();
	}

	public int getCheckInterval() {
		return options.getCheckInterval();
	}

	public boolean getDevelopment() {
		return options.getDevelopment();
	}

	public boolean getDisplaySourceFragment() {
		return options.getDisplaySourceFragment();
	}

	public boolean isSmapSuppressed() {
		return options.isSmapSuppressed();
	}

	public boolean isSmapDumped() {
		return options.isSmapDumped();
	}

	public boolean getTrimSpaces() {
		return options.getTrimSpaces();
	}

	public String getIeClassId() {
		return options.getIeClassId();
	}

	public File getScratchDir() {
		return options.getScratchDir();
	}

	public String getClassPath() {
		return options.getClassPath();
	}

	public String getCompiler() {
		return options.getCompiler();
	}

	public String getCompilerTargetVM() {
		return options.getCompilerTargetVM();
	}

	public String getCompilerSourceVM() {
		return options.getCompilerSourceVM();
	}

	public String getCompilerClassName() {
		return options.getCompilerClassName();
	}

	public TldCache getTldCache() {
		return options.getTldCache();
	}

	public String getJavaEncoding() {
		return options.getJavaEncoding();
	}

	public boolean getFork() {
		return options.getFork();
	}

	public org.apache.jasper.compiler.JspConfig getJspConfig() {
		return options.getJspConfig();
	}

	public boolean isXpoweredBy() {
		return options.isXpoweredBy();
	}

	public TagPluginManager getTagPluginManager() {
		return options.getTagPluginManager();
	}

	public boolean genStringAsCharArray() {
		return options.genStringAsCharArray();
	}

	public int getModificationTestInterval() {
		return options.getModificationTestInterval();
	}

	public boolean getRecompileOnFail() {
		return options.getRecompileOnFail();
	}

	public boolean isCaching() {
		return options.isCaching();
	}

	public Map<String, TagLibraryInfo> getCache() {
		return options.getCache();
	}

	public int getMaxLoadedJsps() {
		return options.getMaxLoadedJsps();
	}

	public int getJspIdleTimeout() {
		return options.getJspIdleTimeout();
	}

	public boolean getStrictQuoteEscaping() {
		return options.getStrictQuoteEscaping();
	}

	public boolean getQuoteAttributeEL() {
		return options.getQuoteAttributeEL();
	}

	/**
	 * The servlet configuration through which Jasper reads the options.
	 */
	private static final class OptionsConfig implements ServletConfig {
		private final ServletContext servletContext;
		private final Map<String, String> initParams;

		OptionsConfig(ServletContext servletContext, Map<String, String> initParams) {
			this.servletContext = servletContext;
			this.initParams = initParams;
		}

		/**
		 * The fixed servlet name is "jsp".
		 */
		public String getServletName() {
			return "jsp";
		}

		public ServletContext getServletContext() {
			return servletContext;
		}

		public String getInitParameter(String name) {
			return initParams.get(name);
		}

		public Enumeration<String> getInitParameterNames() {
			return Collections.enumeration(initParams.keySet());
		}
	}
}
