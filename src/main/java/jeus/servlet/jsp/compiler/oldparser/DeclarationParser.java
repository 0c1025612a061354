/*
 * Turns a declaration, written as "<%!" ... "%>" or "<jsp:declaration>" ... "</jsp:declaration>",
 * into a generator that the code generator runs in its "ClassDeclarationPhase", where the body is
 * printed as class-level code. Outside a JSP document (non-null xmlViewer) the body is located
 * with skipUntil and also recorded in the XML view. Inside a document it is read through
 * XmlCdataProcessor, and no stop mark is kept.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/*
 * Parses the JSP declarations.
 *
 */
final class DeclarationParser extends Parser {
	private static final String OPEN_DECL = "<%!";
	private static final String CLOSE_DECL = "%>";

	private static final String XML_OPEN_DECL = "<jsp:declaration>";
	private static final String XML_CLOSE_DECL = "</jsp:declaration>";

	public DeclarationParser() { }
	public DeclarationParser(boolean _isInvalidated) { super(_isInvalidated); }

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		boolean isJspDocument = (xmlViewer == null);

		boolean isXMLDeclaration = false;
		if ( reader.matches(OPEN_DECL) ) {
			isXMLDeclaration = false;
			reader.advance(OPEN_DECL.length());
		} else if (reader.matches(XML_OPEN_DECL)) {
			isXMLDeclaration = true;
			reader.advance(XML_OPEN_DECL.length());
		} else {
			return false;
		}

		// A parser built with the invalidated flag still consumes the opener, then rejects the
		// declaration with error 5681 at the position after it.
		if (isInvalidated) throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, "<jsp:declaration>"));

		Mark start = reader.mark();
		Mark stop = null;
		char[] data = null;
		if (!isJspDocument) {
			stop = reader.skipUntil( isXMLDeclaration ? XML_CLOSE_DECL : CLOSE_DECL );
			if (stop == null) { 
				throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, (isXMLDeclaration ? XML_CLOSE_DECL : CLOSE_DECL).substring(1)));
			}

			// create the jsp view for declarations
			parser.flushCharData();
			xmlViewer.addDeclaration(reader, start, stop);
			// data holds exactly the characters between the opener and the closer, excluding both.
			data = reader.getChars(start, stop);
		} else {
			// In a JSP document the body is read through XmlCdataProcessor
			XmlCdataProcessor xcp = new XmlCdataProcessor(reader, isXMLDeclaration ? XML_OPEN_DECL : OPEN_DECL, isXMLDeclaration ? XML_CLOSE_DECL : CLOSE_DECL);
			data = xcp.process();
			parser.flushCharData();
			reader.skipSpaces();
		}

		// stop is null for JSP documents, since that branch never assigns it.
		Generator gen = new DeclarationGenerator(data, start, stop);
		codeGen.addGenerator(gen, "ClassDeclarationPhase");
		return true;
	}

	class DeclarationGenerator extends Generator {
		char[] chars;

		public DeclarationGenerator(char[] chars, Mark start, Mark stop) {
			this.start = start;
			this.stop = stop;
			this.chars = chars;
		}

		@Override
		public boolean generate(ServletWriter writer, String phase) {
			// The stored text goes through JspUtil.removeQuotes before printing, and generate
			// always reports success.
			writer.printMultiLn(new String(JspUtil.removeQuotes(chars)));
			return true;
		}
	}
}
