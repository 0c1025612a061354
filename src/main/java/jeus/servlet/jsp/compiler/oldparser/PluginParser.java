/*
 * Parses the <jsp:plugin> action and generates servlet code that prints an OBJECT element with a
 * nested COMMENT/EMBED element for an applet or bean. accept consumes the opening tag and its
 * attributes, merges any jsp:attribute children, lets JspbodyParser collect jsp:params and
 * jsp:fallback children under a PluginGenerator, and registers that generator with the code
 * generator. Before generate runs, init must have set the class id. generate walks its children
 * twice, once per plugin phase, so parameters appear in both the OBJECT and EMBED forms, and it
 * writes the fallback between NOEMBED tags.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

final class PluginParser extends Parser {

	/**
	 * Phase names handed to each jsp:params child generator: the first pass runs while the OBJECT
	 * element is being written, the second while the EMBED start tag is still open.
	 */
	public static final String PLUGIN_GEN_PHASE1 = "PluginGenPhase1";
	public static final String PLUGIN_GEN_PHASE2 = "PluginGenPhase2";

	private static final String OPEN_PLUGIN = "<jsp:plugin";
	private static final String END_OPEN_PLUGIN = ">";
  	private static final String END_OPEN_PLUGIN_2= "/>";
	private static final String CLOSE_PLUGIN = "</jsp:plugin>";

	/**
	 * Attribute names allowed on the tag; they are checked only on the element-with-body path,
	 * after jsp:attribute values have been merged in.
	 */
	private static final String[] validAttributes= {
		"type", "code", "codebase", "align", "archive", "height", "hspace", "jreversion", "name", "title", "vspace", "width", "nspluginurl", "iepluginurl", "params", "fallback"
	};

	/**
	 * Child parsers that JspbodyParser may accept inside the plugin body (jsp:params,
	 * jsp:fallback) and those it must refuse there; the instances are static and shared by every
	 * parse.
	 */
	private final static Vector JSPPLUGIN_ACCEPT_SET = new Vector();
	private final static Vector JSPPLUGIN_NOT_ACCEPT_SET;

	static {
		JSPPLUGIN_ACCEPT_SET.add(new JspparamsParser());
		JSPPLUGIN_ACCEPT_SET.add(new FallbackParser());

		JSPPLUGIN_NOT_ACCEPT_SET = new Vector();
		JSPPLUGIN_NOT_ACCEPT_SET.add(new ParamParser(true));
	}

    public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {

		// A null XML viewer marks a JSP document in XML syntax; when a viewer is present, the
		// plugin's source range is also recorded in the XML view.
		boolean isJspDocument = (xmlViewer == null);

		if (reader.matches(OPEN_PLUGIN)) {
			Mark start = reader.mark();
			reader.advance(OPEN_PLUGIN.length());
			Hashtable attrs = reader.parseTagAttributes();
			reader.skipSpaces();
			// Only the type value is validated here: it must be applet or bean, ignoring case, or
			// be absent.
			checkAttributes(attrs);

			// After the attributes and spaces are consumed, the next characters decide the form:
			// '/>' is an empty element, '>' opens a body, and anything else is a parse error.
			if (reader.matches(END_OPEN_PLUGIN_2)) {
				reader.advance(END_OPEN_PLUGIN_2.length());
				Mark stop = reader.mark();

				// The empty-element form has no children, so both marks are already known and the
				// generator is complete at once.
				Generator gen = new PluginGenerator(attrs, start, stop, isJspDocument, codeGen.isELIgnored);

				// must flush	charData	first	immediently...	before	charData could	move to	the	vector filled	by	the	following	functions.
				parser.flushCharData();
				if (!isJspDocument) {
					xmlViewer.addPlugin(reader, start, stop);
				}

				codeGen.addGenerator(gen, "ServiceMethodPhase");

				return true;

			} else if (reader.matches(END_OPEN_PLUGIN)) {
				reader.advance(END_OPEN_PLUGIN.length());
				reader.skipSpaces();

				// jsp:attribute elements are merged into the tag attributes.
				boolean jspAttrExist = false;
				Attribute jspAttribute = null;
				// jsp:attribute values are read as plain strings: this info object reports no
				// runtime expressions and no fragments, which is why each result can be cast to
				// StringAttribute.
				JspPluginJspAttributeInfo rtmap = new JspPluginJspAttributeInfo();
				while ((jspAttribute = JspattributeParser.parse(xmlViewer, reader, parser, codeGen, this, rtmap))  != null) {
					// A jsp:attribute with the same name as an attribute on the tag replaces that
					// value in the table.
					attrs.put(jspAttribute.attributeName, ((StringAttribute)jspAttribute).getAttributeValue());
					jspAttrExist = true;
				}

				JspParser.checkAttributes("plugin", attrs.keys(), validAttributes);
				reader.skipSpaces();

				// must flush charData immediently...
				parser.flushCharData();
				// The generator is created before its body is parsed because JspbodyParser
				// attaches the child generators to it; stop stays null until the body has been
				// parsed.
				Mark	stop = null;

				Generator	gen = new PluginGenerator(attrs, start, stop, isJspDocument, codeGen.isELIgnored);
				JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, gen, "jsp:plugin", JSPPLUGIN_ACCEPT_SET, JSPPLUGIN_NOT_ACCEPT_SET, jspAttrExist);

				reader.skipSpaces();

				parser.flushCharData();

				stop = reader.mark();
				// The mark taken after the body becomes the generator's stop, so its range covers
				// the whole element.
				gen.stop = stop;

	        	// must	flush	charData immediently...	;	because	temp	char data	are	added	by the above JspbodyParser.parse().
				parser.flushCharData();

				if (!isJspDocument) {
					xmlViewer.addPlugin(reader, start, stop);
				}

	            codeGen.addGenerator(gen, "ServiceMethodPhase");

				return true;

			} else {
				// Attributes that are followed by neither '/>' nor '>' are a translation error,
				// reported at the current position.
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571,"<jsp:plugin>"));
			}

		} // end of if (reader.matches(OPEN_PLUGIN)) {

		// Input that does not start with the plugin tag is left untouched for the next parser.
		return false;
	}

	private void checkAttributes(Hashtable attrs) throws JspEngineException {
		// A null table means there are no attributes, which passes; a missing type also passes
		// here and is rejected only when generate runs.
		if (attrs == null) return;

		String _type = (String)attrs.get("type");
	 	if (_type != null && !_type.equalsIgnoreCase("applet") && !_type.equalsIgnoreCase("bean")) {
	 		throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5200));
	 	}
	}

    private class JspPluginJspAttributeInfo implements JspattributeParser.JspAttributeInfo {
       public boolean isRTExprAttribute(String attrname) { return false; }
       public boolean isEnableScript(String attrname) { return true; }
       public boolean isJspFragment(String attrname) { return false; }
    }

	/**
	 * Holds the plugin's attributes and source marks, and when run writes Java statements that
	 * print the plugin markup; attribute values are inserted verbatim into string literals of the
	 * generated code.
	 */
	class PluginGenerator extends Generator	{

		Hashtable attrs;
		String ieClassId;
		boolean isJspDocument;
		private String elIgnore;

		public PluginGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, String elIgnore) {
			this.start = start;
			this.stop = stop;
			this.attrs = attrs;
			this.isJspDocument = isJspDocument;
			this.elIgnore = elIgnore;
		}

		/**
		 * Must run before generate, which prints ieClassId as the OBJECT classid.
		 */
		public void init(JspEngine ctxt) {
			this.ieClassId = ctxt.getJspConfig().ieClassId();
		}

		public boolean generate(ServletWriter writer, String phase) throws JspEngineException {

			String  type = getAttribute("type");
			String  code = getAttribute("code");
			String  codebase = getAttribute("codebase");
			String  archive = getAttribute("archive");
			String  jreversion = getAttribute("jreversion");
			String  nspluginurl = getAttribute("nspluginurl");
			String  iepluginurl = getAttribute("iepluginurl");

			if (nspluginurl != null) {
				nspluginurl = nspluginurl.trim();
			}

			if (iepluginurl != null) {
				iepluginurl = iepluginurl.trim();
			}

			// type and code are mandatory; they are checked at generation time rather than at
			// parse time, so a missing value fails only here.
			if (type == null) {
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5602));
			}

			if (code == null) {
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5603));
			}

			// Generate code for Internet Explorer.

			writer.popIndent();

			// The indent change just above is undone by pushIndent before returning; an exception
			// thrown in between leaves it changed.
			writer.println("/* Code generated for plugin */");
			writer.indent();
			// The classid attribute is closed immediately so that generateCommon can append title,
			// name and size attributes inside the same OBJECT tag.
			writer.print("out.println (\"<OBJECT classid=\\\"");
			writer.print(ieClassId);
			writer.print("\\\"");

			generateCommon(writer, true);

			// Without iepluginurl, a fixed download location with a version fragment is written; a
			// supplied value must be a literal, because it is copied verbatim into the generated
			// string.
			writer.print(" codebase=\\\"");
			if (iepluginurl == null) {
				writer.print("http://java.sun.com/products/plugin/1.2.2/jinstall-1_2_2-win.cab#Version=1,2,2,0");
			} else {
				if (JspUtil.isExpression(iepluginurl, isJspDocument))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5201));
				if (ExpressionEvaluatorParser.checkEL(iepluginurl, elIgnore))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5201));
				writer.print(iepluginurl);
			}
			writer.print("\\\"");
			writer.print(">\");");
			writer.println();

			writer.indent();
			// Each print builds part of one generated Java line, and the escaped quotes become \"
			// inside its string literal: code="Foo.class" yields out.println ("<PARAM
			// name=\"java_code\" value=\"Foo.class\">");
			writer.print("out.println (\"<PARAM name=\\\"java_code\\\"");
			writer.print(" value=\\\"");
			if (JspUtil.isExpression(code, isJspDocument))
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5202));
			if (ExpressionEvaluatorParser.checkEL(code, elIgnore))
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5202));
			writer.print(code);
			writer.print("\\\"");
			writer.print(">\");");
			writer.println();

			// codebase and archive become PARAM lines only when they are given; like code, they
			// must be literals.
			if (codebase != null) {
				writer.indent();
				writer.print("out.println (\"<PARAM name=\\\"java_codebase\\\"");
				writer.print(" value=\\\"");
				if (JspUtil.isExpression(codebase, isJspDocument))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5203));
				if (ExpressionEvaluatorParser.checkEL(codebase, elIgnore))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5203));
				writer.print(codebase);
				writer.print("\\\"");
				writer.print(">\");");
				writer.println();
			}
			if (archive != null) {
				writer.indent();
				writer.print("out.println (\"<PARAM name=\\\"java_archive\\\"");
				writer.print(" value=\\\"");
				if (JspUtil.isExpression(archive, isJspDocument))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5204));
				if (ExpressionEvaluatorParser.checkEL(archive, elIgnore))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5204));
				writer.print(archive);
				writer.print("\\\"");
				writer.print(">\");");
				writer.println();
			}

			writer.indent();
			writer.print("out.println (\"<PARAM name=\\\"type\\\"");
			writer.print(" value=\\\"");
			if (JspUtil.isExpression(type, isJspDocument))
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5205));
			if (ExpressionEvaluatorParser.checkEL(type, elIgnore))
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5205));
			// The type PARAM carries a MIME type with an optional version suffix: type=applet with
			// jreversion=1.2 gives application/x-java-applet;version=1.2.
			if (type.equals("applet"))
				writer.print("application/x-java-applet;");
			else if(type.equals("bean"))
				writer.print("application/x-java-bean;");

			if (jreversion != null) {
				writer.print("version=");
				if (JspUtil.isExpression(jreversion, isJspDocument))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5206));
				if (ExpressionEvaluatorParser.checkEL(jreversion, elIgnore))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5206));
				writer.print(jreversion);
			}

			writer.print("\\\"");
			writer.print(">\");");
			writer.println();

			// Only the last fallback child found is kept; it is written after the EMBED element.
			FallbackParser.FallbackGenerator fallback = null;

			// Process parameters and fallback
			if (hasChildren()) {
				// First pass: jsp:params children write in PLUGIN_GEN_PHASE1, text children are
				// marked obsolete instead of being written, and any other kind of child is a parse
				// error reported at the tag start.
				Enumeration childElements = children.elements();
				while (childElements.hasMoreElements()) {
					Generator gen = (Generator)childElements.nextElement();
					if (gen instanceof FallbackParser.FallbackGenerator) {
						fallback = (FallbackParser.FallbackGenerator)gen;

					} else if (gen instanceof JspparamsParser.JspparamsGenerator) {
						gen.generate(writer, PLUGIN_GEN_PHASE1);

					} else if (gen instanceof VariableCharDataGenerator)  {
						gen.setObsolete();
					} else if (gen instanceof CharDataGenerator) {
						gen.setObsolete();

					} else {
						throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5680));
					}
				}
			}

			// Generate code for Netscape
			writer.println("out.println (\"<COMMENT>\");");
			// The EMBED element sits inside COMMENT, and its type attribute repeats the MIME type
			// and version written for OBJECT.
			writer.indent();

			writer.print("out.print (\"<EMBED type=\\\"");
			if (type.equals("applet"))
				writer.print("application/x-java-applet;");
			else if (type.equals("bean"))
				writer.print("application/x-java-bean;");
			// jreversion, code, codebase and archive are not checked again for expressions here,
			// because the OBJECT part above already threw for any such value.
			if (jreversion != null) {
				writer.print("version=");
				writer.print(jreversion);
			}
			writer.print("\\\" ");

			generateCommon(writer, false);

			// nspluginurl follows the same literal-only rule as iepluginurl and has its own
			// default page.
			writer.print("pluginspage=\\\"");
			if (nspluginurl == null) {
				writer.print("http://java.sun.com/products/plugin/");
			} else {
				if (JspUtil.isExpression(nspluginurl, isJspDocument))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5207));
				if (ExpressionEvaluatorParser.checkEL(nspluginurl, elIgnore))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5207));
				writer.print(nspluginurl);
			}

			writer.print("\\\" ");
			writer.print("java_code=\\\"");
			writer.print(code);
			writer.print("\\\" ");
			if (codebase != null) {
				writer.print("java_codebase=\\\"");
				writer.print(codebase);
				writer.print("\\\" ");
			}
			if (archive != null) {
				writer.print("java_archive=\\\"");
				writer.print(archive);
				writer.print("\\\" ");
			}

			// Second pass: jsp:params children write in PLUGIN_GEN_PHASE2 while the EMBED start
			// tag is still open, before it is closed with '>'.
			if (hasChildren()) {
				Enumeration childElements = children.elements();
				while (childElements.hasMoreElements()) {
					Generator gen = (Generator)childElements.nextElement();
					if (gen instanceof FallbackParser.FallbackGenerator) {
						fallback = (FallbackParser.FallbackGenerator)gen;

					} else if (gen instanceof JspparamsParser.JspparamsGenerator) {
						gen.generate(writer, PLUGIN_GEN_PHASE2);

					} else if (gen instanceof VariableCharDataGenerator)  {
						gen.setObsolete();
					} else if (gen instanceof CharDataGenerator) {
						gen.setObsolete();

					} else {
						throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5680));
					}
				}
			}

			writer.print(">\");");
			writer.println();

			writer.println("out.println (\"<NOEMBED>\");");
			writer.println("out.println (\"</COMMENT>\");");

			// The fallback is generated with the phase this generator was called with, so its
			// output lands between NOEMBED and the closing tags.
			if (fallback != null)
				fallback.generate(writer, phase);

			writer.println("out.println (\"</NOEMBED></EMBED>\");");
			writer.println("out.println (\"</OBJECT>\");");

			// Restores the indent level that was changed before the first generated line.
			writer.pushIndent();

			return true;
		}

		// Writes the attributes shared by the OBJECT and EMBED tags.
		private void generateCommon(ServletWriter writer, boolean objectTag) throws JspEngineException {

			// title is written only for OBJECT; name, hspace, vspace and align must be literals,
			// while width and height may be computed at request time.
			String  align = getAttribute("align");
			String  width = getAttribute("width");
			String  height = getAttribute("height");
			String  hspace = getAttribute("hspace");
			String  vspace = getAttribute("vspace");
			String  title = getAttribute("title");
			String  name = getAttribute("name");

			if (objectTag && title != null) {
				writer.print(" title=\\\"");
				writer.print(title);
				writer.print("\\\" ");
			}

			if (name != null) {
				writer.print(" name=\\\"");
				if (JspUtil.isExpression(name, isJspDocument))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5208));

				if (ExpressionEvaluatorParser.checkEL(name, elIgnore))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5208));

				writer.print(name);
				writer.print("\\\" ");
			}

			// width and height may be runtime expressions or EL, generated as an expression.
			if (width != null) {
				writer.print(" width=\\\"");
				// An expression value ends the string literal and splices in Java code: with
				// JspUtil.getExpr returning w, width becomes width=\"" + (w) + "\" inside the
				// generated println. EL is spliced the same way, using the code from
				// ExpressionEvaluatorParser.generate.
				if (JspUtil.isExpression(width, isJspDocument))
					writer.print("\" + (" + JspUtil.getExpr(width, isJspDocument) +	") + \"");

				else if(ExpressionEvaluatorParser.checkEL(width, elIgnore))
					writer.print("\" + (" + ExpressionEvaluatorParser.generate(width, null, null) +	") + \"");

				else writer.print(width);

				writer.print("\\\" ");
			}

			if (height != null) {
				writer.print(" height=\\\"");
				if (JspUtil.isExpression(height, isJspDocument))
					writer.print("\" + (" + JspUtil.getExpr(height, isJspDocument) + ") + \"");

				else if(ExpressionEvaluatorParser.checkEL(height, elIgnore))
					writer.print("\" + (" + ExpressionEvaluatorParser.generate(height, null, null) +	") + \"");

				else writer.print(height);

				writer.print("\\\" ");
			}

			if (hspace != null) {
				writer.print(" hspace=\\\"");
				if (JspUtil.isExpression(hspace, isJspDocument))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5209));
				if (ExpressionEvaluatorParser.checkEL(hspace, elIgnore))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5209));
				writer.print(hspace);
				writer.print("\\\" ");
			}
			if (vspace != null) {
				writer.print(" vspace=\\\"");
				if (JspUtil.isExpression(vspace, isJspDocument))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5210));
				if (ExpressionEvaluatorParser.checkEL(vspace, elIgnore))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5210));
				writer.print(vspace);
				writer.print("\\\" ");
			}
			if (align != null) {
				writer.print(" align=\\\"");
				if (JspUtil.isExpression(align, isJspDocument))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5211));
				if (ExpressionEvaluatorParser.checkEL(align, elIgnore))
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5211));
				writer.print(align);
				writer.print("\\\" ");
			}
		}

		public String getAttribute(String name) {
			// Returns null both when the attribute is absent and when the generator has no
			// attribute table.
			return ((this.attrs != null) ? (String)this.attrs.get(name) : null );
		}
	}
}
