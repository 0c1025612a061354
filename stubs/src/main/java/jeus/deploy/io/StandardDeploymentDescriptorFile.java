/* Stand-in for the JEUS server's deployment framework (jeus.deploy.io): a Java EE standard deployment descriptor file,
 * read with the Java EE 7 binding (jeus.xml.binding.j2ee) whatever its version. */
package jeus.deploy.io;

public abstract class StandardDeploymentDescriptorFile extends DeploymentDescriptorFile {
    public static final String JAVAEE_7_NAMESPACE = "http://xmlns.jcp.org/xml/ns/javaee";
    public static final String JAVAEE_5_NAMESPACE = "http://java.sun.com/xml/ns/javaee";
    public static final String J2EE_NAMESPACE = "http://java.sun.com/xml/ns/j2ee";

    @Override
    protected String getBindingPackage() {
        return "jeus.xml.binding.j2ee";
    }

    @Override
    protected String getBindingNamespace() {
        return JAVAEE_7_NAMESPACE;
    }
}
