/* Stand-in for a class of JEUS's modified Jasper (org.apache.jasper.xmlparser.TreeNode, kept from Tomcat 7 and dropped
 * by Tomcat 8.5): one element of an XML document read by ParserUtils, with its text body and its child elements (the
 * engine reads no attributes). The engine reads TLD files with it (jeus.servlet.jsp.JarScannerImpl). */
package org.apache.jasper.xmlparser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeNode {
    private final String name;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private String body;

    public TreeNode(String name, TreeNode parent) {
        this.name = name;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public void addChild(TreeNode node) {
        children.add(node);
    }

    /**
     * The first child element of the given name, or null.
     */
    public TreeNode findChild(String name) {
        Iterator<TreeNode> found = findChildren(name);
        return found.hasNext() ? found.next() : null;
    }

    /**
     * The child elements of the given name, in document order.
     */
    public Iterator<TreeNode> findChildren(String name) {
        List<TreeNode> found = new ArrayList<TreeNode>();
        for (TreeNode child : children) {
            if (name.equals(child.getName())) {
                found.add(child);
            }
        }
        return found.iterator();
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "<" + name + ">" + (body != null ? body : "") + children;
    }
}
