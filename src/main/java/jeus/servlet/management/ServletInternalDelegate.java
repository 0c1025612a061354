package jeus.servlet.management;

import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.servlet.ServletInfo;
import jeus.management.j2ee.servlet.ServletMoMBean;

/**
 * The representative managed object of a servlet of a gracefully redeployable web module: registered once
 * under the representative web module, it serves the servlet of whichever version of the module is current.
 */
public class ServletInternalDelegate extends J2EEManagedObject implements ServletMoMBean {

    /**
     * Volatile, so a reference swapped in for a new module version is seen by management threads
     * without locking.
     */
    private volatile ServletInternal realMBean;

    public ServletInternalDelegate(ObjectName parent) {
        super(parent);
        setState(RUNNING);
    }

    public void setRealMBeanReference(ServletInternal realMBean) {
        this.realMBean = realMBean;
    }

    public ServletInfo getServletInfo() {
        // The field is read once into a local so the null check and the call use the same instance
        // even if it is swapped in between.
        ServletInternal real = realMBean;
        return real == null ? null : real.getServletInfo();
    }

    public long getServiceCount() {
        ServletInternal real = realMBean;
        // Until a real object is set, the getters report null or zero and suspend and resume
        // report false.
        return real == null ? 0 : real.getServiceCount();
    }

    public long getAverageServiceTime() {
        ServletInternal real = realMBean;
        return real == null ? 0 : real.getAverageServiceTime();
    }

    public long getMaxServiceTime() {
        ServletInternal real = realMBean;
        return real == null ? 0 : real.getMaxServiceTime();
    }

    public boolean suspend() {
        ServletInternal real = realMBean;
        return real != null && real.suspend();
    }

    public boolean resume() {
        ServletInternal real = realMBean;
        return real != null && real.resume();
    }
}
