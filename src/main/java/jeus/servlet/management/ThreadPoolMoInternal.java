/*
 * Exposes one web listener thread pool to management by delegating to its ThreadPoolManager, which
 * is fixed at construction. createMBean builds the object and registers it under the given name.
 * Each read goes straight to the pool manager, so the values reflect the pool at the time of the
 * call rather than anything cached here.
 */
package jeus.servlet.management;

import java.util.Collection;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.servlet.ThreadPoolMoMBean;
import jeus.management.j2ee.servlet.ThreadPoolStatsHolder;
import jeus.management.j2ee.servlet.ThreadStateInfo;
import jeus.servlet.engine.ThreadPoolManager;

/**
 * The managed object of a thread pool of a web listener: its statistics and the state of its threads.
 */
public class ThreadPoolMoInternal extends J2EEManagedObject implements ThreadPoolMoMBean {

    public static final String J2EE_TYPE = "ThreadPool";

    private final ThreadPoolManager threadPoolManager;

    private ThreadPoolMoInternal(ObjectName parent, ThreadPoolManager threadPoolManager) {
        super(parent);
        this.threadPoolManager = threadPoolManager;
    }

    public static ThreadPoolMoInternal createMBean(String name, ObjectName parent, ThreadPoolManager threadPoolManager)
            throws InstanceAlreadyExistsException {
        ThreadPoolMoInternal mo = new ThreadPoolMoInternal(parent, threadPoolManager);
        mo.createMBean(name, J2EE_TYPE, parent, null, null);
        return mo;
    }

    @Override
    public boolean isstatisticsProvider() {
        return true;
    }

    /**
     * A fresh holder is passed on every call, so two reads never share or accumulate figures; the
     * caller gets whatever updateStats returns.
     */
    public ThreadPoolStatsHolder getStats() {
        return threadPoolManager.updateStats(new ThreadPoolStatsHolder());
    }

    public Collection<ThreadStateInfo> getThreadState(int mode) {
        return threadPoolManager.getThreadState(mode);
    }
}
