/*
 * Parses a <jsp:invoke> action and queues code generation for it. accept matches the opening text,
 * reads the inline attributes, and accepts either a self-closing element or a body of nested
 * jsp:attribute elements that are merged into the same table; it then requires the closing tag and
 * a tag-file source before adding an InvokeGenerator to the service-method phase. That generator
 * later writes Java code that copies NESTED and AT_BEGIN tag variables into the caller's context,
 * calls the fragment's getter, and optionally stores the captured output under var or varReader.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;

public class InvokeParser extends Parser {
  private static final String OPEN_INVOKE = "<jsp:invoke";
  private static final String CLOSE_INVOKE = "/>";
  private static final String CLOSE_INVOKE_2 = "</jsp:invoke>";
  private static final String CLOSE_INVOKE_3 = ">";
  private static final String[] validAttributes = { "fragment", "var", "varReader", "scope" };

  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer,
      Parser parentParser) throws JspEngineException {
    // A null viewer marks the source as a JSP document in XML syntax; in that case no invoke entry
    // is added to the XML view below.
    boolean isJspDocument = xmlViewer == null;

    if (reader.matches(OPEN_INVOKE)) {
      // The start mark is taken before advancing, so the recorded span covers the whole element,
      // opening text included.
      Mark start = reader.mark();
      reader.advance(OPEN_INVOKE.length());

      Hashtable attrs = reader.parseTagAttributes();
      JspParser.checkAttributes("Invoke", attrs.keys(), validAttributes);
      // Validating here makes bad inline scope values fail before the body is read; the same check
      // runs again after body attributes are merged.
      internalValidate(attrs);
      reader.skipSpaces();
      if (reader.matches(CLOSE_INVOKE)) {
        reader.advance(CLOSE_INVOKE.length());
      } else if (reader.matches(CLOSE_INVOKE_3)) {
        reader.advance(CLOSE_INVOKE_3.length());
        reader.skipSpaces();

        Hashtable jspAttributes = new Hashtable();
        Attribute jspAttribute = null;
        JspInvokeJspAttributeInfo attributeInfo = new JspInvokeJspAttributeInfo();

        // Each call parses one nested jsp:attribute and returns null when none remain; the info
        // object reports every name as non-fragment and non-runtime-expression, and the value is
        // read through a StringAttribute cast.
        while ((jspAttribute = JspattributeParser.parse(xmlViewer, reader, parser, codeGen, this, attributeInfo)) != null) {
          jspAttributes.put(jspAttribute.attributeName, ((StringAttribute) jspAttribute).getAttributeValue());
        }
        if (jspAttributes.size() > 0) {
          // putAll replaces entries with the same key, so a body attribute overrides an inline one
          // of the same name; the merged table is then checked again.
          attrs.putAll(jspAttributes);
          internalValidate(attrs);
          JspParser.checkAttributes("Invoke", attrs.keys(), validAttributes);
        }

        reader.skipSpaces();
        if (reader.matches(CLOSE_INVOKE_2)) {
          reader.advance(CLOSE_INVOKE_2.length());
        } else {
          // A body was opened with ">" but no closing </jsp:invoke> follows the nested attributes.
          throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571,
              "<jsp:invoke>"));
        }
      } else {
        // Neither "/>" nor ">" follows the inline attributes.
        throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571,
            "<jsp:invoke>"));
      }

      // This check runs only after the whole element is consumed, so the reported mark lies past
      // the element.
      if (!parser.isTagFile())
        throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5572,
            "<jsp:invoke>"));

      Mark stop = reader.mark();
      // Pending template text is flushed first so its code is generated before the invoke code,
      // keeping the output in source order.
      parser.flushCharData();
      if (!isJspDocument)
        xmlViewer.addInvoke(reader, start, stop);

      // The cast relies on the code generator being a TagFileCodeGenerator, as expected once the
      // tag-file check above has passed.
      Generator gen = new InvokeGenerator(attrs, start, stop, isJspDocument, (TagFileCodeGenerator) codeGen);
      codeGen.addGenerator(gen, "ServiceMethodPhase");
      return true;
    }
    return false;
  }

  /**
   * Attribute names are matched case-insensitively, but scope values must be exact lowercase:
   * scope="Page" is rejected. A scope with neither var nor varReader is also rejected; having both
   * var and varReader is caught in the InvokeGenerator constructor instead.
   */
  private void internalValidate(Hashtable attrs) throws JspParseException {
    boolean isScope = false, isVar = false, isVarReader = false;
    for (Enumeration attrNames = attrs.keys(); attrNames.hasMoreElements();) {
      String attrName = (String) attrNames.nextElement();
      if (attrName == null)
        continue;
      if (attrName.equalsIgnoreCase("var")) {
        isVar = true;
      } else if (attrName.equalsIgnoreCase("varReader")) {
        isVarReader = true;
      } else if (attrName.equalsIgnoreCase("scope")) {
        String value = (String) attrs.get(attrName);
        if (!"page".equals(value) && !"request".equals(value) && !"session".equals(value) && !"application".equals(value)) {
          throw new JspParseException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5_4._5722,
              new Object[] { value }));
        }

        isScope = true;
      }
    }
    if (isScope && !isVar && !isVarReader)
      throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5376));
  }

  /**
   * Attribute info given to the jsp:attribute parser: every name is treated as not a runtime
   * expression and not a fragment, with scripting enabled.
   */
  private class JspInvokeJspAttributeInfo implements JspattributeParser.JspAttributeInfo {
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

  /**
   * Holds the attribute values read from the table; the constructor rejects a missing fragment and
   * rejects var and varReader set together, so generate sees at most one of them.
   */
  class InvokeGenerator extends Generator {
    private String fragment;
    private String var;
    private String varReader;
    private String scope;
    private ArrayList tagVariables;
    private TagFileCodeGenerator codeGen;
    private Hashtable attrs;
    private boolean isJspDocument = false;

    public InvokeGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, TagFileCodeGenerator codeGen)
        throws JspEngineException {
      this.start = start;
      this.stop = stop;
      this.attrs = attrs;
      this.tagVariables = codeGen.getTagVariables();
      this.codeGen = codeGen;

      // These lookups use exact-case keys, unlike the case-insensitive name matching in
      // internalValidate.
      fragment = (String) attrs.get("fragment");
      if (fragment == null) {
        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5300));
      }

      var = (String) attrs.get("var");
      varReader = (String) attrs.get("varReader");
      scope = (String) attrs.get("scope");
      if (var != null & varReader != null) {
        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5377));
      }

      this.isJspDocument = isJspDocument;
    }

    /**
     * The phase argument is ignored and the result is always true.
     */
    public boolean generate(ServletWriter writer, String phase) {

      // copy NESTED and AT_BEGIN tag variables into the caller's context before invoking the fragment
      TagVariableInfo info;
      for (Iterator it = tagVariables.iterator(); it.hasNext();) {
        info = (TagVariableInfo) it.next();
        int scope = info.getScope();
        // name is quoted as a string literal in the emitted code, while outName is written without
        // quotes and so appears as Java expression text.
        String name = codeGen.nameInTag(info);
        String outName = TagFileCodeGenerator.nameInCaller(info);
        // AT_END variables are skipped; only NESTED and AT_BEGIN ones are synchronized before the
        // fragment runs.
        if (scope == VariableInfo.NESTED || scope == VariableInfo.AT_BEGIN) {
          // The emitted code uses jspValue and _jspParentContext, which must already be declared
          // in the generated method; a null value removes the caller's page-scope attribute
          // instead of setting it.
          writer.println("if ((jspValue = jspContext.getAttribute(\"" + name + "\")) != null) {");
          writer.pushIndent();
          writer.println("_jspParentContext.setAttribute(" + outName + ", jspValue);");
          writer.popIndent();
          writer.println("} else {");
          writer.pushIndent();
          writer.println("_jspParentContext.removeAttribute(" + outName + ", PageContext.PAGE_SCOPE);");
          writer.popIndent();
          writer.println("}");
        }
      }

      // The getter name comes from capitalizing the first character, e.g. fragment "body" gives
      // "getBody()"; an empty fragment string would fail at chars[0].
      char[] chars = fragment.toCharArray();
      chars[0] = Character.toUpperCase(chars[0]);
      String fragmentMethod = "get" + (new String(chars)) + "()";
      // With neither var nor varReader, invoke(null) writes straight to the current output;
      // otherwise the output is captured in a new StringWriter.
      if (varReader == null && var == null) {
        writer.println(fragmentMethod + ".invoke(null);");
      } else {
        writer.println("_jspSout = new java.io.StringWriter();");
        writer.println(fragmentMethod + ".invoke(_jspSout);");
      }

      if (varReader != null) {
        // Without a scope the two-argument setAttribute is emitted, which stores in page scope.
        if (this.scope == null) {
          writer.println("jspContext.setAttribute(\"" + varReader + "\", new StringReader(_jspSout.toString()));");
        } else {
          writer.println("jspContext.setAttribute(\"" + varReader + "\", new StringReader(_jspSout.toString()), "
              + getScope(this.scope) + ");");
        }
      } else if (var != null) {
        if (this.scope == null) {
          writer.println("jspContext.setAttribute(\"" + var + "\", _jspSout.toString());");
        } else {
          writer.println("jspContext.setAttribute(\"" + var + "\", _jspSout.toString(), " + getScope(this.scope) + ");");
        }
      }

      return true;
    }
  }

  /**
   * Names are matched case-insensitively, e.g. "REQUEST" gives PageContext.REQUEST_SCOPE; any
   * other name falls back to page scope.
   */
  private static String getScope(String scopeName) {
    if (scopeName.equalsIgnoreCase("page"))
      return "PageContext.PAGE_SCOPE";

    if (scopeName.equalsIgnoreCase("request"))
      return "PageContext.REQUEST_SCOPE";

    if (scopeName.equalsIgnoreCase("application"))
      return "PageContext.APPLICATION_SCOPE";

    if (scopeName.equalsIgnoreCase("session"))
      return "PageContext.SESSION_SCOPE";

    return "PageContext.PAGE_SCOPE";
  }
}
