/*
 * Handles a jsp:fallback element by copying its body verbatim into a generator that prints it as
 * literal text in the service method. The opening tag must match exactly, with no attributes or
 * spaces, and the body runs to the first closing tag; JSP syntax inside it is not parsed.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * FallbackParser - jsp:fallback element parser (only inside jsp:plugin).
 */
final class FallbackParser extends Parser {

  /* Syntax.
   * -=-=-=-
   * <jsp:fallback> text shown when the plugin cannot be started </jsp:fallback>
   */

  private static final String FALLBACK_START = "<jsp:fallback>";
  private static final String FALLBACK_END = "</jsp:fallback>";

  public FallbackParser() {
  }

  public FallbackParser(boolean _isInvalidated) {
    super(_isInvalidated);
  }

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    if (!reader.matches(FALLBACK_START)) return false;
    if (this.isInvalidated) {
      throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, FALLBACK_START));
    }

    reader.advance(FALLBACK_START.length());
    Mark start = reader.mark();
    // When no closing tag follows, the null result leads to an error pointing at the start of the
    // body.
    Mark stop = reader.skipUntil(FALLBACK_END);
    if (stop == null) {
      throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, FALLBACK_START));
    }

    // Pending template text is flushed first so it is printed before the fallback text.
    parser.flushCharData();
    codeGen.addGenerator(new FallbackGenerator(reader.getChars(start, stop), start, stop), "ServiceMethodPhase");
    return true;
  }

  /*************************** Inner Class: FallbackGenerator ***************************/
  class FallbackGenerator extends Generator {
    private final char[] chars;

    FallbackGenerator(char[] chars, Mark start, Mark stop) {
      this.chars = chars;
      this.start = start;
      this.stop = stop;
    }

    public boolean generate(ServletWriter out, String phase) {
      // The body becomes one quoted string literal, and println adds a line separator after it.
      out.println("out.println(" + ServletWriter.quoteString(new String(chars)) + ");");
      return true;
    }
  }
}
