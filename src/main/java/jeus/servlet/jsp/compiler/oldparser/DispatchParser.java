package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;
import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * The parsing shared by jsp:include ({@link IncludeParser}) and jsp:forward ({@link ForwardParser}).
 *
 * <p>Syntax:</p>
 * <pre>
 * &lt;jsp:action page="{ relativeURL | &lt;%= expression %&gt; }" ... /&gt;
 *
 * OR
 *
 * &lt;jsp:action page="..." ...&gt;
 *   &lt;jsp:param name="parameterName" value="{ parameterValue | &lt;%= expression %&gt; }" /&gt;
 * &lt;/jsp:action&gt;
 * </pre>
 * <p>The attributes may also be given by jsp:attribute elements at the start of the body.</p>
 */
abstract class DispatchParser extends Parser {
  private static final String CLOSE_EMPTY = "/>";
  private static final String OPEN_END = ">";

  private final String action;
  private final String open;
  private final String[] validAttributes;

  /**
   * @param action the name of the action (include or forward)
   * @param validAttributes the attributes of the action
   */
  DispatchParser(String action, String[] validAttributes) {
    this.action = action;
    this.open = "<jsp:" + action;
    this.validAttributes = validAttributes;
  }

  /**
   * Returns the generator of the element.
   */
  abstract Generator createGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, CodeGenerator codeGen);

  /**
   * Adds the element to the XML view of the page.
   */
  abstract void addToXmlView(JspXmlViewer xmlViewer, JspReader reader, Mark start, Mark stop);

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException
  {
    if (!reader.matches(open)) return false;

    // Without an XML viewer the page is a JSP document (XML syntax), and that changes how
    // attribute expressions are recognised.
    boolean isJspDocument = (xmlViewer == null);
    Mark start = reader.mark();
    reader.advance(open.length());
    // The generator keeps this table, and the body form adds jsp:attribute values to it.
    Hashtable attrs = reader.parseTagAttributes();
    reader.skipSpaces();

    Generator gen;
    // Empty element: there is no body, so the stop mark is known at once.
    if (reader.matches(CLOSE_EMPTY)) {
      reader.advance(CLOSE_EMPTY.length());
      JspParser.checkAttributes(action, attrs.keys(), validAttributes);
      // Pending template text must be flushed before this generator is added, so that it is
      // written first.
      parser.flushCharData();
      gen = createGenerator(attrs, start, reader.mark(), isJspDocument, codeGen);
    } else if (reader.matches(OPEN_END)) {
      reader.advance(OPEN_END.length());
      Attribute jspAttribute;
      DispatchJspAttributeInfo rtmap = new DispatchJspAttributeInfo();
      // A jsp:attribute replaces a tag attribute of the same name. It is collected before the
      // attributes are checked, so its name is validated too.
      while ((jspAttribute = JspattributeParser.parse(xmlViewer, reader, parser, codeGen, this, rtmap)) != null) {
        attrs.put(jspAttribute.attributeName, jspAttribute);
      }
      JspParser.checkAttributes(action, attrs.keys(), validAttributes);
      parser.flushCharData();
      // The stop mark stays null until the body has been parsed.
      gen = createGenerator(attrs, start, null, isJspDocument, codeGen);
      // Inside the body, only jsp:param is accepted besides template text.
      JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, gen, "jsp:" + action,
                          ParamParser.ACCEPT_JSPPARAM, null, false);
    } else {
      // Anything other than "/>" or ">" after the attributes means the start tag is not closed.
      throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, open + ">"));
    }

    // Set here for both forms; in the body form this is the first point where the end is known.
    gen.stop = reader.mark();
    if (xmlViewer != null) {
      addToXmlView(xmlViewer, reader, start, gen.stop);
    }
    codeGen.addGenerator(gen, "ServiceMethodPhase");
    return true;
  }

  /**
   * The page and flush attributes may be given by jsp:attribute; the page is a request-time attribute.
   */
  private static class DispatchJspAttributeInfo implements JspattributeParser.JspAttributeInfo {
    /**
     * Only page may be a request-time expression; flush is not.
     */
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
   * Base of the generators of jsp:include and jsp:forward: the attributes of the element, and the code dispatching
   * the request.
   */
  abstract static class DispatchGenerator extends Generator {
    final Hashtable attrs;
    private final boolean isJspDocument;
    private final CodeGenerator codeGen;
    private final String elIgnore;

    DispatchGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, CodeGenerator codeGen) {
      this.attrs = attrs;
      this.start = start;
      this.stop = stop;
      this.isJspDocument = isJspDocument;
      this.codeGen = codeGen;
      // The EL-ignored setting is read now, when the element is parsed, not when code is
      // generated.
      this.elIgnore = codeGen.isELIgnored;
    }

    /**
     * Returns the java expression of an attribute of the element (writing the code evaluating a jsp:attribute
     * first).
     *
     * @param type the type of the value (String or boolean)
     */
    String generateAttributeValue(ServletWriter out, Object value, Class type) throws JspEngineException {
      // A jsp:attribute is evaluated into a String variable by code written here, so this must run
      // before the returned expression is used.
      if (value instanceof JspAttribute) {
        JspAttribute attr = (JspAttribute) value;
        attr.generate(out, codeGen, CodeGenerator.getPageContextName(parent), null);
        // The variable holds text, so a boolean is parsed from it.
        return (type == String.class) ? attr.variableName : "Boolean.valueOf(" + attr.variableName + ").booleanValue()";
      }

      String text = (value instanceof StringAttribute) ? ((StringAttribute) value).getAttributeValue() : (String) value;
      // A scriptlet expression (<%= %>, or %= % in a document) is checked before EL, so a value
      // that is one is never treated as EL.
      if (JspUtil.isExpression(text, isJspDocument)) {
        String expr = JspUtil.getExpr(text, isJspDocument);
        return (type == String.class) ? "String.valueOf(" + expr + ")" : "(" + expr + ")";
      }
      if (ExpressionEvaluatorParser.checkEL(text, elIgnore)) {
        String functionMapper = codeGen.findFunctionStaticNames(null, text, true);
        return ExpressionEvaluatorParser.generate(text, type, functionMapper);
      }
      // A literal boolean is fixed now: only "true", ignoring case, gives true; anything else,
      // including null, gives false.
      return (type == String.class) ? ServletWriter.quoteString(text) : String.valueOf(Boolean.valueOf(text).booleanValue());
    }

    /**
     * Writes the call of the page context method (include or forward) with the URL of the page, the jsp:param
     * children appended to it.
     *
     * @param flush the java expression of the flush argument, null if the method has none
     */
    void generateDispatch(ServletWriter out, String method, String page, String flush, String phase)
      throws JspEngineException
    {
      // First pass: check the body. Only jsp:param and white space may appear in it.
      boolean hasParams = false;
      Enumeration e = children.elements();
      while (e.hasMoreElements()) {
        Generator child = (Generator) e.nextElement();
        if (child instanceof ParamParser.ParamGenerator) {
          hasParams = true;
        } else if (child instanceof CharDataGenerator || child instanceof VariableCharDataGenerator) {
          // Marked obsolete so the text is not written into the dispatch code.
          child.setObsolete();  // white space between the jsp:param elements
        } else {
          throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5573));
        }
      }

      // The flush argument is optional, so the closing parenthesis comes with it or alone.
      String args = (flush == null) ? ")" : ", " + flush + ")";
      // With no parameters the page expression is passed directly.
      if (!hasParams) {
        out.println("pageContext." + method + "(" + page + args + ";");
        return;
      }

      // The braces limit the scope of _jspx_url, so two dispatches in the same method do not
      // declare it twice.
      out.println("{");
      out.pushIndent();
      out.println("String _jspx_url = " + page + ";");
      out.indent();
      // '&' is used if the URL already has a query string, otherwise '?'. For example "a.jsp?x=1"
      // with params p and q becomes "a.jsp?x=1&" + p + "&" + q.
      out.print("pageContext." + method + "(_jspx_url + (_jspx_url.indexOf('?') >= 0 ? \"&\" : \"?\")");
      boolean first = true;
      e = children.elements();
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
      // This finishes the line begun by indent() and print(), so no indent is added.
      out.printlnNoIndent(args + ";");
      out.popIndent();
      out.println("}");
    }
  }
}
