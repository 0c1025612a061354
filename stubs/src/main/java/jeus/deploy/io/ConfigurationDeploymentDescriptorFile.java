/* Stand-in for the JEUS server's deployment framework (jeus.deploy.io): a JEUS deployment descriptor file of a module
 * (jeus-web-dd.xml, ...), read with the jeusDD binding in the JEUS namespace. */
package jeus.deploy.io;

public abstract class ConfigurationDeploymentDescriptorFile extends DeploymentDescriptorFile {
    public static final String JEUS_NAMESPACE = "http://www.tmaxsoft.com/xml/ns/jeus";

    @Override
    protected String getBindingPackage() {
        return "jeus.xml.binding.jeusDD";
    }

    @Override
    protected String getBindingNamespace() {
        return JEUS_NAMESPACE;
    }
}
