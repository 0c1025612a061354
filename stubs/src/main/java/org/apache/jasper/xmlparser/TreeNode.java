/* Stand-in for a class of JEUS's modified Jasper (org.apache.jasper.xmlparser.TreeNode, kept from Tomcat 7 and dropped
 * by Tomcat 8.5): one element of an XML document read by ParserUtils, with its attributes, its text body and its child
 * elements. The engine reads TLD files with it (jeus.servlet.jsp.JarScannerImpl). */
package org.apache.jasper.xmlparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeNode {
    private final String name;
    private final TreeNode parent;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private String body;

    public TreeNode(String name) {
        this(name, null);
    }

    public TreeNode(String name, TreeNode parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addChild(TreeNode node) {
        children.add(node);
    }

    public String findAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The first child element of the given name, or null.
     */
    public TreeNode findChild(String name) {
        for (TreeNode child : children) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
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

    public Iterator<TreeNode> findChildren() {
        return Collections.unmodifiableList(children).iterator();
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

    public TreeNode getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return "<" + name + ">" + (body != null ? body : "") + children;
    }
}
