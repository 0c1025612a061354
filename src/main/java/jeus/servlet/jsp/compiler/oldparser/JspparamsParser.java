/*
 * Recognizes a <jsp:params> element and, when it sits inside a plugin action, turns its nested
 * <jsp:param> children into one generator for the service method. accept consumes the start tag
 * through match and rejects the element if this parser was built invalidated. process then
 * confirms that an end tag exists before it parses the body. The body is parsed against a
 * JspparamsGenerator, whose generate later passes the requested phase on to each ParamGenerator
 * child and drops character-data children, so the parameters print in whatever phase the enclosing
 * plugin code asks for.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * JspparamsParser - jsp:params element parser
 * 
 */
final class JspparamsParser extends Parser {

  /* Syntax.
   * -=-=-=-
   * <jsp:params>
   *   <jsp:param name="prop1" value="value1" />
   *   <jsp:param name="prop2" value="value<%= i %>" />
   *   <jsp:param name="prop3" value="value'+i+'" />
   * </jsp:params>
   */

  final static String JSPPARAMS_START = "<jsp:params>";
  private final static String JSPPARAMS_END = "</jsp:params>";
  private final static String OPEN_INDIVIDUAL_PARAM = "<jsp:param";
  private final static String CLOSE_INDIVIDUAL_PARAM = "/>";
  
  public JspparamsParser() {
  }
  
  public JspparamsParser(boolean _isInvalidated) {
  	super(_isInvalidated);
  }
  
  /**
   * Tests for the literal start tag and advances past it only on success, so a false result leaves
   * the reader where it was.
   */
  public static boolean match(JspReader reader) throws JspEngineException {
  	if (!reader.matches(JSPPARAMS_START)){
  		return false;
  	}
  	reader.advance(JSPPARAMS_START.length());
  	return true;
  }
  
  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException 
  {
  	if (!match(reader)) return false;
  	// The start tag is already consumed at this point, so the error mark points just after
  	// <jsp:params>.
  	if (this.isInvalidated) {
  	  throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, "<jsp:params>"));
  	}
  	
  	process(xmlViewer, reader, parser, codeGen, parentParser);
  	return true;
  }
  
  private void process(JspXmlViewer xmlViewer, JspReader reader, JspParser parser, CodeGenerator codeGen, Parser _parentParser)
    throws JspEngineException
  {
    reader.skipSpaces();

    // Look for the end. Report error if not found.
    Mark jspparamsStart = reader.mark();
    // skipUntil serves here only as a look-ahead that proves a closing tag exists; a null result
    // means the element is never closed.
    Mark jspparamsStop = reader.skipUntil(JSPPARAMS_END);
    if (jspparamsStop == null) {
      throw new JspParseException(jspparamsStart, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, JSPPARAMS_START));
    }
    // Restore the single point in reader
    reader.reset(jspparamsStart);

    // After the reset, parsing resumes at the first non-space character of the body.
    reader.skipSpaces();
    parser.flushCharData();

    // Only <jsp:param> or <jsp:body> may start the content of <jsp:params>

    if (_parentParser instanceof PluginParser) {
      // Only a plugin parent gets a generator; for any other parent nothing past the leading
      // spaces is consumed here.
      Generator gen = new JspparamsGenerator();
      // The body must open with <jsp:param> or <jsp:body>; for example, text such as
      // 'abc<jsp:param .../>' fails at this check.
      if (!reader.matches(OPEN_INDIVIDUAL_PARAM) && !reader.matches("<jsp:body>")) {
        throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5307));
      }

      // The body is parsed with gen and the shared ParamParser list, so nested <jsp:param>
      // elements are handled by ParamParser.
      JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, gen, "jsp:params",
                          ParamParser.ACCEPT_JSPPARAM, null, false);

      reader.skipSpaces();
      parser.flushCharData();
      // gen is registered only after its body has been parsed.
      codeGen.addGenerator(gen, "ServiceMethodPhase");
    }
  }
  
  /*************************** Inner Class: JspparamsGenerator ***************************/
  class JspparamsGenerator extends Generator {
    public JspparamsGenerator() {
    }

    public boolean generate(ServletWriter out, String phase)
      throws JspEngineException
    {
      if (hasChildren()) {
        Generator gen;
        Enumeration enumeration = children.elements();
        while (enumeration.hasMoreElements()) {
          gen = (Generator) enumeration.nextElement();
          // Character data between params, such as line breaks, is marked obsolete rather than
          // printed; any other child type raises an internal error.
          if (gen instanceof ParamParser.ParamGenerator)
            gen.generate(out, phase);
          else if (gen instanceof VariableCharDataGenerator)
            (gen).setObsolete();
          else if (gen instanceof CharDataGenerator)
            (gen).setObsolete();  // Ignore character data generators
          else {
            // Internal logic error
            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5573));
          }
        }
        return true;
      }
      // A false result means the element had no children and nothing was written.
      return false;
    }
  }
    
}
