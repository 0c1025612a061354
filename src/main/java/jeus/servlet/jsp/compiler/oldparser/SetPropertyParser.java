/*
 * Handles a "<jsp:setProperty>" action, in both its empty-tag form and its body form carrying
 * jsp:attribute children. accept() collects the tag's attributes, merges any jsp:attribute
 * elements into the same table and checks the names against name, property, value and param. It
 * then registers a SetPropertyGenerator. At generation time the generator first turns every
 * attribute object into a string (a literal value, or a variable that holds an evaluated
 * jsp:attribute). It then emits one runtime call that sets the bean property in one of five ways,
 * chosen from those strings.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;
import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

final class SetPropertyParser extends Parser {

    private static final String OPEN_SETPROPERTY = "<jsp:setProperty";
    private static final String OPEN_SETPROPERTY_CLOSE = ">";
    private static final String CLOSE_SETPROPERTY = "/>";
    private static final String CLOSE_SETPROPERTY2 = "</jsp:setProperty>";

    /**
     * The only attribute names accepted by checkAttributes, for plain attributes and jsp:attribute
     * elements alike.
     */
    private static final String[] validAttributes = {"name", "property", "value", "param"};

    @Override
    public boolean accept(final CodeGenerator codeGen, final JspReader reader, final JspParser parser,
                          final JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {

        boolean isJspDocument = (xmlViewer == null);
        if (reader.matches(OPEN_SETPROPERTY)) {
            parser.flushCharData();
            Mark start = reader.mark();
            reader.advance(OPEN_SETPROPERTY.length());
            // The table maps each attribute name to its parsed value object; the generator later
            // replaces these objects with strings.
            Hashtable attrs = reader.parseTagAttributes();
            reader.skipSpaces();
            // A tag ending in "/>" has no body. Any other tag must end with ">", and jsp:attribute
            // children and then the closing tag are then expected.
            if (!reader.matches(CLOSE_SETPROPERTY)) {
                if (!reader.matches(OPEN_SETPROPERTY_CLOSE)) {
                    throw new JspParseException(reader.mark(),
                            ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:setProperty>"));
                }
                reader.advance(OPEN_SETPROPERTY_CLOSE.length());
                SetPropertyJspAttributeInfo attrInfo = new SetPropertyJspAttributeInfo();
                Attribute jspAttribute = null;
                // Each jsp:attribute is stored under its name, so it replaces a plain attribute
                // with the same name. The loop ends when the parser returns null.
                while ((jspAttribute = JspattributeParser
                        .parse(xmlViewer, reader, parser, codeGen, this, attrInfo)) != null) {
                    attrs.put(jspAttribute.attributeName, jspAttribute);
                }
                Mark bodyMark = reader.mark();
                if (reader.skipUntil(CLOSE_SETPROPERTY2.toLowerCase()) == null) {
                    throw new JspParseException(bodyMark,
                            ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:setProperty>"));
                }
            } else {
                reader.advance(CLOSE_SETPROPERTY.length());
            }
            // The name check runs after the merge, so names that come from jsp:attribute are
            // validated as well.
            JspParser.checkAttributes("setProperty", attrs.keys(), validAttributes);

            Mark stop = reader.mark();
            parser.flushCharData();
            // Only JSP pages feed the XML view; a JSP document has no viewer.
            if (!isJspDocument) {
                xmlViewer.addSetProperty(reader, start, stop);
            }
            BeanCache beanInfo = codeGen.getBeanCache();
            Generator gen = new SetPropertyGenerator(attrs, beanInfo, start, stop, isJspDocument, codeGen);
            codeGen.addGenerator(gen, "ServiceMethodPhase");
            return true;
        }
        return false;
    }

    /**
     * Tells JspattributeParser that only "value" (in any letter case) may be a request-time
     * expression, that scripting is enabled for every attribute, and that no attribute is a
     * fragment.
     */
    private class SetPropertyJspAttributeInfo implements JspattributeParser.JspAttributeInfo {
        private SetPropertyJspAttributeInfo() {
        }

        @Override
        public boolean isRTExprAttribute(String attrname) {
            if (attrname.equalsIgnoreCase("value")) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isEnableScript(String attrname) {
            return true;
        }

        @Override
        public boolean isJspFragment(String attrname) {
            return false;
        }
    } //class SetPropertyJspAttributeInfo

    /**
     * Emits the setter call for one setProperty action. The attrs table is shared with the parser
     * and is modified in place by processAttribute.
     */
    class SetPropertyGenerator extends Generator {
        Hashtable attrs;
        BeanCache beanInfo;
        boolean isJspDocument;
        private String elIgnore;
        private CodeGenerator codeGen;

        public SetPropertyGenerator(Hashtable attrs, BeanCache beanInfo, Mark start, Mark stop, boolean isJspDocument, CodeGenerator codeGen) {
            this.start = start;
            this.stop = stop;
            this.attrs = attrs;
            this.beanInfo = beanInfo;
            this.isJspDocument = isJspDocument;
            this.codeGen = codeGen;
            // The EL-ignored setting is read once, when the generator is built.
            elIgnore = codeGen.isELIgnored;
        }

        @Override
        public boolean generate(ServletWriter writer, String phase) throws JspEngineException {
            // This check must run before processAttribute, which replaces a JspAttribute with its
            // variable-name string, after which the value can no longer be told apart from a
            // literal.
            Object valueAttr = getAttribute("value");
            boolean valueIsJspAttribute = (valueAttr != null && (valueAttr instanceof JspAttribute));

            processAttribute(writer);
            String name = (String) getAttribute("name");
            String property = (String) getAttribute("property");
            String param = (String) getAttribute("param");
            String value = (String) getAttribute("value");
            // The bean must already be known to the bean cache; otherwise generation fails with
            // the bean name in the message.
            if (!beanInfo.checkVariable(name)) {
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5606, name));
            }
            // Branch order is: "*" copies all matching request parameters; no value copies one
            // request parameter; a jsp:attribute value passes its variable; a scripting expression
            // is inlined; an EL value is evaluated at runtime; anything else is passed as an
            // escaped string literal.
            if (property.equals("*")) {
                writer.println("jeus.servlet.jsp.JspMethodProxy.setProperty("
                        + " pageContext.findAttribute(\"" + name + "\"), request);");
            } else {
                if (value == null) {
                    if (param == null) {
                        // When param is absent it defaults to the property name, so property="age"
                        // reads the request parameter "age".
                        param = property;
                    }
                    writer.println("jeus.servlet.jsp.JspMethodProxy.setProperty(" +
                            " pageContext.findAttribute(\"" + name + "\"), \"" + property + "\", request, \"" + param + "\");");
                } else if (valueIsJspAttribute) {
                    // rtexpr
                    writer.println("jeus.servlet.jsp.JspMethodProxy.setProperty2("
                            + " pageContext.findAttribute(\"" + name + "\"), \""
                            + property + "\", " + value + ");");
                } else if (JspUtil.isExpression(value, isJspDocument)) {
                    // expression
                    writer.println("jeus.servlet.jsp.JspMethodProxy.setProperty2("
                            + " pageContext.findAttribute(\"" + name + "\"), \""
                            + property + "\"," + JspUtil.getExpr(value, isJspDocument) + ");");
                } else {
                    // checkEL uses the setting captured at construction; EL text is escaped and
                    // handed to the runtime library together with pageContext.
                    if (ExpressionEvaluatorParser.checkEL(value, elIgnore)) {
                        //el;
                        writer.println("jeus.servlet.jsp.JspRuntimeLibrary.handleSetPropertyExpression("
                                + " pageContext.findAttribute(\"" + name + "\"), \""
                                + property + "\", \""
                                + JspUtil.escape(value) + "\", pageContext, null);");
                    } else {
                        // Plain literal text is passed as an escaped Java string, and the runtime
                        // proxy converts it.
                        writer.println("jeus.servlet.jsp.JspMethodProxy.setProperty("
                                + " pageContext.findAttribute(\"" + name + "\"), \""
                                + property + "\", \""
                                + JspUtil.escape(value) + "\");");
                    }
                }
            }
            return true;
        }

        /**
         * Process jsp attribute if the attr is jsp attribute
         */
        private void processAttribute(ServletWriter writer) throws JspEngineException {
            if (attrs == null) {
                return;
            }
            // The loop enumerates a clone, so that writing converted values back into attrs does
            // not affect the keys being enumerated.
            Hashtable attrsCopy = (Hashtable) attrs.clone();
            Enumeration keyEnum = attrsCopy.keys();
            while (keyEnum.hasMoreElements()) {
                String key = (String) keyEnum.nextElement();
                Object value = attrsCopy.get(key);
                if (value instanceof StringAttribute) {
                    value = ((StringAttribute) value).getAttributeValue();
                    attrs.put(key, value);
                } else if (value instanceof JspAttribute) {
                    JspAttribute attr = (JspAttribute) value;
                    // The attribute's evaluation code is written out first, so the variable named
                    // by variableName exists before the setter call that uses it.
                    attr.generate(writer, codeGen, CodeGenerator.getPageContextName(parent), null);
                    value = attr.variableName;
                    attrs.put(key, value);
                }
            }
        }

        /**
         * Returns null when the table is absent or the name is not present.
         */
        public Object getAttribute(String name) {
            return (attrs != null ? attrs.get(name) : null);
        }
    } //class SetPropertyGenerator
} //SetPropertyParser
