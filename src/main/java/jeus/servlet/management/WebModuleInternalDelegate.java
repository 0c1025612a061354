/*
 * Stands in as one stable JMX object for a module whose real WebModuleInternal can be replaced.
 * setRealMBeanReference points it at the current one, and every getter and operation forwards to
 * that target. The reference is volatile and read once into a local per call, so each call works
 * against a single target even if the reference is switched meanwhile. Until a target is set,
 * calls answer null, an empty array or list, zero or false.
 */
package jeus.servlet.management;

import java.util.Collection;
import java.util.Collections;

import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.WebModuleMBean;
import jeus.management.j2ee.servlet.FilterInfo;
import jeus.management.j2ee.servlet.ListenerInfo;
import jeus.management.j2ee.servlet.ServletInfo;

/**
 * The representative managed object of a gracefully redeployable web module: registered once (without
 * version), it serves whichever version of the module is current.
 */
public class WebModuleInternalDelegate extends J2EEManagedObject implements WebModuleMBean {

    /**
     * The current version's managed object. It is null before the first setRealMBeanReference.
     */
    private volatile WebModuleInternal realMBean;

    public WebModuleInternalDelegate(ObjectName parent) {
        super(parent);
    }

    /**
     * Re-pointing switches all later calls to the new version. Passing null makes them fall back
     * to empty answers.
     */
    public void setRealMBeanReference(WebModuleInternal realMBean) {
        this.realMBean = realMBean;
    }

    public String getdeploymentDescriptor() {
        WebModuleInternal real = realMBean;
        return real == null ? null : real.getdeploymentDescriptor();
    }

    public String getserver() {
        WebModuleInternal real = realMBean;
        return real == null ? null : real.getserver();
    }

    public String[] getservlets() {
        WebModuleInternal real = realMBean;
        // Gives an empty array rather than null, so callers can iterate without a check.
        return real == null ? new String[0] : real.getservlets();
    }

    public String getContextRoot() {
        WebModuleInternal real = realMBean;
        return real == null ? null : real.getContextRoot();
    }

    public Collection<ServletInfo> getServletInfos() {
        WebModuleInternal real = realMBean;
        return real == null ? Collections.<ServletInfo>emptyList() : real.getServletInfos();
    }

    public Collection<FilterInfo> getFilterInfos() {
        WebModuleInternal real = realMBean;
        return real == null ? Collections.<FilterInfo>emptyList() : real.getFilterInfos();
    }

    public Collection<ListenerInfo> getListenerInfos() {
        WebModuleInternal real = realMBean;
        return real == null ? Collections.<ListenerInfo>emptyList() : real.getListenerInfos();
    }

    public int getActiveSessionCount() {
        WebModuleInternal real = realMBean;
        return real == null ? 0 : real.getActiveSessionCount();
    }

    public boolean suspendServlet(String servletName) {
        WebModuleInternal real = realMBean;
        // Short-circuits to false without a target, so an operation during a switch reports
        // failure instead of throwing.
        return real != null && real.suspendServlet(servletName);
    }

    public boolean resumeServlet(String servletName) {
        WebModuleInternal real = realMBean;
        return real != null && real.resumeServlet(servletName);
    }
}
