/*
 * Runs a background thread that periodically batch-compiles the JSP files of a context.
 * initJspMonitor collects the JSP paths once, reads the work directory and period from the JSP
 * configuration, then starts run. Each cycle run sleeps, tries an exclusive lock on the work
 * directory path plus ".lock", and compiles every collected path only while holding that lock,
 * recording each outcome. stopJspMonitor ends the loop after the current cycle, and
 * interruptMonitor ends it at once through the sleep's InterruptedException; both need
 * initJspMonitor to have run first.
 */
package jeus.servlet.engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.servlet.ServletLoggers;
import jeus.servlet.jsp.JspServletWrapper;
import jeus.servlet.jsp.compiler.CompileRequest;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.JeusLogger;

public class JspMonitor implements Runnable {
	
	private Thread jspMonitor;
	
	private Context context;
	
	private String path;
	
	/**
	 * Milliseconds between cycles, 30000 being 30 seconds; GracefulJspReloadingPeriod overrides it
	 * and is parsed with Long.valueOf, so a non-numeric value makes initJspMonitor throw.
	 */
	private long waitTime = 30000L;

	/**
	 * Volatile so a stop requested from another thread is seen by the monitor loop.
	 */
	private volatile boolean stopMonitor = false;
	
	private List<String> compileList = new ArrayList<String>();
	
	/**
	 * Maps each compiled path to "success" or the text of the Throwable it raised; entries are
	 * overwritten each cycle.
	 */
	private Map<String, String> outputList = new HashMap<String, String>();
	
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.jsp");
	
	public JspMonitor(Context context) {
		this.context = context;
	}
	
	public void initJspMonitor() {
		preCompile(context.getContextPath());

		path = (String) context.getJSPConfig().get(
				"jeus.servlet.jsp.JspWorkDir");

		String period = (String) context.getJSPConfig().get(
				"GracefulJspReloadingPeriod");

		if (period != null)
			waitTime = Long.valueOf(period);

		jspMonitor = new Thread(this);
		jspMonitor.start();
	}
	
	public void interruptMonitor() {
		jspMonitor.interrupt();
	}
	
	public void stopJspMonitor() {
		stopMonitor = true;
	}

	public void preCompile(String inclusivePaths) {
		// The scan always starts at the context root "/".
		prepareCompile("/");
	}
	
	private void prepareCompile(String root) {
		List<String> exclusivePathList = new ArrayList<String>();
		// The list is rebuilt from scratch on each scan.
		compileList.clear();
		Set<String> totalList = context.getResourcePathsRecursively(root, exclusivePathList);

		if (totalList == null) {
			return;
		}

		for (String uri : totalList) {
			if (uri == null) {
				continue;
			}
			// The extension keeps its dot, so "/a/b.jsp" looks up ".jsp"; a dot inside a directory
			// name such as "/v1.2/x" gives ".2/x", which matches nothing.
			int pos = uri.lastIndexOf(".");
			if (pos > 0) {
				String _extension = uri.substring(pos);

				if (ServletManager.JSP_EXTENSION.get(_extension) != null) {
					compileList.add(uri);
				}
			}
		}
	}
	
	private void doCompile() {
		for (String uri : compileList) {
			try {
				String ctxPath = context.getContextPath();
				// The root context is "/", and prefixing it to "/x.jsp" would give "//x.jsp", so
				// it is replaced with an empty prefix.
				if (ctxPath.equals("/"))
					ctxPath = "";

				CompileRequest compileRequest = new CompileRequest(context, ctxPath + uri);
				context.getServletByPath(compileRequest, true);

				String jspuri = compileRequest.getServletPath();

				ServletManager servletManager = context.getServletManager();

				// Lowercasing keeps the registered JSP name consistent when file names are
				// compared without case.
				if (servletManager.getJspEngine().getJspConfig().isFilenameCaseIgnored()) {
					jspuri = jspuri.toLowerCase();
				}
				String jspName = jspuri;
				JspServletWrapper wrapper = servletManager.addJsp(
						servletManager.createJspServletConfig(jspName, jspuri, null, null, false));
				wrapper.batchCompile();

				outputList.put(uri, "success");
			} catch (Throwable t) {
				outputList.put(uri, t.toString());
			}
		}
	}

	public void run() {
		try {
			File file = new File(path+".lock");
			
			// Opened once for the thread's lifetime and reused each cycle; "rw" mode creates the
			// lock file if it is absent.
			FileChannel channel = new RandomAccessFile(file, "rw").getChannel();

			while (!stopMonitor) {
				
				Thread.sleep(waitTime);

				if(logger.isLoggable(JeusMessage_WebContainer5_4._5708_LEVEL)) {
					logger.log(JeusMessage_WebContainer5_4._5708_LEVEL, JeusMessage_WebContainer5_4._5708, context.getContextPath());
				}
				
				try {		
					FileLock lock = null;
	                try {
	                	// tryLock returns null when another process holds the file, and the whole
	                	// compile pass is then skipped for this cycle.
	                	lock = channel.tryLock();
	                	if (lock != null) {
	                		doCompile();
	                	}
					} catch (OverlappingFileLockException e) {
						// file is already locked within this JVM, do nothing
					} finally {
						if (lock != null) {
							// Released in finally so a failing compile pass cannot leave the file
							// locked.
							lock.release();
						}
					}
				} catch (IOException ioe) {
					if(logger.isLoggable(JeusMessage_WebContainer5_4._5710_LEVEL)) {
						logger.log(JeusMessage_WebContainer5_4._5710_LEVEL, JeusMessage_WebContainer5_4._5710, ioe.getMessage());
					}
				}
			}
		} catch (InterruptedException ie) {
			// An interrupt during the sleep ends the thread after logging.
			if(logger.isLoggable(JeusMessage_WebContainer5_4._5710_LEVEL)) {
				logger.log(JeusMessage_WebContainer5_4._5710_LEVEL, JeusMessage_WebContainer5_4._5710, ie.getMessage());
			}
		} catch (FileNotFoundException fnfe) {
			if(logger.isLoggable(JeusMessage_WebContainer5_4._5710_LEVEL)) {
				logger.log(JeusMessage_WebContainer5_4._5710_LEVEL, JeusMessage_WebContainer5_4._5710, fnfe.getMessage());
			}
		}
	}
}
