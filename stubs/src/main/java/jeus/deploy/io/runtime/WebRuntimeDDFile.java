/* Stand-in for the JEUS server's deployment framework (jeus.deploy.io.runtime): the JEUS descriptor of a web module
 * (WEB-INF/jeus-web-dd.xml), read into jeus.xml.binding.jeusDD.ContextType. */
package jeus.deploy.io.runtime;

import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.DescriptorConstants;

public class WebRuntimeDDFile extends ConfigurationDeploymentDescriptorFile {
    private final String path;

    /**
     * @param descriptorPath the descriptor's path inside the module, null for WEB-INF/jeus-web-dd.xml
     */
    public WebRuntimeDDFile(String descriptorPath) {
        this.path = descriptorPath == null ? DescriptorConstants.JEUS_WEB_DD_ENTRY : descriptorPath;
    }

    @Override
    public String getDeploymentDescriptorPath() {
        return path;
    }
}
