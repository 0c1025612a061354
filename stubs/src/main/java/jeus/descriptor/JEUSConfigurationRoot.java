/* Stand-in for the JEUS server's configuration root (jeus.descriptor.JEUSConfigurationRoot), which in JEUS holds the
 * domain configuration (domain.xml) read by the server. Here it holds one server's configuration: the file named on
 * the server's command line, a <server> element of src/main/resources/schema/jeus-server.xsd
 * (namespace http://www.tmaxsoft.com/xml/ns/jeus), read once with load(File) and validated against that schema.
 * The schema's element defaults are filled in after reading, as the engine reads the server configuration
 * without defaulting it itself. There is no domain around the server: the domain descriptor answers for this
 * one server (no clusters, no session cluster). */
package jeus.descriptor;

import java.io.File;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import jeus.util.XmlUtils;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.ServerType;

import org.xml.sax.SAXException;

public class JEUSConfigurationRoot {
    /** class path resource of the server configuration schema */
    public static final String SERVER_SCHEMA = "schema/jeus-server.xsd";

    private static volatile JEUSConfigurationRoot instance;

    private final JEUSServerDescriptor serverDescriptor;
    private final JEUSDomainDescriptor domainDescriptor;

    private JEUSConfigurationRoot(ServerType serverType) {
        this.serverDescriptor = new JEUSServerDescriptor(serverType);
        this.domainDescriptor = new JEUSDomainDescriptor(serverType);
    }

    /**
     * Reads the server configuration file and makes it the configuration of this server.
     *
     * @param configurationFile the server configuration file (root element &lt;server&gt;)
     * @return the configuration root, also returned by {@link #getInstance()} from now on
     * @throws JAXBException if the file cannot be read or does not conform to the schema
     */
    public static synchronized JEUSConfigurationRoot load(File configurationFile) throws JAXBException {
        ServerType serverType = readServerType(configurationFile);
        XmlUtils.fillDefault(serverType);
        instance = new JEUSConfigurationRoot(serverType);
        return instance;
    }

    /**
     * @return the configuration read by {@link #load(File)}
     * @throws IllegalStateException if no configuration has been loaded
     */
    public static JEUSConfigurationRoot getInstance() {
        JEUSConfigurationRoot root = instance;
        if (root == null) {
            throw new IllegalStateException("the server configuration has not been loaded");
        }
        return root;
    }

    private static ServerType readServerType(File configurationFile) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        URL schemaUrl = JEUSConfigurationRoot.class.getClassLoader().getResource(SERVER_SCHEMA);
        if (schemaUrl != null) {
            try {
                SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                Schema schema = schemaFactory.newSchema(schemaUrl);
                unmarshaller.setSchema(schema);
            } catch (SAXException e) {
                throw new JAXBException("cannot read the schema " + schemaUrl, e);
            }
        }
        Object result = unmarshaller.unmarshal(new StreamSource(configurationFile), ServerType.class);
        return (ServerType) ((JAXBElement<?>) result).getValue();
    }

    public JEUSServerDescriptor getServerDescriptor() {
        return serverDescriptor;
    }

    public JEUSDomainDescriptor getDomainDescriptor() {
        return domainDescriptor;
    }

    /** the configuration the server runs with; the same as {@link #getDomainDescriptor()}, as it never changes at run time */
    public JEUSDomainDescriptor getRuntimeDomainDescriptor() {
        return domainDescriptor;
    }
}
