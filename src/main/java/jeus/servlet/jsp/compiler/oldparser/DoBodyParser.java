/*
 * Handles the <jsp:doBody> action of tag files. It accepts the self-closing form, or an open tag
 * followed only by whitespace and "</jsp:doBody>", checks the var, varReader and scope attributes,
 * and registers a generator in the "ServiceMethodPhase". That generator first copies NESTED and
 * AT_BEGIN tag variables from the tag's jspContext out to the caller's _jspParentContext. It then
 * invokes the fragment body and finally stores the captured output as a String or a StringReader
 * when asked to. The code generator is cast to TagFileCodeGenerator, so a doBody reached under any
 * other generator type fails with ClassCastException.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/*
 * Parses the JSP DoBody actions.
 *
 */

public class DoBodyParser extends Parser {
	private static final String OPEN_DOBODY = "<jsp:doBody";
	private static final String CLOSE_DOBODY = "/>";
	private static final String CLOSE_DOBODY_2 = "</jsp:doBody>";
	private static final String CLOSE_DOBODY_3 = ">";

	private static final String[] validAttributes = { "var", "varReader", "scope" };

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		boolean isJspDocument = (xmlViewer == null);

		if (!reader.matches(OPEN_DOBODY)) {
			return false;
		}

		Mark start = reader.mark();
		reader.advance(OPEN_DOBODY.length());
		Hashtable attrs = reader.parseTagAttributes();
		JspParser.checkAttributes("Invoke", attrs.keys(), validAttributes);
		reader.skipSpaces();
		// A real body is not allowed: after ">" only spaces may come before the end tag, otherwise
		// error 5571 is raised.
		if (reader.matches(CLOSE_DOBODY)) {
			reader.advance(CLOSE_DOBODY.length());
		} else if (reader.matches(CLOSE_DOBODY_3)) {
			reader.advance(CLOSE_DOBODY_3.length());
			reader.skipSpaces();
			if (reader.matches(CLOSE_DOBODY_2)) {
				reader.advance(CLOSE_DOBODY_2.length());
			} else {
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:doBody>"));
			}
		} else {
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:doBody>"));
		}

		Mark stop = reader.mark();

		// create the jsp file view for the doBody action
		parser.flushCharData();
		if (!isJspDocument) {
			xmlViewer.addInvoke(reader, start, stop);
		}

		Generator gen = new DoBodyGenerator(attrs, start, stop, isJspDocument, (TagFileCodeGenerator)codeGen);
		codeGen.addGenerator(gen, "ServiceMethodPhase");
		return true;
	}

	class DoBodyGenerator extends Generator {
		private String var;
		private String varReader;
		private String scope;
		private ArrayList tagVariables;
		private TagFileCodeGenerator codeGen;
		private Hashtable attrs;

		private boolean isJspDocument = false;

		public DoBodyGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, TagFileCodeGenerator codeGen) throws JspEngineException {
			this.start = start;
			this.stop = stop;
			this.attrs = attrs;
			this.tagVariables = codeGen.getTagVariables();
			this.codeGen = codeGen;

			var = (String) attrs.get("var");
			varReader = (String) attrs.get("varReader");
			scope = (String) attrs.get("scope");
			// Giving both var and varReader is rejected at parse time, which lets generate treat
			// the two as exclusive.
			if (var != null & varReader != null) {
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5372));
			}
			this.isJspDocument = isJspDocument;
		}

		@Override
		public boolean generate(ServletWriter writer, String phase) {
			Iterator itr = tagVariables.iterator();
			while (itr.hasNext()) {
				TagVariableInfo tvi = (TagVariableInfo)itr.next();
				// This local holds the variable's VariableInfo scope and shadows the field, which
				// is why the attribute's scope is read below as this.scope.
				int scope = tvi.getScope();
				String name = codeGen.nameInTag(tvi);
				String outName = TagFileCodeGenerator.nameInCaller(tvi);

				// Each synchronized variable is published to the caller under nameInCaller. A null
				// value removes the caller's page-scope attribute instead of setting null, so a
				// variable cleared in the tag is also cleared for the caller.
				if (scope == VariableInfo.NESTED || scope == VariableInfo.AT_BEGIN) {
					writer.println("if ((jspValue = jspContext.getAttribute(\"" + name + "\")) != null) {");
					writer.pushIndent();
					writer.println("_jspParentContext.setAttribute(" + outName + ", jspValue);");
					writer.popIndent();
					writer.println("} else {");
					writer.pushIndent();
					writer.println( "_jspParentContext.removeAttribute(" + outName + ", PageContext.PAGE_SCOPE);" );
					writer.popIndent();
					writer.println("}");
				}
			}

			writer.println("try {");
			writer.pushIndent();

			// The body is captured into _jspSout only when the result must be stored; with neither
			// var nor varReader, invoke(null) sends the body to the current JSP output.
			if (varReader != null || var != null) {
				writer.println("getJspBody().invoke(_jspSout = new java.io.StringWriter());");
			} else {
				writer.println("getJspBody().invoke(null);");
			}

			writer.popIndent();
  
			writer.println("} finally {");
			writer.println("}");

			if (varReader != null) {
				if (this.scope == null) {
					writer.println("jspContext.setAttribute(\"" + varReader + "\", new StringReader(_jspSout.toString()));");
				} else {
					// The scope name is upper-cased into a PageContext constant, so scope
					// "request" yields PageContext.REQUEST_SCOPE. With no scope, the two-argument
					// setAttribute stores in page scope.
					writer.println( "jspContext.setAttribute(\"" + varReader + "\", new StringReader(_jspSout.toString()), PageContext." + this.scope.toUpperCase() + "_SCOPE);");
				}
			} else if (var != null) {
				if (this.scope == null) {
					writer.println("jspContext.setAttribute(\"" + var + "\", _jspSout.toString());");
				} else {
					writer.println("jspContext.setAttribute(\"" + var + "\", _jspSout.toString(), PageContext." + this.scope.toUpperCase() + "_SCOPE);");
				}
			}
			return true;
		}
	}
}
