package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;
import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * IncludeParser - jsp:include element parser.
 */
final class IncludeParser extends Parser {

  /* Syntax.
   * -=-=-=-
   * <jsp:include page="{ relativeURL | <%= expression %> }" flush="true | false" />
   *
   * OR
   *
   * <jsp:include page="..." flush="true | false">
   *   <jsp:param name="parameterName" value="{ parameterValue | <%= expression %> }" />
   * </jsp:include>
   */

  private static final String OPEN_INCLUDE = "<jsp:include";
  private static final String CLOSE_INCLUDE_EMPTY = "/>";
  private static final String OPEN_INCLUDE_END = ">";
  private static final String[] validAttributes = { "page", "flush" };

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    if (!reader.matches(OPEN_INCLUDE)) return false;

    boolean isJspDocument = (xmlViewer == null);
    Mark start = reader.mark();
    reader.advance(OPEN_INCLUDE.length());
    Hashtable attrs = reader.parseTagAttributes();
    reader.skipSpaces();

    Generator gen;
    if (reader.matches(CLOSE_INCLUDE_EMPTY)) {
      reader.advance(CLOSE_INCLUDE_EMPTY.length());
      JspParser.checkAttributes("include", attrs.keys(), validAttributes);
      parser.flushCharData();
      gen = new IncludeGenerator(attrs, start, reader.mark(), isJspDocument, codeGen);
    } else if (reader.matches(OPEN_INCLUDE_END)) {
      reader.advance(OPEN_INCLUDE_END.length());
      Attribute jspAttribute;
      DispatchJspAttributeInfo rtmap = new DispatchJspAttributeInfo();
      while ((jspAttribute = JspattributeParser.parse(xmlViewer, reader, parser, codeGen, this, rtmap)) != null) {
        attrs.put(jspAttribute.attributeName, jspAttribute);
      }
      JspParser.checkAttributes("include", attrs.keys(), validAttributes);
      parser.flushCharData();
      gen = new IncludeGenerator(attrs, start, null, isJspDocument, codeGen);
      JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, gen, "jsp:include",
                          ParamParser.ACCEPT_JSPPARAM, null, false);
    } else {
      throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, OPEN_INCLUDE + ">"));
    }

    gen.stop = reader.mark();
    if (xmlViewer != null) {
      xmlViewer.addInclude(reader, start, gen.stop);
    }
    codeGen.addGenerator(gen, "ServiceMethodPhase");
    return true;
  }

  /**
   * The page and flush attributes may be given by jsp:attribute; the page is a request-time attribute.
   */
  static class DispatchJspAttributeInfo implements JspattributeParser.JspAttributeInfo {
    public boolean isRTExprAttribute(String attrname) {
      return attrname.equals("page");
    }

    public boolean isEnableScript(String attrname) {
      return true;
    }

    public boolean isJspFragment(String attrname) {
      return false;
    }
  }

  /**
   * Returns the java expression of an attribute of jsp:include or jsp:forward (writing the code evaluating a
   * jsp:attribute first).
   *
   * @param type the type of the value (String or boolean)
   */
  static String generateAttributeValue(ServletWriter out, Generator gen, CodeGenerator codeGen, Object value,
                                       Class type, boolean isJspDocument, String elIgnore) throws JspEngineException {
    if (value instanceof JspAttribute) {
      JspAttribute attr = (JspAttribute) value;
      attr.generate(out, codeGen, CodeGenerator.getPageContextName(gen.parent), null);
      return (type == String.class) ? attr.variableName : "Boolean.valueOf(" + attr.variableName + ").booleanValue()";
    }

    String text = (value instanceof StringAttribute) ? ((StringAttribute) value).getAttributeValue() : (String) value;
    if (JspUtil.isExpression(text, isJspDocument)) {
      String expr = JspUtil.getExpr(text, isJspDocument);
      return (type == String.class) ? "String.valueOf(" + expr + ")" : "(" + expr + ")";
    }
    if (ExpressionEvaluatorParser.checkEL(text, elIgnore)) {
      String functionMapper = codeGen.findFunctionStaticNames(null, text, true);
      return ExpressionEvaluatorParser.generate(text, type, functionMapper);
    }
    return (type == String.class) ? ServletWriter.quoteString(text) : String.valueOf(Boolean.valueOf(text).booleanValue());
  }

  /**
   * Writes the java expression of the URL of jsp:include or jsp:forward with the jsp:param children appended.
   */
  static void generateDispatch(ServletWriter out, Generator gen, String method, String page, String flush,
                               String phase) throws JspEngineException {
    boolean hasParams = false;
    Enumeration e = gen.children.elements();
    while (e.hasMoreElements()) {
      Generator child = (Generator) e.nextElement();
      if (child instanceof ParamParser.ParamGenerator) {
        hasParams = true;
      } else if (child instanceof CharDataGenerator || child instanceof VariableCharDataGenerator) {
        child.setObsolete();  // white space between the jsp:param elements
      } else {
        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5573));
      }
    }

    String args = (flush == null) ? ")" : ", " + flush + ")";
    if (!hasParams) {
      out.println("pageContext." + method + "(" + page + args + ";");
      return;
    }

    out.println("{");
    out.pushIndent();
    out.println("String _jspx_url = " + page + ";");
    out.indent();
    out.print("pageContext." + method + "(_jspx_url + (_jspx_url.indexOf('?') >= 0 ? \"&\" : \"?\")");
    boolean first = true;
    e = gen.children.elements();
    while (e.hasMoreElements()) {
      Generator child = (Generator) e.nextElement();
      if (child instanceof ParamParser.ParamGenerator) {
        if (!first) {
          out.print(" + \"&\"");
        }
        child.generate(out, phase);
        first = false;
      }
    }
    out.printlnNoIndent(args + ";");
    out.popIndent();
    out.println("}");
  }

  /*************************** Inner Class: IncludeGenerator ***************************/
  class IncludeGenerator extends Generator {
    private final Hashtable attrs;
    private final boolean isJspDocument;
    private final CodeGenerator codeGen;
    private final String elIgnore;

    IncludeGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, CodeGenerator codeGen) {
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
        throw new JspParseException(start, "<jsp:include> has no page attribute");
      }
      String pageValue = generateAttributeValue(out, this, codeGen, page, String.class, isJspDocument, elIgnore);
      Object flush = attrs.get("flush");
      String flushValue = (flush == null) ? "false"
          : generateAttributeValue(out, this, codeGen, flush, boolean.class, isJspDocument, elIgnore);

      generateDispatch(out, this, "include", pageValue, flushValue, phase);
      return true;
    }
  }
}
