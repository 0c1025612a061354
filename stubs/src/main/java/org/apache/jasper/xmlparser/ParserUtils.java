/* Stand-in for a class of JEUS's modified Jasper (org.apache.jasper.xmlparser.ParserUtils, kept from Tomcat 7 and
 * dropped by Tomcat 8.5): reads an XML document (a TLD, a web.xml) into a tree of TreeNode. The document is parsed
 * namespace-aware and without validation; external DTDs are not fetched. */
package org.apache.jasper.xmlparser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.jasper.JasperException;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ParserUtils {

    /**
     * Parse the XML document read from the stream and return the tree of its root element.
     *
     * @param location where the document comes from (used in error messages)
     * @param is the document
     */
    public TreeNode parseXMLDocument(String location, InputStream is) throws JasperException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // DTDs and schemas are not needed without validation: never go to the network for them
                    return new InputSource(new StringReader(""));
                }
            });
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException e) {
                }

                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }

                @Override
                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            document = builder.parse(new InputSource(is));
        } catch (ParserConfigurationException e) {
            throw new JasperException("XML parser configuration error reading " + location, e);
        } catch (SAXException e) {
            throw new JasperException("XML parsing error reading " + location + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new JasperException("I/O error reading " + location + ": " + e.getMessage(), e);
        }
        return convert(null, document.getDocumentElement());
    }

    private TreeNode convert(TreeNode parent, Node node) {
        TreeNode treeNode = new TreeNode(node.getNodeName(), parent);
        NodeList children = node.getChildNodes();
        StringBuilder body = null;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Comment) {
                continue;
            }
            if (child instanceof Text) {
                if (body == null) {
                    body = new StringBuilder();
                }
                body.append(((Text) child).getData());
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                convert(treeNode, child);
            }
        }
        if (body != null) {
            String text = body.toString().trim();
            if (text.length() > 0) {
                treeNode.setBody(text);
            }
        }
        return treeNode;
    }
}
