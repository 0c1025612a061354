package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * Parses the start of a page to find whether it is a JSP document with a jsp:root element.
 *
 * <p>The XML declaration, comments and the document type declaration before the root element are read (the
 * encoding of the XML declaration is given to the code generator), then a jsp:root start tag. If the page has no
 * jsp:root, the reader goes back to the start of the page; but when the page is known to be a JSP document, only
 * to its root element (the XML declaration is generated again), whose xmlns:prefix attributes declare the tag
 * libraries of the document.</p>
 */
public class JspDocumentStartParser extends Parser {
	private static final String XML_DECL_START = "<?xml";
	private static final String XML_DECL_END = "?>";
	private static final String COMMENT_START = "<!--";
	private static final String COMMENT_END = "-->";
	private static final String DOCTYPE_START = "<!DOCTYPE";

	/**
	 * Group 1 is the text between the quotes; for example, encoding="UTF-8" gives UTF-8. The
	 * opening and closing quote do not have to be the same character.
	 */
	private static final Pattern ENCODING = Pattern.compile("encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	private final JspRootParser rootParser = new JspRootParser();

	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer,
			Parser parentParser) throws JspEngineException {
		Mark start = reader.mark();

		// Any number of XML declarations, comments and document type declarations are skipped
		// here, in any order.
		while (true) {
			reader.skipSpaces();
			if (reader.matches(XML_DECL_START)) {
				Mark declStart = reader.mark();
				// The matched text runs from "<?xml" up to the start of "?>"; the reader is left
				// after "?>".
				Mark declStop = reader.skipUntil(XML_DECL_END);
				if (declStop == null) {
					throw new JspParseException(declStart, ErrorMsgManager.getLocalizedString(
							JeusMessage_WebContainer5_4._5571, XML_DECL_START));
				}
				Matcher matcher = ENCODING.matcher(new String(reader.getChars(declStart, declStop)));
				if (matcher.find()) {
					codeGen.pageEncodingInXml = matcher.group(1);
				}
			} else if (reader.matches(COMMENT_START)) {
				// An unclosed comment or DOCTYPE leaves the reader at the end of the file and ends
				// the scan; rootParser then finds no jsp:root.
				if (reader.skipUntil(COMMENT_END) == null) {
					break;
				}
			} else if (reader.matches(DOCTYPE_START)) {
				if (reader.skipUntil(">") == null) {
					break;
				}
			} else {
				break;
			}
		}

		if (rootParser.accept(codeGen, reader, parser, xmlViewer, parentParser)) {
			return true;
		}

		// A JSP document without jsp:root: only its prolog is skipped.
		if (parser.isXml) {
			// the root element stays template text; its namespaces declare the tag libraries of the document
			Mark root = reader.mark();
			if (reader.matches("<")) {
				reader.nextChar();
				String name = reader.parseTagName();
				// Only a name starting with a letter counts as the root element, which leaves out
				// "<%", "<!" and "<?".
				if (name.length() > 0 && Character.isLetter(name.charAt(0))) {
					Hashtable attrs = reader.parseTagAttributes(false);
					codeGen.updateTagNameSpace(attrs, false);
				}
			}
			// Goes back so that the root element is still parsed as template text.
			reader.reset(root);
		} else {
			// Not a JSP document: the prolog is read again as ordinary page content.
			reader.reset(start);
		}
		return false;
	}
}
