/*
 * Turns a JSP expression, in its scripting form or its jsp:expression element form, into a
 * generator that prints the expression's value in the service method. accept matches the opening
 * token, reads the body up to the close token, flushes pending template text so output keeps page
 * order, and registers an ExpressionGenerator. In a JSP document (no XML viewer) the body is read
 * through XmlCdataProcessor and no stop mark is kept. Otherwise the raw characters are copied and
 * also recorded in the XML view.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/*
 * Parses the JSP expressions: <%= expr %>, and <jsp:expression>expr</jsp:expression>.
 */
final class ExpressionParser extends Parser {
	private static final String OPEN_EXPR = "<%=";
	private static final String CLOSE_EXPR = "%>";

	private static final String XML_OPEN_EXPR = "<jsp:expression";
	private static final String XML_CLOSE_EXPR = "</jsp:expression>";

	public ExpressionParser() { }
	public ExpressionParser(boolean _isInvalidated) { super(_isInvalidated); }

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		boolean isJspDocument = (xmlViewer == null);

		boolean isXMLExpression;
		if (reader.matches(OPEN_EXPR)) {
			isXMLExpression = false;
			reader.advance(OPEN_EXPR.length());
		} else if (reader.matches(XML_OPEN_EXPR)) {
			isXMLExpression = true;
			reader.advance(XML_OPEN_EXPR.length());
			reader.parseTagAttributes();
			// Attributes of jsp:expression are parsed only to step past them; anything but '>'
			// after them, such as "/>", is rejected.
			if (!reader.matches(">")) {
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, XML_OPEN_EXPR + ">"));
			}
			reader.advance(1);
		} else {
			return false;
		}

		// Raised only once an expression has been matched; other text still returns false.
		if (isInvalidated) throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, "<jsp:expression>"));

		String close = isXMLExpression ? XML_CLOSE_EXPR : CLOSE_EXPR;
		Mark start = reader.mark();
		Mark stop = null;
		char[] data;
		if (!isJspDocument) {
			stop = reader.skipUntil(close);
			if (stop == null) {
				throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, isXMLExpression ? XML_OPEN_EXPR + ">" : OPEN_EXPR));
			}
			parser.flushCharData();
			xmlViewer.addExpression(reader, start, stop);
			data = reader.getChars(start, stop);
		} else {
			XmlCdataProcessor xcp = new XmlCdataProcessor(reader, isXMLExpression ? XML_OPEN_EXPR + ">" : OPEN_EXPR, close);
			data = xcp.process();
			parser.flushCharData();
		}

		Generator gen = new ExpressionGenerator(data, start, stop);
		codeGen.addGenerator(gen, "ServiceMethodPhase");
		return true;
	}

	class ExpressionGenerator extends Generator {
		char[] chars;

		public ExpressionGenerator(char[] chars, Mark start, Mark stop) {
			this.start = start;
			this.stop = stop;
			this.chars = chars;
		}

		@Override
		public boolean generate(ServletWriter writer, String phase) {
			// The trimmed text is placed directly inside the generated out.print call.
			writer.println("out.print(" + new String(JspUtil.removeQuotes(chars)).trim() + ");");
			return true;
		}
	}
}
