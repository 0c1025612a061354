/*
 * Reads a `<jsp:attribute>` element from the shared JspReader and turns it into an Attribute for
 * the enclosing action. `parse` first reads the element's `name` and `trim` attributes. The empty
 * form yields an empty StringAttribute at once. Otherwise a JspAttribute's generator is pushed on
 * the code generator's parent stack while the shared JspParser parses the body up to
 * `</jsp:attribute>`, then popped. A body made only of character data collapses to a
 * StringAttribute. Any other body keeps the JspAttribute, whose JspAttributeGenerator captures the
 * body's output into a String variable at runtime.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

final class JspattributeParser extends Parser {

	static final String JSPATTRIBUTE_START = "<jsp:attribute";
	static final String JSPATTRIBUTE_START_END = ">";
	static final String JSPATTRIBUTE_EMPTY_END = "/>";
	static final String JSPATTRIBUTE_END = "</jsp:attribute>";
	
	private static final String[] validAttributes = { "name", "trim" };
	
	/**
	 * Parsers built with the invalidated flag; `parse` hands this set to the JspParser as the
	 * not-accept set when the attribute does not enable scripting.
	 */
	private static final Vector DISABLE_SCRIPT;
	static {
		DISABLE_SCRIPT = new Vector();
		DISABLE_SCRIPT.add(new DeclarationParser(true));
		DISABLE_SCRIPT.add(new ExpressionParser(true));
		DISABLE_SCRIPT.add(new ScriptletParser(true));
	}

	/**
	 * Per parser class, the attribute names marked true here, e.g. PluginParser maps "height" and
	 * "width".
	 */
	private static final HashMap RTEXPRLIST;
	static {
		RTEXPRLIST = new HashMap();
		HashMap map = new HashMap();
		map.put("value", new Boolean(true));
		
		RTEXPRLIST.put(SetPropertyParser.class, map);
		
		map = new HashMap();
		map.put("page", new Boolean(true));
		
		RTEXPRLIST.put(IncludeParser.class, map);
		
		map = new HashMap();
		map.put("page", new Boolean(true));
		
		RTEXPRLIST.put(ForwardParser.class, map);
		
		map = new HashMap();
		map.put("height", new Boolean(true));
		map.put("width", new Boolean(true));
		
		RTEXPRLIST.put(PluginParser.class, map);
	}
	
	public JspattributeParser() {
	}

	public JspattributeParser(boolean _isInvalidated) {
		super(_isInvalidated);
	}

	/**
	 * The reader advances past the opening text only on a match; on a miss its position is
	 * unchanged.
	 */
	public boolean match(JspReader reader) throws JspEngineException {
		if (!reader.matches(JSPATTRIBUTE_START)) {
			return false;
		}
		reader.advance(JSPATTRIBUTE_START.length());

		return true;
	}
	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		
		if (!match(reader)) {
			return false;
		}
		
		// The reader has already moved past `<jsp:attribute`, so an invalidated parser reports the
		// element as a parse error instead of rejecting it.
		if (isInvalidated) {
			throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5378));	
		}
		
		return true;
		
	}

	public interface JspAttributeInfo {
		boolean isRTExprAttribute(String attr);
		boolean isEnableScript(String attr);
		boolean isJspFragment(String attr);
	}

	/**
	 * Returns null and restores the reader when, after optional spaces, no `<jsp:attribute`
	 * follows, so callers can probe for further attributes.
	 */
	public static Attribute parse(JspXmlViewer xmlViewer, JspReader reader, JspParser parser, CodeGenerator codeGen, Parser _parentParser, JspAttributeInfo rtmap) throws JspEngineException {
		
		Mark m = reader.mark();
		
		reader.skipSpaces();
		if(!reader.matches(JSPATTRIBUTE_START)) {
			reader.reset(m);
			return null;
		}
		
		Mark start = reader.mark();
		
		reader.advance(JSPATTRIBUTE_START.length());
		reader.skipSpaces();
		
		// Trimming stays on unless `trim` equals "false" ignoring case; a value such as "no" still
		// trims.
		boolean trim = true;
		Hashtable attrs = reader.parseTagAttributes();
		JspParser.checkAttributes("jsp:attribute", attrs.keys(), validAttributes);
		String name = (String)attrs.get("name");
		if (name == null) {
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5379));
		}

		String trimValue = (String)attrs.get("trim");
		if (trimValue != null) {
			if (trimValue.equalsIgnoreCase("false")) {
				trim = false;
			}
		}

		// The empty form `<jsp:attribute name="x"/>` gives an empty string value with the
		// runtime-expression flag forced off.
		if(reader.matches(JSPATTRIBUTE_EMPTY_END)) {
			reader.advance(JSPATTRIBUTE_EMPTY_END.length());
			return new StringAttribute(name, "", codeGen.getJspAttributeVariable(), trim, rtmap.isJspFragment(name), false);
		}
		
		reader.skipSpaces();
		if (!reader.matches(JSPATTRIBUTE_START_END)) {
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, JSPATTRIBUTE_START));
		}
		reader.advance(JSPATTRIBUTE_START_END.length());
		
		boolean rtattr = rtmap.isRTExprAttribute(name);
		boolean enableScript = rtmap.isEnableScript(name);
		boolean jspFragment = rtmap.isJspFragment(name);
		JspAttribute attr = new JspAttribute(name, codeGen.getJspAttributeVariable(), trim, jspFragment, codeGen);
		
		Generator gen = attr.getGenerator();
		// While pushed, generators created by nested parsers attach under the attribute's
		// generator; the pop must follow the parse so later content returns to the outer parent.
		codeGen.pushParentGeneratorStack(gen);
		
		// Parsing stops at `</jsp:attribute>` without consuming it, which is why the end tag is
		// matched and advanced over below.
		parser.parse(null, JSPATTRIBUTE_END, null, enableScript ? null : DISABLE_SCRIPT, true);
		parser.flushCharData();
  
		codeGen.popParentGeneratorStack();
		
		if (!reader.matches(JSPATTRIBUTE_END)) {
			throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:attribute>"));
		}
		reader.advance(JSPATTRIBUTE_END.length());
		
		// A literal-only body is replaced by its text and its generator marked obsolete; otherwise
		// the JspAttribute is trimmed and returned.
		StringBuffer sbuf = checkJspAttribute(gen);
		if (sbuf != null) {
			gen.setObsolete();
			return new StringAttribute(name, sbuf.toString(), codeGen.getJspAttributeVariable(), trim, jspFragment, rtattr);
		} else {
			attr.trim();
		}
		
		return attr;
		
	}

	/**
	 * Concatenates the text of every child when all are CharDataGenerator or
	 * VariableCharDataGenerator, giving an empty buffer for no children; returns null at the first
	 * other child or when the generator is not a JspAttributeGenerator.
	 */
	private static StringBuffer checkJspAttribute(Generator attrGen) {
		if (attrGen instanceof JspAttributeGenerator) {
			Vector children = attrGen.children;
			Enumeration childEnum = children.elements();
			StringBuffer sbuf = new StringBuffer();
			while(childEnum.hasMoreElements()) {
				Generator gen = (Generator)childEnum.nextElement();
				if (gen instanceof CharDataGenerator) {
					((CharDataGenerator)gen).generate(sbuf);
				} else if (gen instanceof VariableCharDataGenerator) {
					((VariableCharDataGenerator)gen).generate(sbuf);
				} else {
					return null;
				}
			}
			return sbuf;
		}
		
		return null;
	}
	

	public static class JspAttributeGenerator extends Generator {
		private JspAttribute attribute;
		public JspAttributeGenerator(JspAttribute attribute) {
			this.attribute = attribute;
		}
		
		@Override
		public boolean generate(ServletWriter out, String phase) throws JspEngineException {
			
			out.println("// evaluate value of '"+attribute.attributeName+"' START");

			// Emitted code redirects `out` to a fresh body so the children's output is buffered,
			// then reads it as a String and pops back to the previous writer.
			out.println("out = pageContext.pushBody();");

			for (int i=0; i<children.size(); i++) {
				((Generator)children.get(i)).generateCode(out, "ServiceMethodPhase");
			}
			
			out.println("String "+attribute.variableName+" = ((javax.servlet.jsp.tagext.BodyContent)out).getString();");
			
			out.println("out = pageContext.popBody();");
			out.println("// evaluate value of '"+attribute.attributeName+"' END");
			
			return true;
		}
		
	}
	
}
