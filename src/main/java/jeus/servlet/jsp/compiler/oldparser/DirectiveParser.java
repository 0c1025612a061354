/*
 * Parses a directive in either "<%@ name attrs %>" or "<jsp:directive.name attrs/>" form and
 * checks its attribute names against a fixed list. It then hands the directive name, the start and
 * stop marks and the attribute table to the XML view and to the code generator's handleDirective.
 * It returns false without consuming input when neither opener is present.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/*
 * Parses the JSP directives.
 */
final class DirectiveParser extends Parser {
	private static final String OPEN_DIRECTIVE = "<%@";
	private static final String CLOSE_DIRECTIVE = "%>";

	private static final String OPEN_DIRECTIVE_2 = "<jsp:directive.";
	private static final String CLOSE_DIRECTIVE_2 = "/>";

	static final String directives[] = { "page", "include", "taglib", "tag" };

	private static final String[] validAttributes = { "language", "extends", "implements", "import", "session",
			"buffer", "autoFlush", "isThreadSafe", "info", "errorPage", "errpage", "isErrorPage", "contentType",
			"pageEncoding", "file", "uri", "prefix", "isELIgnored" , "tagdir" };

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		String open = null;
		String close = null;
		if (reader.matches(OPEN_DIRECTIVE)) {
			open = OPEN_DIRECTIVE;
			close = CLOSE_DIRECTIVE;
		} else if (reader.matches(OPEN_DIRECTIVE_2)) {
			open = OPEN_DIRECTIVE_2;
			close = CLOSE_DIRECTIVE_2;
		} else {
			return false;
		}

		Mark start = reader.mark();
		reader.reset(start);
		reader.advance(open.length());

		reader.skipSpaces();
		String match = null;
		// Names are tried in array order. Within each round, text matching "attribute",
		// "variable", or "tag" but not "taglib" raises error 5681, so such names fail before any
		// later entry is compared.
		for (int i = 0; i < directives.length; i++) {
			if (reader.matches(directives[i])) {
				match = directives[i];
				break;
			} else if (reader.matches("attribute")) {
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, "attribute"));
			} else if (reader.matches("tag") && !reader.matches("taglib")) {
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, "tag"));
			} else if (reader.matches("variable")) {
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, "variable"));
			}
		}

		if (match != null) {
			reader.advance(match.length());
		} else {
			match = "page";
		}

		Hashtable attrs = reader.parseTagAttributes2();
		JspParser.checkAttributes("Directive", attrs.keys(), validAttributes);
		reader.skipSpaces();
		// Only whitespace may separate the attributes from the closer; anything else raises error
		// 5570.
		if (!reader.matches(close)) {
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5570));
		} else {
			reader.advance(close.length());
		}

		// stop lies just past the closer, so start..stop spans the whole directive, opener
		// included.
		Mark stop = reader.mark();
		xmlViewer.addDirective(match, attrs);
		codeGen.handleDirective(match, start, stop, attrs);

		return true;
	}
}
