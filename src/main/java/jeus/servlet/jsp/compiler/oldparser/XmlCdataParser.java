package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * Parses a CDATA section of the template text of a JSP document: its text is template text, taken as it is.
 */
public class XmlCdataParser extends Parser {
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";

	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer,
			Parser parentParser) throws JspEngineException {
		if (!reader.matches(CDATA_START)) {
			return false;
		}

		Mark start = reader.mark();
		reader.advance(CDATA_START.length());
		Mark textStart = reader.mark();
		// A null stop means no "]]>" follows, which is reported at the start of the section.
		Mark textStop = reader.skipUntil(CDATA_END);
		if (textStop == null) {
			throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571,
					CDATA_START));
		}

		// The text between the markers, without them and with no entity decoding, goes to the
		// parser's pending template text.
		char[] text = reader.getChars(textStart, textStop);
		parser.caw.write(text, 0, text.length);
		return true;
	}
}
