package jeus.servlet.deployment;

/**
 * Names of deployment and JSP configuration keys. Every field is a compile-time constant,
 * including SERVLET_FULL_VERSION ("3" + "." + "1" gives "3.1"), so Java inlines the values into
 * the classes that use them. Changing a value therefore needs those classes recompiled too.
 */
public interface ConfigConstants {
	/**
	 * Servlet major number constant = 3
	 */
	int SERVLET_MAJOR_VERSION = 3;

	/**
	 * Servlet minor number constant = 1
	 */
	int SERVLET_MINOR_VERSION = 1;

	/**
	 * Servlet full version string = "3.1"
	 */
	String SERVLET_FULL_VERSION = SERVLET_MAJOR_VERSION + "." + SERVLET_MINOR_VERSION;

	/**
	 * default JSP generator version
	 */
	String JSP_GENERATOR_VERSION = "_800_";

	/**
	 * compiled package name for Web Application JSPs
	 */
	String JSP_COMPILE_PACKAGE_NAME = "jeus_jspwork";

	/**
	 * package name of tag handler classes.
	 */
	String JSP_TAG_PACKAGE_NAME = "jeus_tagwork";

	/**
	 * When JSP files in web application are precompiled, compiled Java/class files are grouped
	 * into jar file. This value is directory name of java/class file directory.
	 */
	String WAR_JSPWORK = ".warjspwork";

	/**
	 * Precompiled result check file name. The directory of this file is extracted from JSPWorkDir property and  ServletContextName
	 */
	String PRECOMPILED_RESULT_CHECK_FILE = ".precompiled_result_file";

	/**
	 * jspmap file name
	 */
	String PRECOMPILED_JSP_MAP_FILE = "jeus_jspmap.xml";

	/**
	 * Default VirtualHost Name
	 */
	String DEFAULT_VHOST_NAME = "DEFAULT_HOST";

	/**
	 * default system property name for compilation encoding
	 */
	@Deprecated
	String COMPILE_ENCODING = "CompileEncoding";

	/**
	 * 'KeepGenerated' is the name for that attribute
	 * It tells if the intermediate output should be kept after JSP compilation
	 * Recognized values are "yes/no"
	 *
	 * This attribute can be specified in the context-param in
	 * JAS web application deployment descriptor (web.xml)
	 */
	String KEEP_GENERATED = "KeepGenerated";

	/**
	 * 'JavaCompiler' is the attribute name for the Java compiler to use for JSP compilation
	 *
	 * This attribute can be specified in the context-param in
	 * JAS web application deployment descriptor (web.xml)
	 */
	String JAVA_COMPILER = "JavaCompiler";

	/**
	 * 'JspWorkDir' is the attribute name for the directory in which the generated servlet
	 * class files (and intermediate .java files) will be stored.
	 */
	String JSPWORK_DIR = "jeus.servlet.jsp.JspWorkDir";

	/**
	 * If JspWorkDir and CompileOutputDir both are set, .java will be output to JspWorkDir
	 * location while .class to CompileOutputDir.
	 */
	String COMPILE_OUTPUT_DIR = "jeus.servlet.jsp.CompileOutputDir";

	/**
	 * 'CompileOption' is the attribute name for the compile options to use for JSP compilation
	 *
	 * This attribute can be specified in the context-param in
	 * JAS web application deployment descriptor (web.xml)
	 *
	 * This attribute can also be specified as a system property.
	 */
	String COMPILE_OPTION = "CompileOption";

	/**
	 * 'CheckIncludedJspFile' is the flag name for performing  file modification
	 * check for the jsp files included from other jsp files
	 *
	 * Available values - yes or no
	 * If included jsp file is modified after precompile this flag should be yes.
	 *
	 * This attribute can be specified in the context-param in
	 * JAS web application deployment descriptor (web.xml)
	 */
	String CHECK_INCLUDED_JSP_FILE = "CheckIncludedJspFile";

	/**
	 * 'UseInMemoryCompilation' is the flag name for generating servlet classes in memory.
	 * Generated servlet class files will not be written on disk. 
	 * Compiler adapter should provide in-memory compilation capability. 
	 * 
	 * Available values - true or false
	 */
	String USE_IN_MEMORY_COMPILATION = "jeus.servlet.jsp.useInMemoryCompilation";

	/**
	 * 'ieClassId' is the attribute name for the classid for downloading a Java-based
	 * plugin on IE
	 *
	 * This attribute can be specified in the context-param in
	 * JAS web application deployment descriptor (web.xml)
	 */
	String IE_CLASS_ID = "ieClassId";

	/**
	 * 'classpath' is the attribute name for the classpath to use for JSP compilation
	 *
	 * This attribute can be specified in the context-param in
	 * JAS web application deployment descriptor (web.xml)
	 */
	String CLASSPATH = "classpath";

	/**
	 * These keys and those below keep their own spellings: the jeus.servlet.jsp. prefixed ones
	 * follow JSPWORK_DIR, the short ones follow KEEP_GENERATED. A lookup only matches the exact
	 * string, so renaming one changes which setting is read.
	 */
	String DEFAULT_RESPONSE_ENCODING = "jeus.servlet.jsp.DefaultResponseEncoding";
	String FORCED_RESPONSE_ENCODING = "jeus.servlet.jsp.ForcedResponseEncoding";

	String WEBINF_FIRST = "jeus.servlet.jsp.WebinfFirst";
	
	/**
	 * The key mixes dots and hyphens and must be matched exactly as written.
	 */
	String JSP_JAVA_CLASS_FILE_WRITER = "jeus.servlet.jsp.java-class-file-writer";
	
	/**
	 * The two reloading keys share a prefix, but each is looked up on its own.
	 */
	String GRACEFUL_JSP_RELOADING = "GracefulJspReloading";
	String GRACEFUL_JSP_RELOADING_PERIOD = "GracefulJspReloadingPeriod";
}
