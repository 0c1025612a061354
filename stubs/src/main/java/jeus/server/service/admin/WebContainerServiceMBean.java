/* Stand-in for the JEUS domain's web container service MBean interface (jeus.server.service.admin.WebContainerServiceMBean):
 * the domain-wide web engine administration, here the web servers of the CWDP groups. */
package jeus.server.service.admin;

import java.util.AbstractMap;
import java.util.List;

import jeus.util.JeusException;

public interface WebContainerServiceMBean {
    /**
     * The web servers (address, port) registered in the given CWDP group.
     */
    List<AbstractMap.SimpleEntry<String, Integer>> getWebServerList(String groupId) throws JeusException;

    /**
     * Tells the domain that a web server joined (type 1) or left (type 0) a CWDP group.
     */
    void notifyAutoScale(String groupId, int type, String address, int port) throws JeusException;
}
