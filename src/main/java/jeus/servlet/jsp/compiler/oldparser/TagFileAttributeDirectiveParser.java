/*
 * Recognizes a tag file's attribute directive through the shared directive routine of
 * IncludeDirectiveParser, which receives the directive name, the allowed attribute names and the
 * invalidated flag.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * TagFileAttributeDirectiveParser class: parses the attribute directive of a tag file, &lt;%@ attribute ... %&gt;.
 */
public class TagFileAttributeDirectiveParser extends Parser {
  private static final String DIRECTIVE = "attribute";

  final static String[] validAttributes = {
      "name", "required", "fragment", "rtexprvalue", "type", "description"
  };

  public TagFileAttributeDirectiveParser() {
  }

  public TagFileAttributeDirectiveParser(boolean _isInvalidated) {
    super(_isInvalidated);
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    // Accepted means the shared routine returned a non-null result; a null result becomes false.
    return IncludeDirectiveParser.parseDirective(DIRECTIVE, validAttributes, isInvalidated, codeGen, reader, xmlViewer) != null;
  }
}
