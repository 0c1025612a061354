/*
 * Backs the JMX view of one deployed web module. It is registered through the static factory, and
 * then the deployer, the running Context and the engine's object name are set on it. Its getters
 * and operations read live data from that Context on each call. The fields are volatile, and each
 * method copies context into a local once, so a Context replaced or cleared by another thread
 * between the check and the use is not seen halfway. While no Context is set, the methods answer
 * null, an empty list, zero or false instead of failing.
 */
package jeus.servlet.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.WebModuleMBean;
import jeus.management.j2ee.servlet.FilterInfo;
import jeus.management.j2ee.servlet.ListenerInfo;
import jeus.management.j2ee.servlet.ServletInfo;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.filter.FilterConfigImpl;

/**
 * The managed object of a deployed web module (one version of it): its servlets, filters, listeners and
 * sessions, and the suspension of its servlets.
 */
public class WebModuleInternal extends J2EEDeployedObject implements WebModuleMBean {

    public static final String J2EE_TYPE = "WebModule";

    private volatile WebModuleDeployer deployer;
    private volatile Context context;
    private volatile String webContainerManagerObjectName;

    private WebModuleInternal(ObjectName parent) {
        super(parent);
    }

    /**
     * Registers the managed object of a web module.
     *
     * @param packagedTime the packaging time of this version of the module, null if it has no versions
     */
    public static WebModuleInternal createMBean(String moduleName, String packagedTime, ObjectName parent)
            throws InstanceAlreadyExistsException {
        WebModuleInternal mo = new WebModuleInternal(parent);
        // The packaged time goes in as the version part of the registration; a null time registers
        // the module without a version.
        mo.createMBean(moduleName, packagedTime, null, J2EE_TYPE, parent, WebModuleMBean.parentKeyMap, null);
        return mo;
    }

    public void setDeployer(WebModuleDeployer deployer) {
        this.deployer = deployer;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The object name of the web engine the module is deployed on. */
    public void setWebContainerManagerObjectName(String objectName) {
        this.webContainerManagerObjectName = objectName;
    }

    /**
     * Walks the registered children of this module's object name and keeps those whose J2EE type
     * is the servlet type, returning their canonical object names. The result is an empty array
     * when there are none.
     */
    public String[] getservlets() {
        List<String> names = new ArrayList<String>();
        for (J2EEManagedObjectSupport child : getChildren(getObjectName())) {
            if (ServletInternal.J2EE_TYPE.equals(child.getJ2eeType())) {
                names.add(child.getObjectName().getCanonicalName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public String getContextRoot() {
        // Read once, so the null check and the call use the same Context.
        Context current = context;
        return current == null ? null : current.getContextPath();
    }

    public Collection<ServletInfo> getServletInfos() {
        Context current = context;
        // Before the context has a servlet manager there is nothing to report, so an empty
        // immutable list is returned.
        if (current == null || current.getServletManager() == null) {
            return Collections.emptyList();
        }
        // A new list, so changes the caller makes do not reach the servlet manager.
        List<ServletInfo> infos = new ArrayList<ServletInfo>();
        for (ServletWrapper wrapper : current.getServletManager().getServletWrappersSnapshot()) {
            infos.add(wrapper.getServletInfo());
        }
        return infos;
    }

    public Collection<FilterInfo> getFilterInfos() {
        Context current = context;
        if (current == null || current.getServletManager() == null) {
            return Collections.emptyList();
        }
        List<FilterInfo> infos = new ArrayList<FilterInfo>();
        // One FilterInfo per configured filter, taken from the values of the manager's filter map.
        for (FilterConfigImpl filterConfig : current.getServletManager().getFilterConfigMap().values()) {
            infos.add(filterConfig.getFilterInfo());
        }
        return infos;
    }

    public Collection<ListenerInfo> getListenerInfos() {
        Context current = context;
        if (current == null || current.getListenerManager() == null) {
            return Collections.emptyList();
        }
        // Copied into a new list, so the caller gets a collection of its own.
        return new ArrayList<ListenerInfo>(current.getListenerManager().getAllListenerInfos());
    }

    public int getActiveSessionCount() {
        Context current = context;
        // Zero while no session manager exists yet.
        if (current == null || current.getWebSessionManager() == null) {
            return 0;
        }
        return current.getWebSessionManager().getActiveSessionCount();
    }

    public boolean suspendServlet(String servletName) {
        Context current = context;
        // A missing context or an unknown servlet name gives false. Otherwise the result is
        // whatever execSuspend reports.
        ServletWrapper wrapper = current == null ? null : current.getServletByName(servletName);
        return wrapper != null && wrapper.execSuspend();
    }

    public boolean resumeServlet(String servletName) {
        Context current = context;
        // Same lookup as suspendServlet: false without a context or servlet, else the result of
        // execResume.
        ServletWrapper wrapper = current == null ? null : current.getServletByName(servletName);
        return wrapper != null && wrapper.execResume();
    }
}
