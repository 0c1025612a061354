/*
 * Scans the context's JSP wrappers for one whose source changed and whose class file was created,
 * and hands a full reload to the engine as a JspMonitorReloadTask. The engine's shared reload flag
 * is set here under the save-instance lock and cleared by the task, so no second task is queued
 * while one is pending. JSPs whose file has vanished are dropped from the servlet manager and the
 * wrapper map.
 */
package jeus.servlet.jsp;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.servlet.loader.JspGracefulReloader;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.util.logging.JeusLogger;

public class JspMonitor implements Runnable {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.jsp.monitor");

	private Context context;
	private long period = 30000;
	private Map<String, JspServletWrapper> wrappers;
	private JspEngine jspEngine;

	public JspMonitor(Context context, long period) {
		this.context = context;
		// Replaces the 30000 ms default; getPeriod only reports it.
		this.period = period;
		this.wrappers = context.getServletManager().getJspServletWrappers();
		this.jspEngine = context.getServletManager().getJspEngine();
	}

	public void run() {
		JspGracefulReloader reloader;
		JspServletWrapper wrapper;
		Iterator<JspServletWrapper> iterator = wrappers.values().iterator();
		while (iterator.hasNext()) {
			wrapper = iterator.next();
			reloader = (JspGracefulReloader) wrapper.getReloader();
			try {
				AtomicBoolean reload = jspEngine.getReload();
				if (reloader.isModified() && reloader.isClassFileCreated()) {
					jspEngine.lockSaveInstance();
					try {
						// Only the caller that flips the flag from false to true submits a task;
						// if a reload is already pending, nothing new is queued.
						if (reload.compareAndSet(false, true)) {
							if (logger.isLoggable(JeusMessage_WebContainer1._2317_LEVEL)) {
								logger.log(JeusMessage_WebContainer1._2317_LEVEL, JeusMessage_WebContainer1._2317);
							}

							long currentTime = System.currentTimeMillis();
							jspEngine.executeJspReloadTask(new JspMonitorReloadTask(jspEngine, currentTime));
						}
					} finally {
						jspEngine.unlockSaveInstance();
					}
					// Stops after the first changed JSP either way, because the reload task
					// rescans every wrapper itself.
					break;
				}
			} catch (JspFileNotFoundException e) {
				// The JSP file is gone, so its servlet is unregistered and its wrapper dropped
				// from the shared map before its URI is logged.
				context.getServletManager().removeServlet(wrapper);
				wrappers.remove(wrapper.getName());
				if (logger.isLoggable(JeusMessage_WebContainer1._2314_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2314_LEVEL, JeusMessage_WebContainer1._2314, reloader.getJspURI());
				}
			}
		}
	}

	public long getPeriod() {
		return period;
	}
}
