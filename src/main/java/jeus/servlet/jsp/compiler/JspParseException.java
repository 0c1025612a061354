package jeus.servlet.jsp.compiler;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.oldparser.Mark;

/**
 * Thrown when a JSP page cannot be parsed; when the place in the page is known, the message starts with it.
 */
public class JspParseException extends JspEngineException {

	public JspParseException(String msg) {
		super(msg);
	}

	public JspParseException(Mark mark, String msg) {
		// The mark's text leads the message; with no mark the message is left as given.
		super(mark == null ? msg : mark + " " + msg);
	}
}
