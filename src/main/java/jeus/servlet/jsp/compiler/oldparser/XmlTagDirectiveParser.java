/*
 * Recognizes <jsp:directive.tag> through XmlPageDirectiveParser.parseDirective with
 * TagFileTagDirectiveParser's attribute names. The constructor flag is handed to Parser and
 * reaches parseDirective, where a true value turns every match into an error.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * XmlTagDirectiveParser class: parses the tag directive in XML syntax, &lt;jsp:directive.tag ... /&gt;.
 */
public class XmlTagDirectiveParser extends Parser {
  private static final String DIRECTIVE = "tag";

  public XmlTagDirectiveParser() {
  }

  public XmlTagDirectiveParser(boolean _isInvalidated) {
    super(_isInvalidated);
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    return XmlPageDirectiveParser.parseDirective(DIRECTIVE, TagFileTagDirectiveParser.validAttributes, isInvalidated, codeGen, reader, xmlViewer);
  }
}
