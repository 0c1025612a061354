/*
 * Holds one tag attribute given as text and turns it into a Java source expression for generated
 * code. generate() calls parseRuntime() to pick the form: a scripting expression is inlined, EL is
 * turned into evaluation code, and plain text is converted into a literal of the target type by
 * convertString(). When the attribute is a fragment, the expression is wrapped in a new fragment
 * class that is registered with the code generator, and a constructor call for that class is
 * returned instead.
 */
package jeus.servlet.jsp.compiler.oldparser;

import javax.servlet.jsp.tagext.JspFragment;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.property.WebProperties;
import jeus.util.ErrorMsgManager;

public class StringAttribute extends Attribute {
    private String attributeValue;
    /**
     * When false, the value is always treated as static text and is never inlined as an expression
     * or EL.
     */
    private boolean canBeRequestTime;

    /**
     * Constructor
     */
    public StringAttribute(String attr, String value, String varname,
                           boolean trim, boolean jspFragment,
                           boolean canBeRequestTime) {
        super(attr, varname, trim, jspFragment);
        // Trimming happens once, here, so all later parsing and conversion sees the trimmed text.
        if (trim && value != null) {
            value = value.trim();
        }
        this.attributeValue = value;
        this.canBeRequestTime = canBeRequestTime;
    }

    /**
     * Gets the attribute value (before run-time cohersion)
     *
     * @return The attribute value
     */
    public String getAttributeValue() {
        return attributeValue;
    }

    /**
     * Generates run-time code for evaluating the value of this attribute.
     */
    @Override
    public String generate(ServletWriter out, CodeGenerator codeGen, boolean isJspDocument, String defaultNamespace, Class returnType, Class propEditor, String pageContextName, String parentTagName) throws JspEngineException {
        String parsedString = parseRuntime(attributeValue, codeGen, isJspDocument, defaultNamespace, returnType, propEditor);
        if (jspFragment) {
            // A fresh fragment class name is taken from the code generator. The class body is
            // registered for the "SplittedServiceMethodPhase" phase, and the returned text
            // constructs that class from the page context and parent tag names.
            final String className = codeGen.getJspFragmentClassName();
            Generator gen = new FragmentClassGenerator(className, parsedString);
            codeGen.addGenerator(gen, "SplittedServiceMethodPhase");
            return "new " + className + "(" + pageContextName + ", " + parentTagName + ")";
        } else {
            return parsedString;
        }
    }

    private String parseRuntime(String attrValueString, CodeGenerator codeGen, boolean isJspDocument, String defaultNamespace, Class returnType, Class propEditor) throws JspEngineException {
        // For request-time attributes, a scripting expression takes priority over EL, and only
        // plain text falls through to type conversion.
        if (canBeRequestTime) {
            if (JspUtil.isExpression(attrValueString, isJspDocument)) {
                // This method resolves variable conversion
                attrValueString = JspUtil.getExpr(attrValueString, isJspDocument);
            } else if (ExpressionEvaluatorParser.checkEL(attrValueString, codeGen.isELIgnored)) {
                String functionVarName = "null";
                String exp = new String(attrValueString);
                functionVarName = codeGen.findFunctionStaticNames(defaultNamespace, exp, true);
                // EL bound for a JspFragment attribute is evaluated as a String.
                if (returnType == JspFragment.class) {
                    returnType = String.class;
                }
                attrValueString = ExpressionEvaluatorParser.generate(attrValueString, returnType, functionVarName);
            } else {
                attrValueString = convertString(returnType, attrValueString, attributeName, propEditor);
            }
        } else {
            // Static attributes containing EL fail only when J2EE_COMPATIBLE is set; otherwise the
            // text goes through literal conversion.
            if (WebProperties.J2EE_COMPATIBLE.value && ExpressionEvaluatorParser.checkEL(attrValueString, codeGen.isELIgnored)) {
                throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5369));
            }
            attrValueString = convertString(returnType, attrValueString, attributeName, propEditor);
        }
        return attrValueString;
    }

    /**
     * Convert string attribute to  other type
     */
    public String convertString(Class type, String text, String attrName, Class propertyEditorClass) {
        // With a property editor, conversion is deferred to runtime; the text is passed as a
        // quoted string together with the target type and the editor class.
        if (propertyEditorClass != null) {
            return "(" + type.getName() + ")jeus.servlet.jsp.JspMethodProxy.getValueWithPropertyEditor(" + type.getName() + ".class, " + "\"" + attrName + "\", " + ServletWriter.quoteString(text) + ", " + propertyEditorClass.getName() + ".class)";
        } else {
            if (type == String.class)
                return ServletWriter.quoteString(text);
            // Boolean.valueOf yields "true" only for "true" in any case, so "yes" becomes false.
            // Numeric branches below parse at translation time and throw NumberFormatException on
            // bad text such as "12a".
            if (type == boolean.class)
                return Boolean.valueOf(text).toString();
            if (type == Boolean.class)
                return "new Boolean(" + Boolean.valueOf(text).toString() + ")";
            if (type == byte.class)
                return "((byte)" + Byte.valueOf(text).toString() + ")";
            if (type == Byte.class)
                return "new Byte((byte)" + Byte.valueOf(text).toString() + ")";
            // Only the first character is used, emitted as its code: "abc" gives "((char) 97)".
            // Empty text throws.
            if (type == char.class)
                if (text.length() > 0) {
                    char ch = text.charAt(0);
                    return "((char) " + (int) ch + ")";
                } else
                    throw new NumberFormatException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5370));
            if (type == Character.class)
                if (text.length() > 0) {
                    char ch = text.charAt(0);
                    return "new Character((char) " + (int) ch + ")";
                } else
                    throw new NumberFormatException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5370));
            // The text is re-printed in Java's own form, so "1" becomes "1.0".
            if (type == double.class)
                return Double.valueOf(text).toString();
            if (type == Double.class)
                return "new Double(" + Double.valueOf(text).toString() + ")";
            // Floats get an "f" suffix and longs an "l" suffix, so "5" becomes "5.0f" for float
            // and "5l" for long.
            if (type == float.class)
                return Float.valueOf(text).toString() + "f";
            if (type == Float.class)
                return "new Float(" + Float.valueOf(text).toString() + "f)";
            if (type == int.class)
                return Integer.valueOf(text).toString();
            if (type == Integer.class)
                return "new Integer(" + Integer.valueOf(text).toString() + ")";
            if (type == short.class)
                return "((short)" + Short.valueOf(text).toString() + ")";
            if (type == Short.class)
                return "new Short((short)" + Short.valueOf(text).toString() + ")";
            if (type == long.class)
                return Long.valueOf(text).toString() + "l";
            if (type == Long.class)
                return "new Long(" + Long.valueOf(text).toString() + "l)";
            if (type == Object.class)
                return ServletWriter.quoteString(text);
            // Any other type is converted at runtime through the property editor manager, and the
            // result is cast to the target type.
            return "(" + type.getName() + ")jeus.servlet.jsp.JspMethodProxy.getValueWithPropertyEditorManager(" + type.getName() + ".class, " + "\"" + attrName + "\", " + ServletWriter.quoteString(text) + ")";
        }
    }
}
