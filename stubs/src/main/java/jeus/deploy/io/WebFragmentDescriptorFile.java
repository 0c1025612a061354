/* Stand-in for the JEUS server's deployment framework (jeus.deploy.io): the web fragment descriptor of a library
 * (META-INF/web-fragment.xml), read into jeus.xml.binding.j2ee.WebFragmentType. */
package jeus.deploy.io;

public class WebFragmentDescriptorFile extends StandardDeploymentDescriptorFile {
    private final String path;

    public WebFragmentDescriptorFile(String descriptorDir) {
        if (descriptorDir == null || descriptorDir.isEmpty()) {
            path = "web-fragment.xml";
        } else {
            path = descriptorDir.replace('\\', '/') + "/web-fragment.xml";
        }
    }

    @Override
    public String getDeploymentDescriptorPath() {
        return path;
    }
}
