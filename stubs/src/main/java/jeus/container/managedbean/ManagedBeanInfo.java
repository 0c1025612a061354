/* Stand-in for the JEUS server's managed bean support (jeus.container.managedbean): a class annotated
 * @javax.annotation.ManagedBean and the naming environment it declares. Managed beans are bound into JNDI (java:module,
 * java:app) in JEUS; the JNDI server is not rebuilt in this host, so binding only marks the bean bound. */
package jeus.container.managedbean;

import javax.annotation.ManagedBean;

import jeus.container.namingenv.NamingEnvironment;

public class ManagedBeanInfo {
    private final Class beanClass;
    private final String name;
    private final NamingEnvironment namingEnvironment;
    private volatile boolean bound;
    private volatile boolean interceptorsInitialized;

    public ManagedBeanInfo(Class beanClass, NamingEnvironment namingEnvironment) {
        this.beanClass = beanClass;
        ManagedBean annotation = (ManagedBean) beanClass.getAnnotation(ManagedBean.class);
        this.name = annotation != null && annotation.value().length() > 0 ? annotation.value() : beanClass.getName();
        this.namingEnvironment = namingEnvironment;
    }

    public Class getBeanClass() {
        return beanClass;
    }

    public String getName() {
        return name;
    }

    public NamingEnvironment getNamingEnvironment() {
        return namingEnvironment;
    }

    /**
     * @param rebind whether a bean bound already is bound again
     */
    public void bindManagedBean(boolean rebind) {
        bound = true;
    }

    public void unbindManagedBean() {
        bound = false;
    }

    public boolean isBound() {
        return bound;
    }

    /** Interceptors of managed beans are EJB container services, not rebuilt here: nothing to set up. */
    public void initInterceptors() {
        interceptorsInitialized = true;
    }

    public boolean isInterceptorsInitialized() {
        return interceptorsInitialized;
    }
}
