/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the monitoring
 * data of a web application listener, as the web engine hands it to its MBeans. */
package jeus.management.j2ee.servlet;

import java.io.Serializable;

public class ListenerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String listenerClass;
    private String listenerType;
    private RegistrationType registrationType;

    public String getListenerClass() {
        return listenerClass;
    }

    public void setListenerClass(String listenerClass) {
        this.listenerClass = listenerClass;
    }

    public String getListenerType() {
        return listenerType;
    }

    public void setListenerType(String listenerType) {
        this.listenerType = listenerType;
    }

    public RegistrationType getRegistrationType() {
        return registrationType;
    }

    public void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }

    @Override
    public String toString() {
        return "ListenerInfo[class=" + listenerClass + ", type=" + listenerType + ", registration="
                + registrationType + "]";
    }
}
