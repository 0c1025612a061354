/*
 * Recognizes <jsp:directive.attribute> by delegating to XmlPageDirectiveParser.parseDirective with
 * the attribute names of TagFileAttributeDirectiveParser, so the XML form accepts the same names
 * as that parser.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * XmlAttributeDirectiveParser class: parses the attribute directive in XML syntax, &lt;jsp:directive.attribute ... /&gt;.
 */
public class XmlAttributeDirectiveParser extends Parser {
  private static final String DIRECTIVE = "attribute";

  public XmlAttributeDirectiveParser() {
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    return XmlPageDirectiveParser.parseDirective(DIRECTIVE, TagFileAttributeDirectiveParser.validAttributes, isInvalidated, codeGen, reader, xmlViewer);
  }
}
