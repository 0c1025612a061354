/*
 * Recognizes <jsp:directive.variable> by delegating to XmlPageDirectiveParser.parseDirective with
 * TagFileVariableDirectiveParser's attribute names as the allowed set.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * XmlVariableDirectiveParser class: parses the variable directive in XML syntax, &lt;jsp:directive.variable ... /&gt;.
 */
public class XmlVariableDirectiveParser extends Parser {
  private static final String DIRECTIVE = "variable";

  public XmlVariableDirectiveParser() {
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    return XmlPageDirectiveParser.parseDirective(DIRECTIVE, TagFileVariableDirectiveParser.validAttributes, isInvalidated, codeGen, reader, xmlViewer);
  }
}
