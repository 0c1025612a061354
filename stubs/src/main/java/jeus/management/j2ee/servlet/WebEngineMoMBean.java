/* Stand-in for the JEUS server's management framework (jeus.management.j2ee.servlet): the management
 * interface of a server's web engine. */
package jeus.management.j2ee.servlet;

import java.util.List;
import java.util.Map;

import jeus.management.JeusManagementException;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.util.JeusException;

public interface WebEngineMoMBean extends J2EEManagedObjectMBean {

    /** The configuration of the web engine, as text. */
    String getConfigInfo();

    /** The session configuration of the web engine, as text. */
    String getSessionConfigInfo();

    /** The names of the deployed web contexts. */
    String[] getContextNames();

    /** The object names of the deployed web modules, by context name. */
    Map<String, String> getWebModuleObjectNames();

    /** The names of the web listeners. */
    String[] getWebListenerNames();

    /** The number of sessions of all web contexts. */
    int getAllWebSessionSize();

    /**
     * How a request for the given path on the given host is processed: the context, then the filters and the
     * servlet (or JSP) it reaches.
     */
    List<String> getRequestProcessingFlow(String requestPath, String hostName);

    /**
     * Compiles the JSP files of the named context whose paths match the included patterns and none of the
     * excluded ones (comma-separated; null includes every JSP file).
     *
     * @return {JSP path, failure message} for every JSP file that failed to compile
     */
    Map<String, String> precompileJsps(String contextName, String inclusivePaths, String excludedPaths)
            throws JeusManagementException;

    /** Reloads the named web context. */
    void reloadContext(String contextName) throws JeusException;

    /** Suspends the WebtoB listener of the given id; false if there is no such listener. */
    boolean suspendWebtobListener(String listenerId);

    /** Resumes the WebtoB listener of the given id; false if there is no such listener. */
    boolean resumeWebtobListener(String listenerId);

    /** A web server was added (type 1) or removed (type 0) from the web server group of this server. */
    void notifyAutoScale(int type, String address, int port);
}
