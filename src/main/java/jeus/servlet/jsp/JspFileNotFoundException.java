/*
 * A checked ServletException carrying the given path as its message.
 */
package jeus.servlet.jsp;

import javax.servlet.ServletException;

public class JspFileNotFoundException extends ServletException {
	public JspFileNotFoundException(String path) {
		super(path);
	}
}
