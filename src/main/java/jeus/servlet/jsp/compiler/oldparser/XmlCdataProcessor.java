package jeus.servlet.jsp.compiler.oldparser;

import java.io.CharArrayWriter;

import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * Reads the body of a scripting element of a JSP document up to its end tag: the text of CDATA sections is taken
 * as it is, entities are decoded in the rest.
 */
class XmlCdataProcessor {
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";

	private final JspReader reader;
	private final String openTag;
	private final String closeTag;

	/**
	 * @param reader the reader, just after the start tag
	 * @param openTag the start tag (for the error message)
	 * @param closeTag the end tag
	 */
	XmlCdataProcessor(JspReader reader, String openTag, String closeTag) {
		this.reader = reader;
		this.openTag = openTag;
		this.closeTag = closeTag;
	}

	/**
	 * Reads the body and the end tag.
	 *
	 * @return the body
	 */
	char[] process() throws JspParseException {
		// Marks the start of the body, where a missing end tag is reported.
		Mark start = reader.mark();
		CharArrayWriter caw = new CharArrayWriter();
		StringBuilder text = new StringBuilder();
		while (true) {
			if (reader.matches(CDATA_START)) {
				// Text before the section is decoded and written first, e.g. "a &lt;
				// <![CDATA[&lt;]]>" gives "a < &lt;".
				flushText(text, caw);
				reader.advance(CDATA_START.length());
				Mark cdataStart = reader.mark();
				Mark cdataStop = reader.skipUntil(CDATA_END);
				if (cdataStop == null) {
					throw new JspParseException(cdataStart, ErrorMsgManager.getLocalizedString(
							JeusMessage_WebContainer5_4._5571, CDATA_START));
				}
				char[] data = reader.getChars(cdataStart, cdataStop);
				caw.write(data, 0, data.length);
			} else if (reader.matches(closeTag)) {
				flushText(text, caw);
				reader.advance(closeTag.length());
				return caw.toCharArray();
			} else {
				int ch = reader.nextChar();
				if (ch < 0) {
					throw new JspParseException(start, ErrorMsgManager.getLocalizedString(
							JeusMessage_WebContainer5_4._5571, openTag));
				}
				text.append((char) ch);
			}
		}
	}

	private void flushText(StringBuilder text, CharArrayWriter caw) {
		// Empty runs write nothing.
		if (text.length() > 0) {
			String decoded = JspUtil.decodeXmlEntities(text.toString());
			caw.write(decoded.toCharArray(), 0, decoded.length());
			text.setLength(0);
		}
	}
}
