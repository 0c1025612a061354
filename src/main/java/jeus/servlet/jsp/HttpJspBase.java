package jeus.servlet.jsp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * The superclass of the servlets the engine's own JSP compiler generates: the servlet life cycle is handed to the
 * page's jspInit, _jspService and jspDestroy (JSP specification, JSP.11.1.1).
 */
public abstract class HttpJspBase extends HttpServlet implements HttpJspPage {

	/**
	 * Final, so a page cannot bypass jspInit, jspDestroy or _jspService. Pages override those
	 * three instead.
	 */
	@Override
	public final void init(ServletConfig config) throws ServletException {
		// super.init must come first so getServletConfig and getServletContext work inside
		// jspInit.
		super.init(config);
		jspInit();
	}

	@Override
	public final void destroy() {
		jspDestroy();
	}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Every HTTP method goes to _jspService, because overriding this method bypasses
		// HttpServlet's dispatch to doGet and doPost.
		_jspService(request, response);
	}

	public void jspInit() {
	}

	public void jspDestroy() {
	}

	public abstract void _jspService(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
}
