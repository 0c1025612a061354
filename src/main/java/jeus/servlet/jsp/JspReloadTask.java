/*
 * Recompiles and re-instantiates every modified JSP in passes over the context's wrappers. Under
 * the engine's save-instance lock it then resets the shared reload flag from true to false and
 * saves instance state. It does not wait for a created class file, unlike JspMonitorReloadTask.
 */
package jeus.servlet.jsp;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.loader.JspGracefulReloader;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.util.logging.JeusLogger;

public class JspReloadTask implements Runnable {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.jsp.reloader");

	protected JspEngine jspEngine;
	/**
	 * Only files last modified at or before this time are compiled; it moves forward when a newer
	 * file shows up, and the subclass reads and resets it too.
	 */
	protected long reloadStartTime;

	public JspReloadTask(JspEngine engine, long startTime) {
		this.jspEngine = engine;
		this.reloadStartTime = startTime;
	}

	public void run() {
		ServletManager manager = jspEngine.getContext().getServletManager();
		Map<String, JspServletWrapper> wrapperMap = manager.getJspServletWrappers();
		JspGracefulReloader reloader;

		Iterator<JspServletWrapper> iterator;
		boolean keepReload;
		long jspModifiedTime;
		try {
			do {
				keepReload = false;
				iterator = wrapperMap.values().iterator();
				while (iterator.hasNext()) {
					JspServletWrapper wrapper = iterator.next();
					reloader = (JspGracefulReloader) wrapper.getReloader();

					try {
						if (reloader.isModified()) {
							jspModifiedTime = reloader.getJspFileLastModified();
							// A newer file means the source changed after the task began, so the
							// pass restarts with a later cutoff instead of compiling it; e.g. with
							// cutoff 1000 and a file stamped 1500, the cutoff is reset to now and
							// the whole scan repeats.
							if (jspModifiedTime <= reloadStartTime) {
								if (logger.isLoggable(JeusMessage_WebContainer1._2316_LEVEL)) {
										logger.log(JeusMessage_WebContainer1._2316_LEVEL, JeusMessage_WebContainer1._2316, reloader.getJspURI());
								}

								reloader.compile();
								reloader.createInstance();
							} else {
								keepReload = true;
								reloadStartTime = System.currentTimeMillis();
								if (logger.isLoggable(JeusMessage_WebContainer1._2315_LEVEL)) {
									logger.log(JeusMessage_WebContainer1._2315_LEVEL, JeusMessage_WebContainer1._2315, Long.valueOf(jspModifiedTime), Long.valueOf(reloadStartTime));
								}
								break;
							}
						}
					} catch (ServletException e) {
						// Errors from one JSP are printed and the scan goes on.
						e.printStackTrace();
					}
				}
			} while (keepReload);
		} finally {
			AtomicBoolean reload = jspEngine.getReload();

			jspEngine.lockSaveInstance();
			// Cleared in finally so the monitor can submit a new task even when the pass throws.
			reload.compareAndSet(true, false);
			jspEngine.saveInstance();
			jspEngine.unlockSaveInstance();
		}
	}
}
