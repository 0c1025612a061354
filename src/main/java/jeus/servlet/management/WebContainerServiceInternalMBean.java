package jeus.servlet.management;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import jeus.management.JeusManagementException;
import jeus.util.JeusException;

/**
 * The management interface of the domain-wide web container service: operations on the web engines of the
 * servers and clusters of the domain, by server or cluster name.
 */
public interface WebContainerServiceInternalMBean {

    /**
     * Every operation with a targetName accepts either a server or a cluster name.
     */
    Map<String, String> reloadContext(String targetName, String contextName) throws JeusException;

    String getConfiguration(String targetName) throws JeusException;

    String getSessionConfiguration(String targetName) throws JeusException;

    List<String> getRequestProcessingFlow(String targetName, String urlPattern, String hostName) throws JeusException;

    /**
     * Unlike the other operations, this one is addressed by a server name and fails with
     * JeusManagementException.
     */
    Map<String, String> precompileJsps(String serverName, String contextName, String inclusivePaths,
                                       String excludedPaths) throws JeusManagementException;

    Map<String, Map<String, String>> suspendWebtobListener(String targetName, String connectorId) throws JeusException;

    Map<String, Map<String, String>> resumeWebtobListener(String targetName, String connectorId) throws JeusException;

    Map<String, Map<String, String>> suspendServlet(String targetName, String context, String servlet)
            throws JeusException;

    Map<String, Map<String, String>> resumeServlet(String targetName, String context, String servlet)
            throws JeusException;

    /**
     * Unlike the other operations, these two take only a context path, name no target and declare
     * no checked exception.
     */
    void enableAdminPurposeWebContext(String contextPath);

    void disableAdminPurposeWebContext(String contextPath);

    /**
     * A web server of the given web server group was added (type 1) or removed (type 0).
     */
    void notifyAutoScale(String groupId, int type, String address, int port) throws JeusException;

    /**
     * The web servers (address, port) of the given web server group.
     */
    List<AbstractMap.SimpleEntry<String, Integer>> getWebServerList(String groupId) throws JeusException;
}
