/*
 * Recognizes a jsp:root start tag, rejects it with a parse error in the invalidated mode, reads
 * its attributes up to the closing '>', and passes them to the code generator, which is then told
 * that a root element exists. If the text is not a jsp:root tag, accept returns false and leaves
 * the input unconsumed.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * Parses the start of a jsp:root element: its xmlns:prefix attributes declare the tag libraries of the document.
 * In the standard syntax (invalidated parser) jsp:root is an error.
 */
public class JspRootParser extends Parser {
	static final String OPEN_ROOT = "<jsp:root";

	public JspRootParser() {
	}

	public JspRootParser(boolean _isInvalidated) {
		super(_isInvalidated);
	}

	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer,
			Parser parentParser) throws JspEngineException {
		if (!reader.matches(OPEN_ROOT)) {
			return false;
		}
		Mark start = reader.mark();
		reader.advance(OPEN_ROOT.length());
		int ch = reader.peekChar();
		// Only whitespace, '>' or the end of input (peekChar below zero) may follow the name, so
		// text like "<jsp:rootX" is reset to its start and not taken as this element.
		if (ch >= 0 && !Character.isWhitespace((char) ch) && ch != '>') {
			reader.reset(start);
			return false;
		}

		if (isInvalidated) {
			throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681,
					OPEN_ROOT + ">"));
		}

		Hashtable attrs = reader.parseTagAttributes();
		reader.skipSpaces();
		if (!reader.matches(">")) {
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(
					JeusMessage_WebContainer5_4._5571, OPEN_ROOT + ">"));
		}
		reader.advance(1);

		codeGen.handleXmlRoot(attrs);
		codeGen.setExistRoot(true);
		return true;
	}
}
