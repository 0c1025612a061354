/*
 * Wraps an HTTP response so that getWriter hands back the wrapped response's writer, or null if
 * there is none, while getOutputStream always throws IllegalStateException; a non-HTTP response
 * fails the constructor's cast.
 */
package jeus.servlet.jsp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class JspIncludeResponseWrapper extends HttpServletResponseWrapper {
	public JspIncludeResponseWrapper(ServletResponse resp) {
		super((HttpServletResponse) resp);
	}

	public PrintWriter getWriter() throws IOException {
		ServletResponse res = this.getResponse();

		if (res != null)
			return res.getWriter();
		else
			return null;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		throw new IllegalStateException();
	}
}
