package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * IncludeDirectiveParser class: parses &lt;%@ include file="relativeURL" %&gt;, whose file is then read in place
 * of the directive.
 */
public class IncludeDirectiveParser extends Parser {
  private static final String OPEN_DIRECTIVE  = "<%@";
  private static final String CLOSE_DIRECTIVE = "%>";
  private static final String DIRECTIVE = "include";

  final static String[] validAttributes = { "file" };

  public IncludeDirectiveParser() {
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    // Accepted whenever parseDirective finds an include directive here; the directive itself is
    // handled through codeGen.handleDirective.
    return parseDirective(DIRECTIVE, validAttributes, isInvalidated, codeGen, reader, xmlViewer) != null;
  }

  /**
   * Parses the directive of the given name at the reading position: &lt;%@ name attributes %&gt;.
   *
   * @param invalidated whether the directive is not allowed here
   * @return the attributes (a Vector of values by name), null if there is no such directive at the reading position
   */
  static Hashtable parseDirective(String directive, String[] validAttributes, boolean invalidated,
                                  CodeGenerator codeGen, JspReader reader, JspXmlViewer xmlViewer)
    throws JspEngineException
  {
    if (!reader.matches(OPEN_DIRECTIVE)) return null;
    Mark start = reader.mark();
    reader.advance(OPEN_DIRECTIVE.length());
    reader.skipSpaces();
    // Goes back to the start so that "<%@" is left for the parsers of the other directives.
    if (!reader.matches(directive)) {
      reader.reset(start);
      return null;
    }
    reader.advance(directive.length());
    int ch = reader.peekChar();
    // For example, with the directive "tag" and the text "<%@ taglib", the next character is 'l',
    // so this parser declines. '%' lets "<%@include%>" through. At the end of the file (-1)
    // parsing goes on, and the missing "%>" is reported below.
    if (ch >= 0 && !Character.isWhitespace((char) ch) && ch != '%') {
      // another directive whose name starts with this one (tag and taglib)
      reader.reset(start);
      return null;
    }

    // This is checked only once the name has matched, so a directive that is not allowed here is
    // an error rather than being left to another parser.
    if (invalidated) {
      throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, directive + " directive"));
    }

    // Every value of a repeated attribute is kept in a Vector, for example each import of a page
    // directive.
    Hashtable attrs = reader.parseTagAttributes2();
    JspParser.checkAttributes(directive + " directive", attrs.keys(), validAttributes);

    reader.skipSpaces();
    if (!reader.matches(CLOSE_DIRECTIVE)) {
      throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5570));
    }
    reader.advance(CLOSE_DIRECTIVE.length());
    Mark stop = reader.mark();

    // The XML view records the directive before the code generator handles it.
    if (xmlViewer != null) {
      xmlViewer.addDirective(directive, attrs);
    }
    codeGen.handleDirective(directive, start, stop, attrs);
    return attrs;
  }
}
