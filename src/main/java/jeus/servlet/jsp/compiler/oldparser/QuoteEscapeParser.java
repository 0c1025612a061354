/*
 * Recognizes the escape <\% in template text and turns it into a literal <%. The escape is
 * consumed, the unescaped text is appended to both the XML view and the parser's character buffer,
 * and the buffer is flushed with the escape's source range. On no match, false lets other parsers
 * try.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.io.IOException;

import jeus.servlet.jsp.JspEngineException;

final class QuoteEscapeParser extends Parser {

	private static String QUOTED_START_TAG = "<\\%";
	private static String QUOTED_END_TAG = "%\\>";
	private static String START_TAG = "<%";
	private static String END_TAG = "%>";

    public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		try {
			Mark start = reader.mark();
			if (reader.matches(QUOTED_START_TAG)) {
				reader.advance(QUOTED_START_TAG.length());
				Mark end = reader.mark();
				xmlViewer.appendText(START_TAG);
				parser.caw.write(START_TAG);
				parser.flushCharData(start, end);
				return true;
			}
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
		}

		return false;
	}
}
