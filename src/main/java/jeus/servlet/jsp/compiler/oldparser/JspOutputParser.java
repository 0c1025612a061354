/*
 * Handles jsp:output, which may only be an empty element. When the parser is invalidated, the
 * element fails with an error. Otherwise its attributes are read and checked. omit-xml-declaration
 * sets, in reverse, whether the parser writes the XML declaration. The doctype attributes produce
 * a DOCTYPE line that is added as template text at this point.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * Parses jsp:output (JSP documents only): whether the XML declaration is written, and the document type
 * declaration written.
 */
public class JspOutputParser extends Parser {
	private static final String OPEN_OUTPUT = "<jsp:output";
	private static final String CLOSE_OUTPUT = "</jsp:output>";

	private static final String[] validAttributes = { "omit-xml-declaration", "doctype-root-element",
			"doctype-system", "doctype-public" };

	public JspOutputParser() {
	}

	public JspOutputParser(boolean _isInvalidated) {
		super(_isInvalidated);
	}

	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer,
			Parser parentParser) throws JspEngineException {
		if (!reader.matches(OPEN_OUTPUT)) {
			return false;
		}
		Mark start = reader.mark();
		// The check comes after the match, so a misplaced jsp:output raises an error instead of
		// being read as template text.
		if (isInvalidated) {
			throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681,
					OPEN_OUTPUT + ">"));
		}
		reader.advance(OPEN_OUTPUT.length());

		Hashtable attrs = reader.parseTagAttributes();
		JspParser.checkAttributes("jsp:output", attrs.keys(), validAttributes);
		reader.skipSpaces();
		// The ">" form may hold only white space before "</jsp:output>".
		if (reader.matches("/>")) {
			reader.advance(2);
		} else if (reader.matches(">")) {
			reader.advance(1);
			reader.skipSpaces();
			if (!reader.matches(CLOSE_OUTPUT)) {
				throw new JspParseException(start, ErrorMsgManager.getLocalizedString(
						JeusMessage_WebContainer5_4._5571, OPEN_OUTPUT + ">"));
			}
			reader.advance(CLOSE_OUTPUT.length());
		} else {
			throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571,
					OPEN_OUTPUT + ">"));
		}

		String omit = (String) attrs.get("omit-xml-declaration");
		if (omit != null) {
			// Values are compared ignoring case. The declaration flag is the opposite of the
			// attribute: "yes" or "true" gives "false", and "no" or "false" gives "true". Any
			// other value is an error.
			if (omit.equalsIgnoreCase("yes") || omit.equalsIgnoreCase("true")) {
				parser.setXmlDeclaration("false");
			} else if (omit.equalsIgnoreCase("no") || omit.equalsIgnoreCase("false")) {
				parser.setXmlDeclaration("true");
			} else {
				throw new JspParseException(start, "invalid omit-xml-declaration value: " + omit);
			}
		}

		String rootElement = (String) attrs.get("doctype-root-element");
		String systemId = (String) attrs.get("doctype-system");
		String publicId = (String) attrs.get("doctype-public");
		if (rootElement != null || systemId != null || publicId != null) {
			// doctype-public alone or doctype-system alone is refused; the root element and the
			// system id are both required.
			if (rootElement == null || systemId == null) {
				throw new JspParseException(start,
						"<jsp:output> needs doctype-root-element and doctype-system for a document type declaration");
			}
			// Root html and system x.dtd give <!DOCTYPE html SYSTEM "x.dtd">. Adding public p
			// gives <!DOCTYPE html PUBLIC "p" "x.dtd">. Each ends with a newline.
			String doctype = "<!DOCTYPE " + rootElement
					+ ((publicId == null) ? " SYSTEM \"" : " PUBLIC \"" + publicId + "\" \"") + systemId + "\">\n";
			// Earlier template text is flushed first, so the DOCTYPE, passed on as character data,
			// keeps its place in the output.
			parser.flushCharData();
			codeGen.handleCharData(doctype.toCharArray());
		}
		return true;
	}
}
