/*
 * Creates and releases page contexts as PageContextImpl instances bound to this factory. Engine
 * specification version 1.2 is reported through one shared static info object.
 */
package jeus.servlet.jsp;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class JspFactoryImpl extends JspFactory {
	public PageContext getPageContext(Servlet servlet, ServletRequest request,
	                                  ServletResponse response, String errorPageURL,
	                                  boolean needsSession, int bufferSize, boolean autoflush) {
		try {
			// Any exception while building or initializing is printed to standard output and turns
			// into a null return, so callers must check for null.
			PageContext pc = new PageContextImpl(this);
			pc.initialize(servlet, request, response, errorPageURL,
					needsSession, bufferSize, autoflush);
			return pc;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return null;
		}
	}

	public void releasePageContext(PageContext pc) {
		// Release is left entirely to the context itself; nothing is pooled or reused here.
		pc.release();
	}

	static class JspEngineInfoImpl extends JspEngineInfo
	{
		public String getSpecificationVersion()
		{
			return "1.2";
		}
	}

	static JspEngineInfo info = new JspEngineInfoImpl();
	public JspEngineInfo getEngineInfo()
	{
		return info;
	}

	public JspApplicationContext getJspApplicationContext(ServletContext ctx) {
	  return null;
	}
}
