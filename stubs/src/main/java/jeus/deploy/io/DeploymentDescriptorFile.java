/* Stand-in for the JEUS server's deployment framework (jeus.deploy.io): a deployment descriptor file of a module,
 * read with JAXB. Descriptors of older versions are read into the current binding: their elements are taken into
 * the binding's namespace (the Java EE 7 one for standard descriptors), and DTDs are not fetched. */
package jeus.deploy.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public abstract class DeploymentDescriptorFile {
    private static final ConcurrentHashMap<String, JAXBContext> contexts = new ConcurrentHashMap<String, JAXBContext>();

    private volatile String rootNamespace;
    private volatile String rootVersion;
    private volatile String dtdPublicId;

    /**
     * The path of the descriptor inside the module ('/'-separated).
     */
    public abstract String getDeploymentDescriptorPath();

    /**
     * The package of the JAXB binding the descriptor is read with.
     */
    protected abstract String getBindingPackage();

    /**
     * The namespace of the binding; the elements of the file are read as if in it.
     */
    protected abstract String getBindingNamespace();

    public Object getDeploymentDescriptor(AbstractArchive archive) throws IOException, JAXBException {
        String path = getDeploymentDescriptorPath();
        InputStream is = archive.getEntry(path);
        if (is == null) {
            throw new FileNotFoundException(archive.getArchiveUri() + File.separator + path);
        }
        try {
            return getDeploymentDescriptor(is);
        } finally {
            is.close();
        }
    }

    public Object getDeploymentDescriptor(InputStream is) throws IOException, JAXBException {
        rootNamespace = null;
        rootVersion = null;
        dtdPublicId = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            try {
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception ignored) {
                // the entity resolver keeps DTDs from being fetched anyway
            }
            XMLReader reader = factory.newSAXParser().getXMLReader();
            NamespaceFilter filter = new NamespaceFilter(reader);
            Unmarshaller unmarshaller = getJAXBContext().createUnmarshaller();
            Object result = unmarshaller.unmarshal(new SAXSource(filter, new InputSource(is)));
            return JAXBIntrospector.getValue(result);
        } catch (ParserConfigurationException e) {
            throw new JAXBException(e);
        } catch (SAXException e) {
            throw new JAXBException(e);
        }
    }

    private JAXBContext getJAXBContext() throws JAXBException {
        String pkg = getBindingPackage();
        JAXBContext context = contexts.get(pkg);
        if (context == null) {
            context = JAXBContext.newInstance(pkg, DeploymentDescriptorFile.class.getClassLoader());
            contexts.putIfAbsent(pkg, context);
        }
        return context;
    }

    /**
     * The namespace the root element of the last file read was in ("" if none).
     */
    protected String getRootNamespace() {
        return rootNamespace;
    }

    /**
     * The version attribute of the root element of the last file read, null if it has none.
     */
    protected String getRootVersion() {
        return rootVersion;
    }

    /**
     * The public id of the DTD the last file read declared, null if none.
     */
    protected String getDtdPublicId() {
        return dtdPublicId;
    }

    /**
     * The text of the module's descriptor: the module is an exploded directory or an archive file. Null if the
     * module has no such descriptor.
     */
    public String getDescriptorString(String modulePath) throws IOException {
        File module = new File(modulePath);
        AbstractArchive archive = module.isDirectory() ? FileArchiveFactory.openArchiveStatic(module)
                : JarArchiveFactory.openArchiveStatic(module);
        try {
            byte[] bytes = archive.getEntryBytes(getDeploymentDescriptorPath());
            return bytes == null ? null : new String(bytes, "UTF-8");
        } finally {
            archive.close();
        }
    }

    /**
     * Reads a descriptor given as text (see {@link #getDescriptorString(String)}).
     */
    public Object getDeploymentDescriptorFromString(String descriptor) throws IOException, JAXBException {
        return getDeploymentDescriptor(new ByteArrayInputStream(descriptor.getBytes("UTF-8")));
    }

    private class NamespaceFilter extends XMLFilterImpl {
        private boolean root = true;

        NamespaceFilter(XMLReader parent) {
            super(parent);
            setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    if (dtdPublicId == null) {
                        dtdPublicId = publicId;
                    }
                    return new InputSource(new ByteArrayInputStream(new byte[0]));
                }
            });
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (root) {
                root = false;
                rootNamespace = uri;
                rootVersion = atts.getValue("version");
            }
            super.startElement(getBindingNamespace(), localName, qName, atts);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(getBindingNamespace(), localName, qName);
        }
    }
}
