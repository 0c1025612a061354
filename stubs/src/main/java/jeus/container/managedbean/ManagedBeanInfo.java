/* Stand-in for the JEUS server's managed bean support (jeus.container.managedbean): a class annotated
 * @javax.annotation.ManagedBean and the naming environment it declares. Managed beans are bound into JNDI (java:module,
 * java:app) in JEUS and get their interceptors from the EJB container; neither is rebuilt in this host, so binding
 * and setting up interceptors do nothing. */
package jeus.container.managedbean;

import jeus.container.namingenv.NamingEnvironment;

public class ManagedBeanInfo {
    private final NamingEnvironment namingEnvironment;

    public ManagedBeanInfo(Class beanClass, NamingEnvironment namingEnvironment) {
        this.namingEnvironment = namingEnvironment;
    }

    public NamingEnvironment getNamingEnvironment() {
        return namingEnvironment;
    }

    /**
     * @param rebind whether a bean bound already is bound again
     */
    public void bindManagedBean(boolean rebind) {
    }

    public void initInterceptors() {
    }
}
