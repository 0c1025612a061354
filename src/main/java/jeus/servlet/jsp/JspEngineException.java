/*
 * A checked ServletException subtype with message, message-plus-cause and cause-only constructors
 * that pass straight to the superclass.
 */
package jeus.servlet.jsp;

import javax.servlet.ServletException;

public class JspEngineException extends ServletException {
	public JspEngineException(String msg) {
		super(msg);
	}

	public JspEngineException(String msg, Throwable exception) {
		super(msg, exception);
	}

	public JspEngineException(Throwable exception) {
		super(exception);
	}
}
