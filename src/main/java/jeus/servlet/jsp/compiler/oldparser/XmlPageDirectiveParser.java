/*
 * Parses the page directive in XML syntax through the static parseDirective, which the other XML
 * directive parsers share. It matches the opening tag, checks the name boundary, rejects a
 * directive that is not allowed here, and parses the attributes and checks their names. It then
 * accepts a self-closing or an empty element, records the directive in the XML view when one is
 * given, and passes it with its start and end marks to the code generator.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * XmlPageDirectiveParser class: parses the page directive in XML syntax, &lt;jsp:directive.page ... /&gt;.
 */
public class XmlPageDirectiveParser extends Parser {
  private static final String DIRECTIVE = "page";

  private final static String[] validAttributes = {
      "language", "extends", "implements", "import", "session", "buffer", "autoFlush", "isThreadSafe", "info",
      "errorPage", "errpage", "isErrorPage", "contentType", "pageEncoding", "isELIgnored"
  };

  public XmlPageDirectiveParser() {
  }

  /**
   * A true flag makes every matched page directive an error.
   */
  public XmlPageDirectiveParser(boolean _isInvalidated) {
    super(_isInvalidated);
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    return parseDirective(DIRECTIVE, validAttributes, isInvalidated, codeGen, reader, xmlViewer);
  }

  /**
   * Parses the directive of the given name in XML syntax at the reading position:
   * &lt;jsp:directive.name attributes /&gt; or &lt;jsp:directive.name attributes &gt;&lt;/jsp:directive.name&gt;.
   *
   * @param invalidated whether the directive is not allowed here
   * @return false if there is no such directive at the reading position
   */
  static boolean parseDirective(String directive, String[] validAttributes, boolean invalidated,
                                CodeGenerator codeGen, JspReader reader, JspXmlViewer xmlViewer)
    throws JspEngineException
  {
    String open = "<jsp:directive." + directive;
    String close = "</jsp:directive." + directive + ">";
    if (!reader.matches(open)) return false;

    Mark start = reader.mark();
    reader.advance(open.length());
    int ch = reader.peekChar();
    // For the "tag" directive, input "<jsp:directive.taglib" is followed by 'l', so it is rewound
    // and refused rather than parsed as a tag directive.
    if (ch >= 0 && !Character.isWhitespace((char) ch) && ch != '/' && ch != '>') {
      reader.reset(start);
      return false;
    }

    // Raised only after the name is confirmed, so text that merely starts alike still falls
    // through.
    if (invalidated) {
      throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, open + ">"));
    }

    Hashtable attrs = reader.parseTagAttributes2();
    // Names are checked before the closing form, so a bad attribute is reported even in a
    // malformed tag.
    JspParser.checkAttributes(open, attrs.keys(), validAttributes);

    reader.skipSpaces();
    if (reader.matches("/>")) {
      reader.advance(2);
    } else if (reader.matches(">")) {
      reader.advance(1);
      // Only white space may appear between ">" and the end tag; any content is an error.
      reader.skipSpaces();
      if (!reader.matches(close)) {
        throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, open + ">"));
      }
      reader.advance(close.length());
    } else {
      throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, open + ">"));
    }
    // Taken after the end tag, so the marked range covers the whole element.
    Mark stop = reader.mark();

    if (xmlViewer != null) {
      xmlViewer.addDirective(directive, attrs);
    }
    codeGen.handleDirective(directive, start, stop, attrs);
    return true;
  }
}
