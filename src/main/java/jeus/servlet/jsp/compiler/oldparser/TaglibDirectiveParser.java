package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;
import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;

/**
 * TaglibDirectiveParser class: parses &lt;%@ taglib uri="tagLibraryURI" prefix="tagPrefix" %&gt; and
 * &lt;%@ taglib tagdir="/WEB-INF/tags/..." prefix="tagPrefix" %&gt;.
 */
public class TaglibDirectiveParser extends Parser {
  private static final String DIRECTIVE = "taglib";

  private final static String[] validAttributes = { "uri", "prefix", "tagdir" };

  public TaglibDirectiveParser() {
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    Hashtable attrs = IncludeDirectiveParser.parseDirective(DIRECTIVE, validAttributes, isInvalidated, codeGen, reader, xmlViewer);
    // Null when there is no taglib directive at the reading position.
    if (attrs == null) return false;

    // the tag library validates the page at its end
    Vector prefixes = (Vector) attrs.get("prefix");
    // Attribute values come as Vectors, and only the first prefix value is used; nothing is added
    // without an XML view.
    if (xmlViewer != null && prefixes != null) {
      xmlViewer.addTagLibraryInfo(codeGen.getTagLibraryInfo((String) prefixes.elementAt(0)));
    }
    return true;
  }
}
