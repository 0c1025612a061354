/* Stand-in for the JEUS server's domain context (jeus.util.server.DomainContext): the name of the domain and the
 * directories of its configuration. */
package jeus.util.server;

import java.io.File;

public class DomainContext {
    private final String name;
    private final File domainHome;
    private final boolean webProfile;

    public DomainContext(String name, File domainHome, boolean webProfile) {
        this.name = name;
        this.domainHome = domainHome;
        this.webProfile = webProfile;
    }

    public String getName() {
        return name;
    }

    public String getDomainHomePath() {
        return domainHome.getPath();
    }

    /**
     * The domain's servlet configuration directory (DOMAIN_HOME/config/servlet): the default web.xml and
     * webcommon.xml, per server in a sub-directory named after the server.
     */
    public String getServletDirPath() {
        return domainHome.getPath() + File.separator + "config" + File.separator + "servlet";
    }

    /**
     * Whether the domain runs the web profile edition (only the engine's own session manager then).
     */
    public boolean isWebProfile() {
        return webProfile;
    }
}
