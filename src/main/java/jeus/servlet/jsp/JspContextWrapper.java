/*
 * Presents a JspContext as a PageContext whose page scope is private. Page-scope attributes live
 * in a local Hashtable. Request, session and application scopes go to the wrapped context, as do
 * request, response, output, forwarding and error handling. Lookups that span scopes check the
 * local table first and then defer to the wrapped context, so a local entry hides one of the same
 * name elsewhere. The variable resolver is built over the wrapper itself rather than taken from
 * the wrapped context.
 */
package jeus.servlet.jsp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

import jeus.servlet.jsp.el.VariableResolverImpl;

public class JspContextWrapper extends PageContext {
	private PageContext org;
	private Hashtable localAttributes;

	private VariableResolver variableResolver = null;

	public JspContextWrapper(JspContext org) {
		// The cast assumes the given context is a PageContext; any other JspContext fails here
		// with a ClassCastException.
		this.org = (PageContext) org;
		localAttributes = new Hashtable();

		// Given this wrapper, not the wrapped context; getVariableResolver hands out this same
		// instance.
		variableResolver = new VariableResolverImpl(this);
	}

	public void setAttribute(String name, Object value) {
		// A null value is treated as removal, and removeAttribute(name) also clears the request,
		// session and application scopes, so setting null here reaches beyond page scope.
		if (value == null) {
			removeAttribute(name);
		} else {
			localAttributes.put(name, value);
		}
	}

	public void setAttribute(String name, Object value, int scope) {
		if (scope == PageContext.PAGE_SCOPE) {
			setAttribute(name, value);
		}
		else {
			org.setAttribute(name, value, scope);
		}
	}

	public Object getAttribute(String name) {
		return getAttribute(name, PageContext.PAGE_SCOPE);
	}

	public Object getAttribute(String name, int scope) {
		// Hashtable rejects null keys with a NullPointerException, so a null name short-circuits
		// to null instead.
		if (name == null) {
			return null;
		}

		if (scope == PageContext.PAGE_SCOPE) {
			return localAttributes.get(name);
		} else {
			return org.getAttribute(name, scope);
		}
	}

	public Object findAttribute(String name) {
		if (name == null) {
			return null;
		}

		// A local page attribute wins; otherwise the wrapped context runs its own search over its
		// scopes, which includes its own page scope.
		Object o = localAttributes.get(name);
		if (o != null) {
			return o;
		} else {
			return org.findAttribute(name);
		}
	}

	public void removeAttribute(String name) {
		localAttributes.remove(name);

		// The wrapped context's page scope is left alone; only its request, session and
		// application scopes are cleared.
		org.removeAttribute(name, PageContext.REQUEST_SCOPE);
		org.removeAttribute(name, PageContext.SESSION_SCOPE);
		org.removeAttribute(name, PageContext.APPLICATION_SCOPE);
	}

	public void removeAttribute(String name, int scope) {
		if (scope == PageContext.PAGE_SCOPE) {
			localAttributes.remove(name);
			return;
		} else {
			org.removeAttribute(name, scope);
		}
	}

	public int getAttributesScope(String name) {
		// A local hit reports PAGE_SCOPE; otherwise the wrapped context decides, and it may also
		// report its own page scope.
		if (localAttributes.get(name) != null) {
			return PageContext.PAGE_SCOPE;
		}
		return org.getAttributesScope(name);
	}

	public Enumeration getAttributeNamesInScope(int scope) {
		if (scope == PageContext.PAGE_SCOPE) {
			// Enumerates only the local table's keys; page-scope names held by the wrapped context
			// are not included.
			return localAttributes.keys();
		} else {
			return org.getAttributeNamesInScope(scope);
		}
	}

	public void initialize(Servlet servlet, ServletRequest request,
	                       ServletResponse response, String errorPageURL, boolean needsSession,
	                       int bufferSize, boolean autoFlush)
			throws IOException, IllegalStateException, IllegalArgumentException {
	}

	public void release() {
	}

	// ----------------------------------------------------------------------
	// API implemented by underlying real PageContext
	// ----------------------------------------------------------------------

	public HttpSession getSession() {
		return org.getSession();
	}

	public Object getPage() {
		return org.getPage();
	}

	public ServletRequest getRequest() {
		return org.getRequest();
	}

	public ServletResponse getResponse() {
		return org.getResponse();
	}

	public Exception getException() {
		return org.getException();
	}

	public ServletConfig getServletConfig() {
		return org.getServletConfig();
	}

	public ServletContext getServletContext() {
		return org.getServletContext();
	}

	public void forward(String relativeUrlPath)
			throws ServletException, IOException {
		org.forward(relativeUrlPath);
	}

	public void include(String relativeUrlPath)
			throws ServletException, IOException {
		org.include(relativeUrlPath);
	}

	public void include(String relativeUrlPath, boolean flush)
			throws ServletException, IOException {
		org.include(relativeUrlPath, flush);
	}

	public void handlePageException(Exception ex)
			throws ServletException, IOException {
		org.handlePageException(ex);
	}

	public void handlePageException(Throwable t)
			throws ServletException, IOException {
		org.handlePageException(t);
	}

	public JspWriter getOut() {
		return org.getOut();
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		return org.getExpressionEvaluator();
	}

	/**
	 * Returns the resolver built in the constructor rather than the wrapped context's, so callers
	 * get the one created over this wrapper.
	 */
	public VariableResolver getVariableResolver() {
		return variableResolver;
	}

	public ELContext getELContext() {
		// TODO: for ELContext
		return null;
	}
}
