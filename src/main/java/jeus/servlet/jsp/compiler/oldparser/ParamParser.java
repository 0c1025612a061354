/*
 * Parses a <jsp:param> action and creates a ParamGenerator that writes the parameter into the code
 * of its enclosing action. The element is accepted only under <jsp:params>, <jsp:include> or
 * <jsp:forward>. Its name and value come from attributes or, when the tag has a body, from
 * <jsp:attribute> children. At generation time the generator's parent decides the output: include
 * and forward parents get a query-string fragment appended to a string concatenation, while a
 * <jsp:params> parent gets either a printed <PARAM> tag or an attribute, depending on the phase.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.ErrorMsgManager;

final class ParamParser extends Parser {

  /* Syntax.
   * -=-=-=-
   * <jsp:param name="parameter name"
   *            value="{ parameterValue | <%= expression %> }" />
   *
   * OR, with missing attributes given as <jsp:attribute> elements in the body:
   *
   * <jsp:param name="parameter name">
   *      <jsp:attribute name="value">...</jsp:attribute>
   * </jsp:param>
   */

  final static String PARAM_START = "<jsp:param";
  private final static String PARAM_START_END = ">";
  private final static String PARAM_END = "</jsp:param>";
  private final static String PARAM_END_SELF = "/>";
  
  /**
   * A shared list holding one non-invalidated ParamParser, which JspparamsParser passes to
   * JspbodyParser as the parser for a <jsp:params> body.
   */
  public static final Vector ACCEPT_JSPPARAM;
  
  static {
  	ACCEPT_JSPPARAM = new Vector();
  	ACCEPT_JSPPARAM.add(new ParamParser());
  }
    
  public ParamParser() {
  }
  
  public ParamParser(boolean _isInvalidated) {
  	super(_isInvalidated);
  }

  public static boolean match(JspReader reader) {
  	// '<jsp:param' is a prefix of '<jsp:params>', so the second test keeps the plural element from
  	// matching here; the reader advances only on a true result.
  	if (!reader.matches(PARAM_START) || reader.matches(JspparamsParser.JSPPARAMS_START)) return false;
  	reader.advance(PARAM_START.length());
  	return true;
  }
  
  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException 
  {
  	if (!match(reader)) return false;
  	
  	// This check comes after the start tag is consumed, so the error mark lies just past
  	// '<jsp:param'.
  	if (this.isInvalidated) {
  	  throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, "<jsp:param>"));
  	}
  	
  	process(xmlViewer, reader, parser, codeGen, parentParser);
  	return true;
  }
  
  private void process(JspXmlViewer xmlViewer, JspReader reader, JspParser parser, CodeGenerator codeGen, Parser _parentParser)
    throws JspEngineException
  {
    reader.skipSpaces();             // Remove any leading white space
    Mark fallBackStart = reader.mark();
    String[] result = new String[2]; // To hold name, value pairs

    // <jsp:param> is only allowed inside <jsp:params>, <jsp:include> or <jsp:forward>.
    reader.reset(fallBackStart);
    reader.skipSpaces();
    // The parent parser is the only context check here; any other parent, including null, fails at
    // this point.
    if (!(_parentParser instanceof JspparamsParser) && !(_parentParser instanceof IncludeParser) && !(_parentParser instanceof ForwardParser)){
        throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5679));
    }

    // Find the value of the name and value attribute
    Hashtable attrs = reader.parseTagAttributes();

    // Determine end of this element: body exist or not.
    reader.skipSpaces();
    // '/>' ends an empty element and '>' opens a body; if neither follows, bodyExist stays false
    // and nothing is consumed.
    boolean bodyExist = false;
    if (reader.matches(PARAM_END_SELF)) {
      reader.advance(PARAM_END_SELF.length());
      bodyExist = false;
    }
    else if (reader.matches(PARAM_START_END)) { // PARAM_START_END ==> ">"
      reader.advance(PARAM_START_END.length());
      bodyExist = true;
    }

    String name = (String) attrs.get("name");
    String value  = (String) attrs.get("value");

    // One attribute-info object serves both body lookups below.
    JspParamJspAttributeInfo rtmap = new JspParamJspAttributeInfo();

    // A missing name is allowed only when the element has a body; the next <jsp:attribute> read
    // from the body then supplies it, and the result is cast to StringAttribute.
    if (name == null) {
      if (!bodyExist) {
       // It must be <jsp:param name="boo" value="enter the text" />
       throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5593));
      }
      reader.skipSpaces();
      Attribute attr = JspattributeParser.parse(xmlViewer, reader, parser, codeGen, this, rtmap);
      if (attr != null)
        name = ((StringAttribute) attr).getAttributeValue();
      if (name == null) {
        throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5593));
      }
    }

    // The value is read after the name, so when both are missing, the <jsp:attribute> that
    // supplies the name must come first in the body.
    if (value == null) {
      if (!bodyExist) {
       // It must be <jsp:param name="boo" value="enter the text" />
       throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5594));
      }
      reader.skipSpaces();
      Attribute attr = JspattributeParser.parse(xmlViewer, reader, parser, codeGen, this, rtmap);
      if (attr != null)
        value = ((StringAttribute) attr).getAttributeValue();
      if (value == null) {
        throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5594));
      }
    }
    // In J2EE-compatible mode the name must be static text, and an EL or <%= %> expression used as
    // the name is rejected; the value is not checked here.
    if (WebProperties.J2EE_COMPATIBLE.value.booleanValue()) {
      if (ExpressionEvaluatorParser.checkEL(name, codeGen.isELIgnored)) throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5400));
      if (JspUtil.isExpression(name, reader.isJspDocument())) throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5401));
    }
    result[0] = name;
    result[1] = value;

    reader.skipSpaces();
    parser.flushCharData();

    // With a body, only white space may sit between the last attribute element and </jsp:param>;
    // anything else is reported as an unclosed element.
    if (bodyExist) {
      if (reader.matches(PARAM_END)) {
        reader.advance(PARAM_END.length());
      }
      else {
        throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, PARAM_START));
      }
      codeGen.addGenerator(new ParamGenerator(result[0], result[1], xmlViewer==null, codeGen.isELIgnored), "ServiceMethodPhase");
    }
    else {
      codeGen.addGenerator(new ParamGenerator(result[0], result[1], xmlViewer==null, codeGen.isELIgnored), "ServiceMethodPhase");
    }
  }
  
  /**
   * Tells JspattributeParser that no param attribute takes a runtime expression or is a fragment,
   * and that scripting is enabled.
   */
  private class JspParamJspAttributeInfo implements JspattributeParser.JspAttributeInfo {
    public boolean isRTExprAttribute(String attrname) {
      return false;
    }

    public boolean isEnableScript(String attrname) {
      return true;
    }

    public boolean isJspFragment(String attrname) {
      return false;
    }

  }

  /*************************** Inner Class ******************************/
    
  class ParamGenerator extends Generator {
    private String name, value;
    boolean isJspDocument = false;
    private String elIgnore;


    ParamGenerator(String nam, String val, boolean isJspDocument, String elIgnore) {
      name = nam;
      value = val;
      this.isJspDocument = isJspDocument;
      this.elIgnore = elIgnore;
    }

    /**
     * The parent generator is known only at generation time, so the output form is chosen here;
     * any other parent type raises the same error as a misplaced element.
     */
    public boolean generate(ServletWriter out, String phase)
      throws JspEngineException
    {
      // Output depends on the enclosing action's generator

      if (parent instanceof IncludeParser.IncludeGenerator) {
        return generateInclude(out, phase);
      }
      else if (parent instanceof ForwardParser.ForwardGenerator) {
        return generateForward(out, phase);
      }
      else if (parent instanceof JspparamsParser.JspparamsGenerator) {
        return generatePlugin(out, phase);
      }
      else {
        throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5679));
      }
    }

    private boolean generateInclude(ServletWriter out, String phase)
      throws JspEngineException
    {
      return generateDispatch (out, phase);
    }

    private boolean generateForward(ServletWriter out, String phase)
      throws JspEngineException
    {
      return generateDispatch (out, phase);
    }

    /**
     * Builds key and value separately, each in one of three forms: a <%= %> expression, an EL
     * expression or literal text. With URL_ENCODE_JSP_PARAM on, literals are encoded now by
     * URLEncoder, and expressions are wrapped in a runtime URLEncoder.encode call whose "" + turns
     * any result into a String.
     */
    private boolean generateDispatch(ServletWriter out, String phase)
      throws JspEngineException 
    {
      // We will print ' + "name=" + value'

      String key = null, tmpStr = null;
      WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
      if (JspUtil.isExpression(name, isJspDocument)) {
        if (props.URL_ENCODE_JSP_PARAM.value.booleanValue())
          key = "java.net.URLEncoder.encode(\"\" + (" + JspUtil.getExpr(name, isJspDocument) + ")) + \"=\"";
        else
          key = "(" + JspUtil.getExpr(name, isJspDocument) + ") + \"=\"";
      } else if (ExpressionEvaluatorParser.checkEL(name, elIgnore)) {
        if (props.URL_ENCODE_JSP_PARAM.value.booleanValue())
          key = "java.net.URLEncoder.encode(\"\" + (" + ExpressionEvaluatorParser.generate(name, null, null) + ")) + \"=\"";
        else
          key = "(" + ExpressionEvaluatorParser.generate(name, null, null) + ") + \"=\"";
      } else {
        // For example, with name 'a b', value 'c' and encoding on, the key becomes "a+b=" and the
        // value "c".
        if (props.URL_ENCODE_JSP_PARAM.value.booleanValue())
          key = "\"" + URLEncoder.encode(name) + "=\"";
        else
          key = "\"" + name + "=\"";
      }
         
      if (JspUtil.isExpression(value, isJspDocument)) {
        if (props.URL_ENCODE_JSP_PARAM.value.booleanValue())
          tmpStr = "java.net.URLEncoder.encode(\"\" + (" + JspUtil.getExpr(value, isJspDocument) + "))";
        else
          tmpStr = "(" + JspUtil.getExpr(value, isJspDocument) + ")";
      } else if (ExpressionEvaluatorParser.checkEL(value, elIgnore)) {
        if (props.URL_ENCODE_JSP_PARAM.value.booleanValue())
          tmpStr = "java.net.URLEncoder.encode(\"\" + (" + ExpressionEvaluatorParser.generate(value, null, null) + "))";
        else
          tmpStr = "(" + ExpressionEvaluatorParser.generate(value, null, null) + ")";
      } else {
        if (props.URL_ENCODE_JSP_PARAM.value.booleanValue())
          tmpStr = "\"" + URLEncoder.encode(value) + "\"";
        else
          tmpStr = "\"" + value + "\"";
      }

      // The output is a concatenation tail, not a statement: for name 'id' and value '7' with
      // encoding off it prints + "id=" + "7", which must follow an existing string expression.
      out.print (" + " + key + " + " + tmpStr);
      return true;
	}
    
    /**
     * PluginGenPhase1 emits a Java statement that prints a <PARAM> tag, and every other phase
     * emits name=\"value\" followed by a space. In both cases a name equal to object or type, in
     * any letter case, is written as java_object or java_type.
     */
    private boolean generatePlugin(ServletWriter writer, String phase) {
      if (phase.equals("PluginGenPhase1")) {
        writer.indent();

        // Phase1: Print code that prints a <PARAM> tag out
        writer.print("out.println (\"<PARAM" + " name=\\\"");

        // The names 'object' and 'type' are written as java_object and java_type.
        if (name.equalsIgnoreCase("object"))
          writer.print("java_object");
        else if (name.equalsIgnoreCase("type"))
          writer.print("java_type");
        else
          writer.print(name);
        writer.print("\\\"");
        writer.print(" value=\\\"");
        // An expression value closes the printed string literal, adds the expression in
        // parentheses and reopens the literal; for example, an expression n yields "+(n)+" inside
        // the println text.
        if (JspUtil.isExpression(value, isJspDocument)) {
          writer.print("\"+(" + JspUtil.getExpr(value, isJspDocument) + ")+\"");
        } else if (ExpressionEvaluatorParser.checkEL(value, elIgnore)) {
          writer.print("\"+(" + ExpressionEvaluatorParser.generate(value, null, null) + ")+\"");
        } else {
          writer.print(value);
        }
        writer.print("\\\"");
        writer.print(">\");");
        writer.println();
      }
      else { // Phase2: Print the param as an attribute of the actual tag.
        if (name.equalsIgnoreCase("object"))
          writer.print("java_object");
        else if (name.equalsIgnoreCase("type"))
          writer.print("java_type");
        else
          writer.print(name);
        writer.print("=\\\"");
        if (JspUtil.isExpression(value, isJspDocument)) {
          writer.print("\"+(" + JspUtil.getExpr(value, isJspDocument) + ")+\"");
        } else if (ExpressionEvaluatorParser.checkEL(value, elIgnore)) {
          writer.print("\"+(" + ExpressionEvaluatorParser.generate(value, null, null) + ")+\"");
        } else {
          writer.print(value);
        }
        writer.print("\\\"");
        writer.print(" ");
      }
      return true;
    }
  }
}
