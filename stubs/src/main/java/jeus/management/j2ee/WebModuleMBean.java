/* Stand-in for the JEUS server's management framework (jeus.management.j2ee): the management interface
 * of a web module (JSR-77 WebModule). */
package jeus.management.j2ee;

import java.util.Collection;
import java.util.Hashtable;

import jeus.management.j2ee.servlet.FilterInfo;
import jeus.management.j2ee.servlet.ListenerInfo;
import jeus.management.j2ee.servlet.ServletInfo;

public interface WebModuleMBean extends J2EEDeployedObjectMBean {

    /**
     * Ancestor keys carried into the name of a web module: the application and the server.
     */
    Hashtable<String, String> parentKeyMap = WebModuleKeys.parentKeyMap();

    /** JSR-77 attribute servlets: the object names of the servlets of the module. */
    String[] getservlets();

    String getContextRoot();

    Collection<ServletInfo> getServletInfos();

    Collection<FilterInfo> getFilterInfos();

    Collection<ListenerInfo> getListenerInfos();

    int getActiveSessionCount();

    boolean suspendServlet(String servletName);

    boolean resumeServlet(String servletName);

    final class WebModuleKeys {
        static Hashtable<String, String> parentKeyMap() {
            Hashtable<String, String> map = new Hashtable<String, String>();
            map.put("J2EEApplication", "J2EEApplication");
            map.put("J2EEServer", "J2EEServer");
            return map;
        }
    }
}
