/* Stand-in for the JEUS server's managed bean support (jeus.container.managedbean): the managed beans of a module,
 * found by the ManagedBeanAnnotationProcessor while the module's classes are read. */
package jeus.container.managedbean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.archivist.AbstractArchive;

public class ManagedBeanManager {
    /** found bean classes by class name, and the infos made of them */
    private final Map<String, Class> beanClasses = new LinkedHashMap<String, Class>();
    private final Map<String, ManagedBeanInfo> beanInfos = new LinkedHashMap<String, ManagedBeanInfo>();

    public ManagedBeanManager(NamingEnvironment moduleNamingEnvironment, AbstractArchive moduleArchive, ClassLoader loader) {
    }

    synchronized void addManagedBeanClass(Class beanClass) {
        beanClasses.put(beanClass.getName(), beanClass);
    }

    /**
     * Makes the infos of all the managed bean classes found so far.
     */
    public synchronized void initAllManagedBeans() {
        for (String className : beanClasses.keySet()) {
            initManagedBean(className);
        }
    }

    /**
     * Makes the info of one managed bean class, null if the class is not a managed bean found by this manager.
     */
    public synchronized ManagedBeanInfo initManagedBean(String className) {
        ManagedBeanInfo info = beanInfos.get(className);
        if (info == null) {
            Class beanClass = beanClasses.get(className);
            if (beanClass == null) {
                return null;
            }
            info = new ManagedBeanInfo(beanClass, new NamingEnvironment());
            beanInfos.put(className, info);
        }
        return info;
    }

    public synchronized List<ManagedBeanInfo> getManagedBeanInfoList() {
        return new ArrayList<ManagedBeanInfo>(beanInfos.values());
    }

    /** JNDI is not rebuilt in this host: nothing is bound (see ManagedBeanInfo). */
    public void bindManagedBeans(boolean rebind) {
    }

    /** Interceptors are an EJB container service, not rebuilt in this host (see ManagedBeanInfo). */
    public void initInterceptors() {
    }

    public void unbindManagedBeans() {
    }

    public synchronized void clear() {
        beanInfos.clear();
        beanClasses.clear();
    }
}
