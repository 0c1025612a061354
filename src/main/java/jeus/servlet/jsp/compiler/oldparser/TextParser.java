/*
 * Recognizes a jsp:text element at the reading position and turns its body into output. CDATA
 * content is kept raw, and the text around it goes through entity decoding only in a JSP document,
 * which is the case when no XML viewer is given. The assembled body is then split: plain runs go
 * to the parser's character buffer, and each EL expression becomes its own generator. The buffer
 * is flushed before each generator, so text and expressions keep their page order.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * Parses jsp:text: its body is template text (with its EL expressions), kept as it is, CDATA sections included.
 */
public class TextParser extends Parser {
	private static final String OPEN_TEXT = "<jsp:text";
	private static final String CLOSE_TEXT = "</jsp:text>";
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";
	private static final String EL_OPEN = "${";

	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer,
			Parser parentParser) throws JspEngineException {
		boolean isJspDocument = (xmlViewer == null);
		if (!reader.matches(OPEN_TEXT)) {
			return false;
		}
		Mark start = reader.mark();
		reader.advance(OPEN_TEXT.length());
		int ch = reader.peekChar();
		// The name must end here, so "<jsp:textx" is rewound and refused for another parser to
		// try, while end of input (-1) still counts as a boundary.
		if (ch >= 0 && !Character.isWhitespace((char) ch) && ch != '>' && ch != '/') {
			reader.reset(start);
			return false;
		}

		// Attributes are parsed only to move past them; their values are dropped.
		reader.parseTagAttributes();
		reader.skipSpaces();
		// An empty element such as "<jsp:text/>" produces no output.
		if (reader.matches("/>")) {
			reader.advance(2);
			return true;
		}
		if (!reader.matches(">")) {
			throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571,
					OPEN_TEXT + ">"));
		}
		reader.advance(1);

		Mark bodyStart = reader.mark();
		StringBuilder body = new StringBuilder();
		StringBuilder text = new StringBuilder();
		Mark bodyStop;
		while (true) {
			if (reader.matches(CDATA_START)) {
				// The text gathered before a CDATA section is flushed first, so that the decoding
				// never reaches CDATA content.
				body.append(isJspDocument ? JspUtil.decodeXmlEntities(text.toString()) : text.toString());
				text.setLength(0);
				reader.advance(CDATA_START.length());
				Mark cdataStart = reader.mark();
				Mark cdataStop = reader.skipUntil(CDATA_END);
				// An unterminated CDATA section is reported where its content starts.
				if (cdataStop == null) {
					throw new JspParseException(cdataStart, ErrorMsgManager.getLocalizedString(
							JeusMessage_WebContainer5_4._5571, CDATA_START));
				}
				body.append(reader.getChars(cdataStart, cdataStop));
			} else if (reader.matches(CLOSE_TEXT)) {
				body.append(isJspDocument ? JspUtil.decodeXmlEntities(text.toString()) : text.toString());
				// Taken before the end tag is consumed, so the body range excludes "</jsp:text>".
				bodyStop = reader.mark();
				reader.advance(CLOSE_TEXT.length());
				break;
			} else {
				int c = reader.nextChar();
				// Input that ends before the end tag is reported at the start of the element.
				if (c < 0) {
					throw new JspParseException(start, ErrorMsgManager.getLocalizedString(
							JeusMessage_WebContainer5_4._5571, OPEN_TEXT + ">"));
				}
				text.append((char) c);
			}
		}

		if (!isJspDocument) {
			xmlViewer.addText(reader, bodyStart, bodyStop);
		}

		// template text, and the EL expressions in it
		String content = body.toString();
		int pos = 0;
		while (pos < content.length()) {
			// For "a${x}b", open is 1 and close is 4. The loop writes "a", flushes it, hands
			// "${x}" to a generator and moves pos to 5. The next pass finds no expression and
			// writes "b". With isELIgnored set to "true", everything is written as text.
			int open = "true".equals(codeGen.isELIgnored) ? -1 : ExpressionEvaluatorParser.indexOfEL(content, pos);
			int close = (open < 0) ? -1 : ELFunctionParser.findClose(content, open + EL_OPEN.length());
			if (open < 0 || close < 0) {
				parser.caw.write(content, pos, content.length() - pos);
				break;
			}
			parser.caw.write(content, pos, open - pos);
			parser.flushCharData();
			ExpressionEvaluatorParser.addELGenerator(codeGen, content.substring(open, close + 1), bodyStart, bodyStop);
			pos = close + 1;
		}
		return true;
	}
}
