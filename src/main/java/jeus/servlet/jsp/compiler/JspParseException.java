package jeus.servlet.jsp.compiler;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.oldparser.Mark;

/**
 * Thrown when a JSP page cannot be parsed; when the place in the page is known, the message starts with it.
 */
public class JspParseException extends JspEngineException {
	private final Mark mark;

	public JspParseException(String msg) {
		super(msg);
		this.mark = null;
	}

	public JspParseException(Mark mark, String msg) {
		super(mark == null ? msg : mark + " " + msg);
		this.mark = mark;
	}

	/**
	 * Where in the page the error was found, or null.
	 */
	public Mark getMark() {
		return mark;
	}
}
