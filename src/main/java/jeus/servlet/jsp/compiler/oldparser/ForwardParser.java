package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * ForwardParser - jsp:forward element parser.
 */
final class ForwardParser extends Parser {

  /* Syntax.
   * -=-=-=-
   * <jsp:forward page="{ relativeURL | <%= expression %> }" />
   *
   * OR
   *
   * <jsp:forward page="...">
   *   <jsp:param name="parameterName" value="{ parameterValue | <%= expression %> }" />
   * </jsp:forward>
   */

  private static final String OPEN_FORWARD = "<jsp:forward";
  private static final String CLOSE_FORWARD_EMPTY = "/>";
  private static final String OPEN_FORWARD_END = ">";
  private static final String[] validAttributes = { "page" };

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    if (!reader.matches(OPEN_FORWARD)) return false;

    boolean isJspDocument = (xmlViewer == null);
    Mark start = reader.mark();
    reader.advance(OPEN_FORWARD.length());
    Hashtable attrs = reader.parseTagAttributes();
    reader.skipSpaces();

    Generator gen;
    if (reader.matches(CLOSE_FORWARD_EMPTY)) {
      reader.advance(CLOSE_FORWARD_EMPTY.length());
      JspParser.checkAttributes("forward", attrs.keys(), validAttributes);
      parser.flushCharData();
      gen = new ForwardGenerator(attrs, start, reader.mark(), isJspDocument, codeGen);
    } else if (reader.matches(OPEN_FORWARD_END)) {
      reader.advance(OPEN_FORWARD_END.length());
      Attribute jspAttribute;
      IncludeParser.DispatchJspAttributeInfo rtmap = new IncludeParser.DispatchJspAttributeInfo();
      while ((jspAttribute = JspattributeParser.parse(xmlViewer, reader, parser, codeGen, this, rtmap)) != null) {
        attrs.put(jspAttribute.attributeName, jspAttribute);
      }
      JspParser.checkAttributes("forward", attrs.keys(), validAttributes);
      parser.flushCharData();
      gen = new ForwardGenerator(attrs, start, null, isJspDocument, codeGen);
      JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, gen, "jsp:forward",
                          ParamParser.ACCEPT_JSPPARAM, null, false);
    } else {
      throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, OPEN_FORWARD + ">"));
    }

    gen.stop = reader.mark();
    if (xmlViewer != null) {
      xmlViewer.addForward(reader, start, gen.stop);
    }
    codeGen.addGenerator(gen, "ServiceMethodPhase");
    return true;
  }

  /*************************** Inner Class: ForwardGenerator ***************************/
  class ForwardGenerator extends Generator {
    private final Hashtable attrs;
    private final boolean isJspDocument;
    private final CodeGenerator codeGen;
    private final String elIgnore;

    ForwardGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, CodeGenerator codeGen) {
      this.attrs = attrs;
      this.start = start;
      this.stop = stop;
      this.isJspDocument = isJspDocument;
      this.codeGen = codeGen;
      this.elIgnore = codeGen.isELIgnored;
    }

    public boolean generate(ServletWriter out, String phase) throws JspEngineException {
      Object page = attrs.get("page");
      if (page == null) {
        throw new JspParseException(start, "<jsp:forward> has no page attribute");
      }

      // the rest of the page is not evaluated: SkipPageException ends the page (or the tag file)
      out.println("if (true) {");
      out.pushIndent();
      String pageValue = IncludeParser.generateAttributeValue(out, this, codeGen, page, String.class, isJspDocument, elIgnore);
      IncludeParser.generateDispatch(out, this, "forward", pageValue, null, phase);
      out.println("throw new javax.servlet.jsp.SkipPageException();");
      out.popIndent();
      out.println("}");
      return true;
    }
  }
}
