/*
 * Recognizes <jsp:directive.include> through XmlPageDirectiveParser.parseDirective, using
 * IncludeDirectiveParser's list of allowed attribute names, so both syntaxes validate against one
 * list.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * XmlIncludeDirectiveParser class: parses the include directive in XML syntax, &lt;jsp:directive.include ... /&gt;.
 */
public class XmlIncludeDirectiveParser extends Parser {
  private static final String DIRECTIVE = "include";

  public XmlIncludeDirectiveParser() {
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    return XmlPageDirectiveParser.parseDirective(DIRECTIVE, IncludeDirectiveParser.validAttributes, isInvalidated, codeGen, reader, xmlViewer);
  }
}
