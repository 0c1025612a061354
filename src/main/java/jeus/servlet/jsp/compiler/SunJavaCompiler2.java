/*
 * Runs javac in-process through a compile method of com.sun.tools.javac.Main, looked up by
 * reflection once when the class loads. The constructor sizes an argument array and copies the
 * inherited options into its start. compile then adds the encoding, classpath, output directory
 * and source file, and logs the command line. It invokes the overload that takes a writer when
 * that lookup succeeded, and the array-only overload otherwise. A nonzero javac status or any
 * Throwable becomes a JspCompileException, and the javac text or a fixed message is kept in
 * errorMessage.
 */
package jeus.servlet.jsp.compiler;

import com.sun.tools.javac.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Map;

import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;

/**
 * JavaCompiler that calls com.sun.tools.javac.Main through reflection.
 */
@Deprecated
public class SunJavaCompiler2 extends JavaCompiler {

	/**
	 * Null when the lookup failed; compile tests this field first, so it is used whenever both
	 * overloads exist.
	 */
	public static Method method141;
	public static Method method13;
	
	static {
		try{
			// Catching Throwable also covers javac classes missing at run time, which leaves the
			// field null instead of failing class loading.
			Class compileClass = com.sun.tools.javac.Main.class;
			method141 = compileClass.getMethod("compile", new Class[] { java.lang.String[].class, java.io.PrintWriter.class });
		} catch (Throwable t) {
			method141 = null;
		}
		try{
			Class compileClass = com.sun.tools.javac.Main.class;
			method13 = compileClass.getMethod("compile", new Class[] { java.lang.String[].class });
		} catch (Throwable t) {
			method13 = null;
		}
	}

	private String[] args;

	public SunJavaCompiler2(String classPath, String encoding, String outDir,
			String opt, String source) {
		super(classPath, encoding, outDir, opt, source);
		// Five extra slots hold -classpath, its value, -d, its value and the source file, and two
		// more are added for -encoding and its value; for example, three options plus an encoding
		// give 3 + 5 + 2 = 10.
		int argsize = option.length + 1 * 2 + 1 * 2 + 1; // additional -d(1*2),
															// -classpath(1*2),
															// -encoding(1*2 or
															// 0*2)
		if (encoding != null) {
			argsize += 1 * 2;
		}
		args = new String[argsize];
		System.arraycopy(option, 0, args, 0, option.length);
	}

	public Map<String, byte[]> compile() throws JspCompileException {
		// Each call overwrites the same slots after the options, so the array can be reused across
		// calls.
		int pos = option.length;
		if (encoding != null) {
			args[pos++] = "-encoding";
			args[pos++] = encoding;
		}
		args[pos++] = "-classpath";
		args[pos++] = classPath;
		args[pos++] = "-d";
		args[pos++] = outDir;
		args[pos++] = source;

		if (logger.isLoggable(JeusMessage_WebContainer5._5301_LEVEL)) {
			StringBuilder sbuf = new StringBuilder();
			for (int i = 0; i < pos; i++) {
				sbuf.append(args[i]).append(" ");
			}
			logger.log(JeusMessage_WebContainer5._5301_LEVEL,
					JeusMessage_WebContainer5._5301, new String[] {
							"com.sun.tools.javac.v8", sbuf.toString() });
		}

		if (method141 != null) {
			ByteArrayOutputStream bos = null;
			PrintWriter pw = null;
			Object result;
			int status = 0;
			try {
				bos = new ByteArrayOutputStream();
				pw = new PrintWriter(bos);

				checkOutputDirectory();

				result = method141.invoke(null, new Object[] { args,
						pw });

				pw.flush();
				bos.flush();
				// The captured writer text is stored even when the status is zero, so any javac
				// output stays available.
				errorMessage = bos.toString();
				status = ((Integer) result).intValue();
				
				if (status != 0)
					throw new JspCompileException(ErrorMsgManager.getLocalizedString(
							JeusMessage_WebContainer5_4._5586,
							new String[] { source, errorMessage }));
			} catch (Throwable e) {
				// The status failure raised inside the try is rethrown as is; every other
				// Throwable, reflection errors included, is wrapped with the source name and its
				// message.
				if(e instanceof JspCompileException)
					throw (JspCompileException)e;

				throw new JspCompileException(ErrorMsgManager.getLocalizedString(
						JeusMessage_WebContainer5_4._5586,
						new String[] { source, e.getMessage() }), e);
				
			}
		}
		else if (method13 != null) {
			Object result;
			int status = 0;
			try {
				checkOutputDirectory();

				result = method13.invoke(new Main(),
						new Object[] { args });
				errorMessage = JeusMessageBundles
						.getMessage(JeusMessage_WebContainer5_4._5729); // compiler output is not captured without a writer
				status = ((Integer) result).intValue();
				if (status != 0) {
					throw new JspCompileException(ErrorMsgManager.getLocalizedString(
							JeusMessage_WebContainer5_4._5586,
							new String[] { source, errorMessage }));
				}
			} catch (Throwable e) {
				if(e instanceof JspCompileException)
					throw (JspCompileException)e;
				
				throw new JspCompileException(ErrorMsgManager.getLocalizedString(
						JeusMessage_WebContainer5_4._5586,
						new String[] { source, e.getMessage() }), e);
			}

		}
		// Null is returned on success, and also without compiling when neither overload was found.
		return null;	//complete javac compile
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
