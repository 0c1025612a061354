package jeus.servlet.jsp.compiler;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

import jeus.util.logging.JeusLogger;

/**
 * Java Compiler Abstract Class
 */
public abstract class JavaCompiler {
	protected static final JeusLogger logger = (JeusLogger)JeusLogger.getLogger("jeus.servlet.jsp");

	protected String classPath = null;
	protected String encoding = null;
	protected String outDir = null;
	protected String source = null;
	protected String[] option = null;
	protected String errorMessage = null;

	/**
	 * constructor 
	 * @param cp : classpath
	 * @param en : encoding
	 * @param out : output directory
	 * @param option : compile options
	 * @param src : source file
	 */
	public JavaCompiler(String cp, String en, String out, String option, String src) {
		this.classPath = cp;
		this.encoding = en;
		this.outDir = out;		
		this.source = src;
		this.errorMessage = null;
		parseOption(option);
	}        
	
	/**
	 * compile options 을 개별 option 으로 구분하고 cache
	 * @param opt : compile options
	 */
	private void parseOption(String opt) {
		// option is never null after construction; null, empty or blank input leaves an empty
		// array.
		this.option = new String[0];
		if (opt == null) return;
		opt = opt.trim();
		
		if (opt.equals("")) return;
		
		// Splits on whitespace only, e.g. " -g  -nowarn " gives ["-g", "-nowarn"]; quotes do not
		// keep a value with spaces together.
		StringTokenizer token = new StringTokenizer(opt);
		int count = token.countTokens();
		if (count <= 0) return;
		
		this.option = new String[count];
		int i = 0;
		while (token.hasMoreTokens())
			this.option[i++] = token.nextToken();
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}
	        
	/**
	 * output directory 가 있는지 검사 후 없으면 생성
	 */
	protected void checkOutputDirectory() {
		File file = new File(outDir);
		if (!file.exists()) {
			// The result of mkdirs is not checked, so a directory that cannot be made shows up
			// only when the compiler writes output.
			file.mkdirs();
		}
	}
	
	/**
	 * source 파일을 컴파일 하고 에러가 있으면 JspCompileException 을 발생한다.
	 * 
	 * @throws JspCompileException
	 */
	public abstract Map<String, byte[]> compile() throws JspCompileException;
}
