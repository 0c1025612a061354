/*
 * Parses <jsp:element>, whose required name attribute gives the tag to emit. It collects any
 * <jsp:attribute> children as the element's attributes, lets JspbodyParser attach body generators,
 * and registers an ElementGenerator in the "ServiceMethodPhase". When it runs, that generator
 * writes Java statements that print, through out.print, the opening tag, each attribute, the
 * children's output and the closing tag. Pending character data is flushed before the element and
 * again once it is complete.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;
import java.util.Hashtable;

import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

final class ElementParser extends Parser {
	private static final String OPEN_ELEMENT = "<jsp:element";
	private static final String END_OPEN_ELEMENT = ">";
	private static final String CLOSE_ELEMENT = "</jsp:element>";

	private static final String[] validAttributes = { "name", "xmlns:jsp" };

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
	boolean isJspDocument = (xmlViewer == null);

	String elementName = null;

	// Starts empty and receives only the <jsp:attribute> children. The name and xmlns:jsp
	// attributes of the start tag are never copied in, so a self-closing element prints no
	// attributes.
	Hashtable elementAttributes = new Hashtable();

	String elementBody = null;
	if ( !reader.matches(OPEN_ELEMENT) ) { return false; }
	parser.flushCharData();

	Mark start = reader.mark();
	reader.advance(OPEN_ELEMENT.length());

	Hashtable attrs = reader.parseTagAttributes();
	reader.skipSpaces();
	boolean isSelfClosing = false;
	if (reader.matches("/>")) {
		reader.advance(2);
		isSelfClosing = true;
	}

	JspParser.checkAttributes("element", attrs.keys(), validAttributes);

	elementName = (String)attrs.get("name");
	if (elementName == null) {
		throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5373));
	}

	if (!isSelfClosing) {
		if (!reader.matches(END_OPEN_ELEMENT)) {
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:element>"));
		}

		reader.advance(END_OPEN_ELEMENT.length());
		reader.skipSpaces();

		// Parse the <jsp:attribute> children of <jsp:element>
		Hashtable jspAttributes = new Hashtable();
		Attribute jspAttribute = null;
		JspattributeParser.JspAttributeInfo rtmap = new JspElementJspAttributeInfo();
		// Children are read until parse returns null; a repeated attribute name replaces the
		// earlier entry.
		while ((jspAttribute = JspattributeParser.parse(xmlViewer, reader, parser, codeGen, this, rtmap)) != null) {
			jspAttributes.put(jspAttribute.attributeName, jspAttribute);
		}

		// add the jsp attributes to the element attributes
		elementAttributes.putAll(jspAttributes);
		// The stop mark is not known until the body has been parsed, so the generator starts with
		// null and gets the reader position afterwards.
		Generator gen = new ElementGenerator(elementName, elementAttributes, start, null, isJspDocument, codeGen);
		JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, gen, "jsp:element", null, null, (jspAttributes.size() > 0));
		codeGen.addGenerator(gen, "ServiceMethodPhase");

		gen.stop = reader.mark();
		if (!isJspDocument) {
			xmlViewer.addElement(reader, start, gen.stop);
		}
		parser.flushCharData();
	} else {
		Mark stop = reader.mark();
		if (!isJspDocument) { xmlViewer.addElement(reader, start, stop); }

		parser.flushCharData();
		Generator gen = new ElementGenerator(elementName, elementAttributes, start, stop, isJspDocument, codeGen);
		codeGen.addGenerator(gen, "ServiceMethodPhase");
	}
	return true;
}

/**
 * Treats every <jsp:attribute> of an element the same way: no request-time expression, scripting
 * allowed, and never a fragment.
 */
private class JspElementJspAttributeInfo implements JspattributeParser.JspAttributeInfo {
	@Override
	public boolean isRTExprAttribute(String attrname) { return false; }

	@Override
	public boolean isEnableScript(String attrname) { return true; }

	@Override
	public boolean isJspFragment(String attrname) { return false; }
}

class ElementGenerator extends Generator {
	private String name;
	private Hashtable attributes;
	private String ieClassId;
	boolean isJspDocument;
	private CodeGenerator codeGen;
	private String elIgnore;

	public ElementGenerator(String name, Hashtable attributes, Mark start, Mark stop, boolean isJspDocument, CodeGenerator codeGen) {
		this.start = start;
		this.stop = stop;
		this.name = name;
		this.attributes = attributes;
		this.isJspDocument = isJspDocument;
		this.codeGen = codeGen;
		this.elIgnore = codeGen.isELIgnored;
	}

	@Override
	public void init(JspEngine ctxt) {
		ieClassId = ctxt.getJspConfig().ieClassId();
	}

	@Override
	public boolean generate(ServletWriter writer, String phase) throws JspEngineException {
		writer.indent();
		writer.print("out.print(\"<");

		StringBuffer value = new StringBuffer();
		// The name is printed in one of three ways. It is an EL expression when checkEL accepts it
		// under the page's isELIgnored setting, a concatenated Java expression when
		// JspUtil.isExpression accepts it, and literal text otherwise.
		if (ExpressionEvaluatorParser.checkEL(name, elIgnore)) {
			writer.print("\" + ");
			writer.print(ExpressionEvaluatorParser.generate(name, null, null));
			writer.print(" + \"");
		} else {
			if (JspUtil.isExpression(name, isJspDocument)) {
				writer.print("\" + (" + JspUtil.getExpr(name, isJspDocument) + ") + \"");
			} else {
				writer.print(name);
			}
		}

		// Attributes are printed in Hashtable enumeration order, which need not match source
		// order.
		Enumeration keys = attributes.keys();
		while (keys.hasMoreElements()) {
			String attrName = (String)keys.nextElement();
			Object obj = attributes.get(attrName);
			String attrValue = null;

			// A JspAttribute emits its own statements, so the open out.print string is closed
			// first and reopened afterwards. Its value is then the generated variable, and the
			// attribute is skipped when variableName is null.
			if (obj instanceof JspAttribute) {
				writer.printlnNoIndent("\");");
				( (JspAttribute)obj).generate(writer, codeGen, CodeGenerator.getPageContextName(parent), null);
				writer.indent();
				writer.print("out.print(\"");
				String varName = ( (JspAttribute)obj).variableName;
				attrValue = (varName == null) ? null : "\" + " + varName + " + \"";
			} else if (obj instanceof String) {
				attrValue = (String)obj;
			} else {
				attrValue = ( (StringAttribute)obj).getAttributeValue();
			}

			if (attrValue != null) {
				// The quotes are escaped because the text lands inside a Java string literal; name
				// "p" with class "x" produces out.print("<p class=\"x\" so far.
				writer.print(" " + attrName + "=\\\"" + attrValue + "\\\"");
			}
		}

		if (children.size() > 0) {
			writer.printlnNoIndent(">\");");

			for (int i = 0; i < children.size(); i++) {
				Generator gen = (Generator)children.get(i);
				gen.generateCode(writer, phase);
			}
			writer.indent();
			writer.print("out.print(\"</");
		} else {
			// Without children the tag gets an explicit end tag and is never self-closed; name "p"
			// with no attributes yields out.print("<p></p>");.
			writer.print("></");
		}

		if (ExpressionEvaluatorParser.checkEL(name, elIgnore)) {
			writer.print("\" + ");
			// Unlike the opening tag, the closing tag passes String.class and "null" to the EL
			// code generation.
			writer.print(ExpressionEvaluatorParser.generate(name, String.class, "null"));
			writer.print(" + \"");
		} else {
			if (JspUtil.isExpression(name, isJspDocument)) {
				writer.print("\" + (" + JspUtil.getExpr(name, isJspDocument) + ") + \"");
			} else {
				writer.print(name);
			}
		}

		writer.print(">");
		writer.print("\");");
		return true;
	}
}

}
