/* Stand-in for the JEUS server's deployment framework (jeus.deploy.io): the web module descriptor (WEB-INF/web.xml,
 * or another file of the same schema such as the server's default web.xml or a JSP map), read into
 * jeus.xml.binding.j2ee.WebAppType. */
package jeus.deploy.io;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebDeploymentDescriptorFile extends StandardDeploymentDescriptorFile {
    private static final Pattern DTD_VERSION = Pattern.compile("Web Application ([0-9.]+)");

    private final String path;

    /** WEB-INF/web.xml */
    public WebDeploymentDescriptorFile() {
        this(DescriptorConstants.WEB_INF);
    }

    /** web.xml in the given directory of the module ("" for the module's root) */
    public WebDeploymentDescriptorFile(String descriptorDir) {
        this(descriptorDir, "web.xml");
    }

    public WebDeploymentDescriptorFile(String descriptorDir, String descriptorName) {
        if (descriptorDir == null || descriptorDir.isEmpty()) {
            path = descriptorName;
        } else {
            path = descriptorDir.replace('\\', '/') + "/" + descriptorName;
        }
    }

    @Override
    public String getDeploymentDescriptorPath() {
        return path;
    }

    /**
     * The Servlet specification version of the last descriptor read: its version attribute, or the version its DTD
     * or its namespace stands for.
     */
    public String getServletVersion() {
        String version = getRootVersion();
        if (version != null) {
            return version.trim();
        }
        String publicId = getDtdPublicId();
        if (publicId != null) {
            Matcher m = DTD_VERSION.matcher(publicId);
            if (m.find()) {
                return m.group(1);
            }
        }
        String ns = getRootNamespace();
        if (J2EE_NAMESPACE.equals(ns)) {
            return "2.4";
        } else if (JAVAEE_5_NAMESPACE.equals(ns)) {
            return "2.5";
        } else if (JAVAEE_7_NAMESPACE.equals(ns)) {
            return "3.1";
        }
        return "2.3";
    }
}
