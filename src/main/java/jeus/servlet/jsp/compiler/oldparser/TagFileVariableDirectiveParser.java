/*
 * Recognizes a tag file's variable directive, passing its name, its allowed attributes and the
 * invalidated flag to the shared directive routine and turning a non-null result into true.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * TagFileVariableDirectiveParser class: parses the variable directive of a tag file, &lt;%@ variable ... %&gt;.
 */
public class TagFileVariableDirectiveParser extends Parser {
  private static final String DIRECTIVE = "variable";

  /**
   * The names cover how the variable is named (name-given, name-from-attribute, alias), its class,
   * its declaration and its scope.
   */
  final static String[] validAttributes = {
      "name-given", "name-from-attribute", "alias", "variable-class", "declare", "scope", "description"
  };

  public TagFileVariableDirectiveParser() {
  }

  public TagFileVariableDirectiveParser(boolean _isInvalidated) {
    super(_isInvalidated);
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    return IncludeDirectiveParser.parseDirective(DIRECTIVE, validAttributes, isInvalidated, codeGen, reader, xmlViewer) != null;
  }
}
