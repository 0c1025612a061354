/*
 * Parses the body part of an action element that may hold `<jsp:body>`. `parse` handles three
 * shapes: an empty `<jsp:body/>`, an explicit `<jsp:body>…</jsp:body>`, and a bare body that runs
 * to the enclosing end tag. In each shape it ends past the enclosing end tag. Nested content is
 * parsed by the shared JspParser while `parentGen` sits on the code generator's parent stack, and
 * the final reader position is stored as `parentGen.stop`.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

final class JspbodyParser extends Parser {

	static final String JSPBODY_START = "<jsp:body>";
	static final String JSPBODY_END = "</jsp:body>";
	static final String JSPBODY_ONLY = "<jsp:body/>";
	
	public JspbodyParser() {
	}

	public JspbodyParser(boolean _isInvalidated) {
		super(_isInvalidated);
	}

	/**
	 * Both match helpers skip leading spaces and restore the reader when nothing matches.
	 */
	public boolean matchJspBodyStart(JspReader reader) {
		Mark jspbodyStart = reader.mark();
		reader.skipSpaces();
		if (reader.matches(JSPBODY_START)) {
			reader.advance(JSPBODY_START.length());
			return true;
		} else {
			reader.reset(jspbodyStart);
			return false;
		}
	}

	public boolean matchEmptyJspBody(JspReader reader) {
		Mark jspbodyStart = reader.mark();
		reader.skipSpaces();
		if (reader.matches(JSPBODY_ONLY)) {
			reader.advance(JSPBODY_ONLY.length());
			return true;
		} else {
			reader.reset(jspbodyStart);
			return false;
		}
	}

	/**
	 * Either form is accepted, but only `<jsp:body>` is consumed; `<jsp:body/>` stays in the
	 * reader with the skipped spaces already passed.
	 */
	public boolean match(JspReader reader) {
		Mark jspbodyStart = reader.mark();
		reader.skipSpaces();
		if (reader.matches(JSPBODY_START) || reader.matches(JSPBODY_ONLY)) {
			if (reader.matches(JSPBODY_START)) {
				reader.advance(JSPBODY_START.length());
			}
		} else {
			reader.reset(jspbodyStart);
			return false;
		}
		
		return true;
	}

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		
		if (!match(reader)) {
			return false;
		}
		
		// An invalidated parser rejects `<jsp:body>` unless the code generator reports an existing
		// root.
		if (isInvalidated && !codeGen.getExistRoot()) {
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, JSPBODY_START));
		}
		return true;
		
	}


	public static void parse(Parser parentParser, JspXmlViewer xmlViewer, JspReader reader, JspParser parser, CodeGenerator codeGen, Generator parentGen, String enclosingTagName, Vector parserSet, Vector notAcceptSet, boolean jspAttributeExist) throws JspEngineException {
		
		Mark tagStart = reader.mark();

		reader.skipSpaces();
		Mark jspBodyStart = reader.mark();

		String enclosingStartTag = "<" + enclosingTagName + ">";
		String enclosingEndTag = "</" + enclosingTagName + ">";

		// With an empty body there is nothing to parse; the reader moves on to the enclosing end
		// tag, and a missing end tag is reported at the element's start.
		if (reader.matches(JSPBODY_ONLY)) {
			reader.advance(JSPBODY_ONLY.length());
			if (reader.skipUntil(enclosingEndTag) == null) {
				throw new JspParseException(tagStart, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, enclosingStartTag));
			}
			
			parser.flushCharData();
			return;
		}

		String until = null;
		if (reader.matches(JSPBODY_START)) {
			reader.advance(JSPBODY_START.length());
			until = JSPBODY_END;
		} else {
			until = enclosingEndTag;
			if (jspAttributeExist) {
				if(reader.matches(until)) {
					reader.advance(until.length());
				} else if (reader.skipUntil(until) == null) {
					throw new JspParseException(tagStart, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, until));
				}
				
				parser.flushCharData();
				return;
			} else {
				reader.reset(tagStart);
			}
		}

		// Look-ahead only: it confirms `</jsp:body>` exists before parsing, then the reader is
		// rewound to `m`.
		Mark m = reader.mark();

		if (until.equals(JSPBODY_END) && (reader.skipUntil(JSPBODY_END) == null)) {
			throw new JspParseException(jspBodyStart, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, JSPBODY_START));
		}

		reader.reset(m);

		codeGen.pushParentGeneratorStack(parentGen);

		parser.parse(parentParser, until, parserSet, notAcceptSet, true);
		parser.flushCharData();
		
		codeGen.popParentGeneratorStack();
		
		reader.skipSpaces();

		// After `</jsp:body>`, any text up to the enclosing end tag is skipped, not parsed.
		if (until.equals(JSPBODY_END)) {
			if (!reader.matches(JSPBODY_END)) {
				throw new JspParseException(tagStart, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, JSPBODY_START));
			} else {
				reader.advance(JSPBODY_END.length());
			}

			if (reader.skipUntil(enclosingEndTag) == null) {
				throw new JspParseException(tagStart, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, enclosingStartTag));
			}
		} else {
			if(!reader.matches(enclosingEndTag)) { 
				throw new JspParseException(tagStart, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, enclosingStartTag));
			}
			reader.advance(enclosingEndTag.length());
		}

		// Marks where the enclosing element ends for the parent generator.
		parentGen.stop = reader.mark();
	}
}
