/*
 * Compiles a source file by launching an external javac process, then polls its exit status and
 * drains its output until it ends. Compiled classes go to outDir on disk, so compile returns null
 * on success rather than class bytes. A non-zero exit raises a JspCompileException that carries
 * the collected output.
 */
package jeus.servlet.jsp.compiler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

public class JavacJavaCompiler extends JavaCompiler {

	private static final String jrePath = System.getProperty("java.home");
	private static final String fs = System.getProperty("file.separator");
	/**
	 * javac is looked up under the parent of java.home. For example, java.home /opt/jdk/jre gives
	 * /opt/jdk/bin/javac.
	 */
	private static final String command = jrePath.substring(0,jrePath.lastIndexOf(fs)) + fs + "bin" + fs + "javac";

	public JavacJavaCompiler(String classPath,String encoding,String outDir, String opt ,String source) {
		super(classPath, encoding, outDir, opt, source);
	}
	
	/**
	 * 외부 javac 프로세스를 구동하여 source 파일을 컴파일 한다.
	 */
	public Map<String, byte[]> compile() throws JspCompileException { 

		int i = 0;

		String[] argv;
		if(encoding != null) {
			// Eight fixed slots: the command, -encoding and its value, -classpath and its value,
			// -d and its value, and the source. The options fill the rest.
			argv = new String[8 + option.length];
			argv[i++] = command;
			if ( option.length > 0 ){
				for ( int j = 0 ; j < option.length ; j++ ){
					argv[i++] = option[j];
				}
			}
			argv[i++] = "-encoding";
			argv[i++] = encoding;
			argv[i++] = "-classpath";
			argv[i++] = classPath;
			argv[i++] = "-d";
			argv[i++] = outDir;
			argv[i++] = source;

		} else {
			// Same layout without the encoding pair, which leaves six fixed slots.
			argv = new String[6 + option.length];
			argv[i++] = command;
			if ( option.length > 0 ){
				for ( int j = 0 ; j < option.length ; j++ ){
					argv[i++] = option[j];
				}
			}
			argv[i++] = "-classpath";
			argv[i++] = classPath;
			argv[i++] = "-d";
			argv[i++] = outDir;
			argv[i++] = source;
		}

		if(logger.isLoggable(JeusMessage_WebContainer5._5301_LEVEL)) {
			StringBuilder sbuf = new StringBuilder();
			for (int j=0; j<argv.length; j++)
				sbuf.append(" " + argv[j] + " ");
			logger.log(JeusMessage_WebContainer5._5301_LEVEL, JeusMessage_WebContainer5._5301, new String[] {"javac :",sbuf.toString()});
		}

		checkOutputDirectory();

		Process java_compiler ;

		try {
			Runtime runtime = Runtime.getRuntime();
			java_compiler = runtime.exec(argv);
		} catch(IOException ioe) {
			throw new JspCompileException( ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5585), ioe );
		}

		int err = 0;
		int exitVal;     
		int avail = 0;
		BufferedInputStream outStream = new BufferedInputStream(java_compiler.getInputStream(), 4096);
		BufferedInputStream errStream = new BufferedInputStream(java_compiler.getErrorStream(), 4096);
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();

		// Polls every 500 ms. While javac is still running, exitValue throws
		// IllegalThreadStateException, and the handler drains whatever output is available so far.
		while(true) {       
			try { 
				Thread.sleep(500); 
			} 
			catch(InterruptedException ie) {} 
			try { 
				exitVal = java_compiler.exitValue(); 
				if (exitVal != 0) {
					try {	
					// read all available output
						while((avail = outStream.available()) > 0) {
							byte[] buffer = new byte[avail];
							err = outStream.read(buffer, 0, avail);
							byteOutStream.write(buffer, 0, err);
						}
    			
						while((avail = errStream.available()) > 0) {
							byte[] buffer = new byte[avail];
							err = errStream.read(buffer, 0, avail);
							byteOutStream.write(buffer, 0, err);
						}
					}
					catch (IOException exIO) {/*do nothing*/}
					// stdout and stderr text end up together in one buffer, and getErrorMessage
					// still returns it after the exception.
					errorMessage = " " + byteOutStream.toString();
					throw new JspCompileException( ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5586, new String[]{source, errorMessage}) );
				}
				else {
					errorMessage = "";
					// Returns null because the classes are already on disk and nothing is handed
					// back in memory.
					return null;
				}
			}
			catch(IllegalThreadStateException ex) {
				// Draining while javac runs keeps its output pipes from filling, since a full pipe
				// can stall the child process.
				try {
					// read all available output
					while((avail = outStream.available()) > 0) {
						byte[] buffer = new byte[avail];
						err = outStream.read(buffer, 0, avail);
						byteOutStream.write(buffer, 0, err);
					}
    				 		
					while((avail = errStream.available()) > 0) {
						byte[] buffer = new byte[avail];
						err = errStream.read(buffer, 0, avail);
						byteOutStream.write(buffer, 0, err);
					}
				}
				catch (IOException exIO) {/*do nothing*/}
			}
    					
		}
	}
}
