/*
 * Recognizes one directive at the reader position: "<%@", optional spaces, a directive name,
 * attributes and "%>". It returns false without moving when the input does not start with "<%@";
 * otherwise it checks the attribute names, reports the directive to the XML viewer and passes it
 * with its start and stop marks to the code generator's handleDirective.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * A parser to parse directives
 *
 */
public class TagFileDirectiveParser extends Parser {
	private static final String OPEN_DIRECTIVE = "<%@";
	private static final String CLOSE_DIRECTIVE = "%>";
	static final String[] directives = { "taglib", "include", "tag",
		"attribute", "variable", };
	private static final String[] validAttributes = { 
		"display-name", "body-content", "dynamic-attributes", 
		"small-icon", "large-icon", "description", "example",
		"language", "import", "pageEncoding", "isELIgnored",
		"name", "required", "fragment", "rtexprvalue", "type",
		"name-given", "name-from-attribute", "alias", "variable-class",
		"declare", "scope", "file", "uri", "prefix", "tagdir"
	};

	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
		throws JspEngineException
	{
		String match = null;
		Hashtable attrs;

		if (!reader.matches(OPEN_DIRECTIVE))
			return false;

		Mark start = reader.mark();
		reader.advance(OPEN_DIRECTIVE.length());

		reader.skipSpaces();
		// The first listed name that matches wins, so "taglib" is listed before "tag", which would
		// otherwise also match the start of "taglib".
		for (int i = 0; i < directives.length; i++) {
			if (reader.matches(directives[i])) {
				match = directives[i];
				break;
			}
		}

		if (match != null)
			reader.advance(match.length());
		else
			match = "page";	// The "page" directive is only allowed in JSP files

		attrs = reader.parseTagAttributes2();
		// Checks names against one list covering all directives, so an attribute valid only for
		// another directive passes here.
		JspParser.checkAttributes("TagFile Directive", attrs.keys(), validAttributes);
           
		reader.skipSpaces();

		// A directive without its closing "%>" fails with the reader's current position.
		if (!reader.matches(CLOSE_DIRECTIVE))
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5570));

		reader.advance(CLOSE_DIRECTIVE.length());
		Mark stop = reader.mark();

		/* Send notice to listeners for integrated viewer. */
		xmlViewer.addDirective(match, attrs);

		codeGen.handleDirective(match, start, stop, attrs);
		return true;
	}
}
