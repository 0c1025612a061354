/*
 * Checks the container's thread pools on each run. It also checks the JSP wrapper count when a
 * positive JSP limit is configured. It is built without needing the context list, so the snapshot
 * argument can be null and is not read.
 */
package jeus.servlet.common;

import java.util.Collection;

import jeus.servlet.engine.Context;

// Handles unused or idle threads
class ThreadPoolMonitor extends Monitor {

    /*============================================================
     * Fields
     *============================================================*/
    private WebContainerManager webContainerMngr;

    /*============================================================
     * Methods
     *============================================================*/
    ThreadPoolMonitor(WebContainerManager manager) {
        super(ThreadPoolMonitor.class.getSimpleName(), false);
        this.webContainerMngr = manager;
    }

    @Override
    protected void doJob(Collection<Context> contextListSnapshot) {
        webContainerMngr.checkThreadPools();
        // A MAX_JSPCOUNT of 0 or less skips the JSP wrapper check.
        if (webContainerMngr.getContainerProperties().MAX_JSPCOUNT.value.intValue() > 0) {
            webContainerMngr.checkJspWrapperCount();
        }
    }
}
