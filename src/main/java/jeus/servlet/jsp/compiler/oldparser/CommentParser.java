/*
 * Recognizes a comment at the reader position, skips past its closer and passes the body range to
 * the parser's flushCharData. It returns false without consuming input when the opener does not
 * match, so another parser can try. A null xmlViewer marks a JSP document, which uses the XML
 * "<!--" and "-->" pair; otherwise "<%--" and "--%>" are used.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/*
 * Parses the JSP comments.
 *
 */
final class CommentParser extends Parser {
	private static final String OPEN_COMMENT = "<%--";
	private static final String CLOSE_COMMENT = "--%>";

	private static final String XML_OPEN_COMMENT = "<!--";
	private static final String XML_CLOSE_COMMENT = "-->";

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		final boolean isJspDocument = xmlViewer == null;

		final String open, close;
		if (xmlViewer == null) {
			open = XML_OPEN_COMMENT;
			close = XML_CLOSE_COMMENT;
		} else {
			open = OPEN_COMMENT;
			close = CLOSE_COMMENT;
		}

		if (!reader.matches(open)) { return false; }
		reader.advance(open.length());

		final Mark start = reader.mark();
		Mark stop;
		// skipUntil returns null when the closer is never found; the fallback search restarts from
		// the body start, and a closer still missing raises a parse error at start.
		if ((stop = reader.skipUntil(close)) == null) {
			// Not a JSP document: also accept --> as the end of the comment
			if (!isJspDocument) {
				reader.reset(start);
				stop = reader.skipUntil(XML_CLOSE_COMMENT);
			}
			if (stop == null) {
				throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5556));
			}
		}

		parser.flushCharData(start, stop);
		return true;
	}
}
