package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * Parses the end of the root element of a JSP document, &lt;/jsp:root&gt;.
 */
public class XmlRootEndParser extends Parser {
	private static final String CLOSE_ROOT = "</jsp:root>";

	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer,
			Parser parentParser) throws JspEngineException {
		if (!reader.matches(CLOSE_ROOT)) {
			return false;
		}

		reader.advance(CLOSE_ROOT.length());
		// Pending template text is flushed before the root namespace state is reset.
		parser.flushCharData();
		codeGen.resetRootNoNameSpace();
		return true;
	}
}
