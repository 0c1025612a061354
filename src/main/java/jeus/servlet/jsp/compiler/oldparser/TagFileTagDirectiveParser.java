/*
 * Recognizes a tag file's tag directive by delegating to IncludeDirectiveParser.parseDirective
 * with its own name and list of allowed attributes, the same routine the attribute and variable
 * directive parsers use.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * TagFileTagDirectiveParser class: parses the tag directive of a tag file, &lt;%@ tag ... %&gt;.
 */
public class TagFileTagDirectiveParser extends Parser {
  private static final String DIRECTIVE = "tag";

  /**
   * Page-like settings such as language, import, pageEncoding and isELIgnored sit next to
   * descriptive ones such as display-name and the icons.
   */
  final static String[] validAttributes = {
      "display-name", "body-content", "dynamic-attributes", "small-icon", "large-icon",
      "description", "example", "language", "import", "pageEncoding", "isELIgnored"
  };

  public TagFileTagDirectiveParser() {
  }

  public TagFileTagDirectiveParser(boolean _isInvalidated) {
    super(_isInvalidated);
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    return IncludeDirectiveParser.parseDirective(DIRECTIVE, validAttributes, isInvalidated, codeGen, reader, xmlViewer) != null;
  }
}
