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
    private final NamingEnvironment moduleNamingEnvironment;
    private final AbstractArchive moduleArchive;
    private final ClassLoader loader;
    /** found bean classes by class name, and the infos made of them */
    private final Map<String, Class> beanClasses = new LinkedHashMap<String, Class>();
    private final Map<String, ManagedBeanInfo> beanInfos = new LinkedHashMap<String, ManagedBeanInfo>();

    public ManagedBeanManager(NamingEnvironment moduleNamingEnvironment, AbstractArchive moduleArchive, ClassLoader loader) {
        this.moduleNamingEnvironment = moduleNamingEnvironment;
        this.moduleArchive = moduleArchive;
        this.loader = loader;
    }

    public AbstractArchive getModuleArchive() {
        return moduleArchive;
    }

    public ClassLoader getClassLoader() {
        return loader;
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

    public NamingEnvironment getModuleNamingEnvironment() {
        return moduleNamingEnvironment;
    }

    public void bindManagedBeans(boolean rebind) {
        for (ManagedBeanInfo info : getManagedBeanInfoList()) {
            info.bindManagedBean(rebind);
        }
    }

    public void initInterceptors() {
        for (ManagedBeanInfo info : getManagedBeanInfoList()) {
            info.initInterceptors();
        }
    }

    public void unbindManagedBeans() {
        for (ManagedBeanInfo info : getManagedBeanInfoList()) {
            info.unbindManagedBean();
        }
    }

    public synchronized void clear() {
        unbindManagedBeans();
        beanInfos.clear();
        beanClasses.clear();
    }
}
