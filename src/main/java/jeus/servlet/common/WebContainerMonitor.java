/*
 * Drives all web container monitors from one daemon thread. startMonitor gives each monitor its
 * period in seconds and starts the thread once. run then loops: on each pass it calls every
 * monitor with a clock that starts at 0, takes the earliest next due time, and sleeps until then.
 * The loop ends on stopMonitor, when monitoring is disabled, or when no monitor has a positive
 * next time.
 */
package jeus.servlet.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jeus.server.Server;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.descriptor.ContainerMonitorDescriptor;
import jeus.servlet.loader.ClassLoaderManager;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

public class WebContainerMonitor implements Runnable{

    private static final JeusLogger logger =
            ServletLoggers.getLogger("jeus.servlet.monitor");

    /*============================================================
     * Constants
     *============================================================*/
    public final static int THREAD_POOL_MONITOR = 0;
    /**
     * These indexes point into monitors, so they must match the order in which the constructor
     * adds entries.
     */
    public final static int RESOURCE_CACHE_MONITOR = 1;
    public final static int SESSION_MONITOR = 2;
    public final static int CONTEXT_RELOAD_MONITOR = 3;

    /*============================================================
     * Fields
     *============================================================*/
    // Helps to determine monitoring period
    private ContainerMonitorDescriptor desc;
    /**
     * Set under this object's lock in startMonitor and stopMonitor; destroyed stops any later
     * start.
     */
    private boolean running, destroyed;
    private Thread monitorThread;

    private List<Monitor> monitors = new ArrayList<Monitor>();

    /*============================================================
     * Methods
     *============================================================*/
    public WebContainerMonitor(WebContainerManager manager, ContainerMonitorDescriptor desc, ClassLoaderManager classLoaderManager) {
        this.desc = desc;
        this.running = false;
        this.destroyed = false;
        this.monitors.add(new ThreadPoolMonitor(manager));
        this.monitors.add(new ResourceCacheMonitor());
        this.monitors.add(new SessionMonitor());
        // The class loader manager is itself a Monitor and takes index 3, the reload slot.
        this.monitors.add(classLoaderManager);
    }

    public void startMonitor() {
        Monitor monitor;
        monitor = monitors.get(THREAD_POOL_MONITOR);
        if (monitor != null) {
            // The descriptor value is divided by 1000 to get seconds, so 30000 becomes 30. Any
            // value below 1000 gives 0, which disables that monitor.
            monitor.setPeriod(desc.getThreadPoolCheckPeriod() / 1000);
        }
        monitor = monitors.get(RESOURCE_CACHE_MONITOR);
        if (monitor != null) {
            // Resource cache checks use a fixed 300-second period.
            monitor.setPeriod(300);
        }
        monitor = monitors.get(SESSION_MONITOR);
        if (monitor != null) {
            monitor.setPeriod(desc.getSessionCheckPeriod() / 1000);
        }

        monitor = monitors.get(CONTEXT_RELOAD_MONITOR);
        if (monitor != null) {
            monitor.setPeriod(desc.getServletReloadCheckPeriod() / 1000);
        }
        // Starts a thread only if none is running, stop has not been called, and monitoring is
        // enabled. Otherwise it interrupts the existing thread so that it wakes and picks up the
        // new periods.
        synchronized (this) {
            if (destroyed == false && (running == false) &&
                    desc.isEnable()) {
                monitorThread = new Thread(this);
                monitorThread.setName("WebEngineMonitor");
                monitorThread.setDaemon(true);
                running = true;
                monitorThread.start();
            } else if (monitorThread != null){
                monitorThread.interrupt();
            }
        }
    }

    /**
     * The loop sees running as false at its next check, after any current sleep ends; destroyed
     * keeps startMonitor from starting it again.
     */
    public void stopMonitor() {
        synchronized (this) {
            destroyed = true;
            running = false;
        }
    }

    @Override
    public void run() {
        long currentTime = 0, sleepTime, nextInvokeTime;
        WebContainerManager containerManager;
        Collection<Context> contextListSnapshot;
        while (running) {
            if (monitorThread == null || desc.isEnable() == false) {
                break;
            }
            // While the server is not running, waits one second and retries without advancing the
            // monitor clock.
            if (Server.getInstance().isRunning() == false) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore exception.
                }
                continue;
            }
            sleepTime = Long.MAX_VALUE;
            nextInvokeTime = 0;
            containerManager = WebContainer.getInstance().getContainerManager();
            contextListSnapshot = null;
            for (Monitor monitor : monitors) {
                // Fetches at most one snapshot per pass, and only when some monitor is due and
                // wants it, so monitors before that point receive null.
                if (contextListSnapshot == null && monitor.needContextListSnapshot(currentTime)) {
                    contextListSnapshot = containerManager.getSnapshotContextList();
                }
                try {
                    nextInvokeTime = monitor.doMonitor(currentTime, contextListSnapshot);
                } catch (Throwable t) {
                    if (logger.isLoggable(JeusMessage_WebContainer0._1002_LEVEL))
                        logger.log(JeusMessage_WebContainer0._1002_LEVEL, JeusMessage_WebContainer0._1002,
                                monitor.getClass().getSimpleName(), t);
                    // A monitor that throws is logged and left out of this pass's sleep
                    // calculation.
                    nextInvokeTime = -1;
                }
                if (nextInvokeTime > 0 && nextInvokeTime < sleepTime) {
                    sleepTime = nextInvokeTime;
                }
            }
            if (contextListSnapshot != null) {
                contextListSnapshot.clear();
            }
            if (sleepTime == Long.MAX_VALUE) {
                break;
            }
            // Turns the earliest due time into a delay: due at 90 with the clock at 60 gives 30
            // seconds, which is 30000 ms of sleep.
            sleepTime = sleepTime - currentTime;
            try {
                Thread.sleep(sleepTime * 1000);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
            // The clock advances by the planned sleep even when an interrupt cuts the sleep short.
            currentTime += sleepTime;
        }
        running = false;
    }

}
