/*
 * Serves one JSP page run at a time. initialize binds the servlet, request, response and, when the
 * page asks for one, the HTTP session, and wraps the response in a buffered page writer. The
 * attribute methods route each scope to the page map, the request, the session or the servlet
 * context. pushBody and popBody stack body contents over the page writer, keeping the current
 * writer in the OUT attribute. forward, include and handlePageException dispatch through the
 * servlet context. release flushes the page buffer and drops every reference, leaving the object
 * ready for another initialize.
 */
package jeus.servlet.jsp;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

import jeus.servlet.jsp.el.VariableResolverImpl;

import org.apache.jasper.el.ExpressionEvaluatorImpl;
import org.apache.jasper.runtime.JspApplicationContextImpl;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspWriterImpl;
import org.apache.jasper.runtime.ServletResponseWrapperInclude;

/**
 * The page context of a JSP page compiled by the engine's own JSP compiler (handed out by {@link JspFactoryImpl}): the
 * four attribute scopes, the page's writer and the body contents pushed over it, include, forward and the error page.
 * The expression language objects come from the servlet context's JSP application context.
 */
public class PageContextImpl extends PageContext {
	private final JspFactory factory;

	/**
	 * Set by initialize and cleared by release; the scope methods use request and context without
	 * null checks, so they may only be called between the two.
	 */
	private Servlet servlet;
	private ServletConfig config;
	private ServletContext context;
	private ServletRequest request;
	private ServletResponse response;
	private HttpSession session;
	private String errorPageURL;

	/**
	 * Page scope, which also holds the implicit objects stored by initialize under the PageContext
	 * names.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * The writer over the response, always at the bottom of the writer stack.
	 */
	private PageWriter baseOut;
	/**
	 * The writer the page currently writes to: baseOut, or the body content pushed last.
	 */
	private JspWriter out;
	/**
	 * The writers below out, most recent first; popBody restores from here.
	 */
	private final Deque<JspWriter> enclosingWriters = new ArrayDeque<JspWriter>();
	/**
	 * Created on first use by getELContext and dropped by release, so each page run gets its own.
	 */
	private ELContext elContext;

	public PageContextImpl(JspFactory factory) {
		this.factory = factory;
	}

	@Override
	public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
			boolean needsSession, int bufferSize, boolean autoFlush)
			throws IOException, IllegalStateException, IllegalArgumentException {
		this.servlet = servlet;
		this.config = servlet.getServletConfig();
		this.context = config.getServletContext();
		this.request = request;
		this.response = response;
		this.errorPageURL = errorPageURL;
		// getSession creates a session if there is none; without needsSession, or for a non-HTTP
		// request, session stays null and any SESSION_SCOPE call fails in getSessionOrFail.
		if (needsSession && request instanceof HttpServletRequest) {
			this.session = ((HttpServletRequest) request).getSession();
		}

		baseOut = new PageWriter(response, bufferSize, autoFlush);
		out = baseOut;

		// The implicit objects go into page scope so getAttribute and findAttribute resolve them
		// by name; SESSION only when a session was bound.
		setAttribute(OUT, out);
		setAttribute(REQUEST, request);
		setAttribute(RESPONSE, response);
		if (session != null) {
			setAttribute(SESSION, session);
		}
		setAttribute(PAGE, servlet);
		setAttribute(CONFIG, config);
		setAttribute(PAGECONTEXT, this);
		setAttribute(APPLICATION, context);
	}

	@Override
	public void release() {
		try {
			// what the page wrote stays for the container to send
			if (baseOut != null) {
				baseOut.flushPageBuffer();
			}
		} catch (IOException ignored) {
			// the response is gone
		}
		// Cleared only after the flush, which still needs the writer and its response.
		servlet = null;
		config = null;
		context = null;
		request = null;
		response = null;
		session = null;
		errorPageURL = null;
		baseOut = null;
		out = null;
		enclosingWriters.clear();
		elContext = null;
		attributes.clear();
	}

	// ------------------------------------------------------------------ attributes

	@Override
	public void setAttribute(String name, Object value) {
		if (name == null) {
			throw new NullPointerException("attribute name");
		}
		// A null value removes the name, and only from page scope.
		if (value == null) {
			removeAttribute(name, PAGE_SCOPE);
		} else {
			attributes.put(name, value);
		}
	}

	@Override
	public void setAttribute(String name, Object value, int scope) {
		if (name == null) {
			throw new NullPointerException("attribute name");
		}
		// As in the one-scope form, null means removal, here from the given scope; for
		// SESSION_SCOPE that still fails when the page has no session.
		if (value == null) {
			removeAttribute(name, scope);
			return;
		}
		switch (scope) {
		case PAGE_SCOPE:
			attributes.put(name, value);
			break;
		case REQUEST_SCOPE:
			request.setAttribute(name, value);
			break;
		case SESSION_SCOPE:
			getSessionOrFail().setAttribute(name, value);
			break;
		case APPLICATION_SCOPE:
			context.setAttribute(name, value);
			break;
		default:
			throw new IllegalArgumentException("invalid scope " + scope);
		}
	}

	@Override
	public Object getAttribute(String name) {
		if (name == null) {
			throw new NullPointerException("attribute name");
		}
		// Only page scope is read here; findAttribute is the method that searches every scope.
		return attributes.get(name);
	}

	@Override
	public Object getAttribute(String name, int scope) {
		if (name == null) {
			throw new NullPointerException("attribute name");
		}
		switch (scope) {
		case PAGE_SCOPE:
			return attributes.get(name);
		case REQUEST_SCOPE:
			return request.getAttribute(name);
		case SESSION_SCOPE:
			return getSessionOrFail().getAttribute(name);
		case APPLICATION_SCOPE:
			return context.getAttribute(name);
		default:
			throw new IllegalArgumentException("invalid scope " + scope);
		}
	}

	@Override
	public Object findAttribute(String name) {
		if (name == null) {
			throw new NullPointerException("attribute name");
		}
		// Searches page, request, session, then application; the first non-null value wins. For
		// example, a name set in both request and application scope yields the request value. An
		// invalidated session counts as holding nothing.
		Object value = attributes.get(name);
		if (value != null) {
			return value;
		}
		value = request.getAttribute(name);
		if (value != null) {
			return value;
		}
		if (session != null) {
			try {
				value = session.getAttribute(name);
			} catch (IllegalStateException invalidated) {
				value = null;
			}
			if (value != null) {
				return value;
			}
		}
		return context.getAttribute(name);
	}

	@Override
	public void removeAttribute(String name) {
		if (name == null) {
			throw new NullPointerException("attribute name");
		}
		// Unlike the scoped form, this removes the name from all four scopes.
		attributes.remove(name);
		request.removeAttribute(name);
		if (session != null) {
			try {
				session.removeAttribute(name);
			} catch (IllegalStateException invalidated) {
				// nothing to remove from an invalidated session
			}
		}
		context.removeAttribute(name);
	}

	@Override
	public void removeAttribute(String name, int scope) {
		if (name == null) {
			throw new NullPointerException("attribute name");
		}
		switch (scope) {
		case PAGE_SCOPE:
			attributes.remove(name);
			break;
		case REQUEST_SCOPE:
			request.removeAttribute(name);
			break;
		case SESSION_SCOPE:
			getSessionOrFail().removeAttribute(name);
			break;
		case APPLICATION_SCOPE:
			context.removeAttribute(name);
			break;
		default:
			throw new IllegalArgumentException("invalid scope " + scope);
		}
	}

	@Override
	public int getAttributesScope(String name) {
		if (name == null) {
			throw new NullPointerException("attribute name");
		}
		if (attributes.get(name) != null) {
			return PAGE_SCOPE;
		}
		if (request.getAttribute(name) != null) {
			return REQUEST_SCOPE;
		}
		if (session != null) {
			try {
				if (session.getAttribute(name) != null) {
					return SESSION_SCOPE;
				}
			} catch (IllegalStateException invalidated) {
				// not in an invalidated session
			}
		}
		if (context.getAttribute(name) != null) {
			return APPLICATION_SCOPE;
		}
		// Found in no scope: 0 is none of the four scope constants.
		return 0;
	}

	@Override
	public Enumeration<String> getAttributeNamesInScope(int scope) {
		switch (scope) {
		case PAGE_SCOPE:
			return Collections.enumeration(attributes.keySet());
		case REQUEST_SCOPE:
			return request.getAttributeNames();
		case SESSION_SCOPE:
			return getSessionOrFail().getAttributeNames();
		case APPLICATION_SCOPE:
			return context.getAttributeNames();
		default:
			throw new IllegalArgumentException("invalid scope " + scope);
		}
	}

	/**
	 * Session-scope operations need a session bound by initialize; without one they throw
	 * IllegalStateException instead of a NullPointerException.
	 */
	private HttpSession getSessionOrFail() {
		if (session == null) {
			throw new IllegalStateException("the page has no session");
		}
		return session;
	}

	// ------------------------------------------------------------------ page objects

	@Override
	public JspWriter getOut() {
		return out;
	}

	@Override
	public HttpSession getSession() {
		return session;
	}

	@Override
	public Object getPage() {
		return servlet;
	}

	@Override
	public ServletRequest getRequest() {
		return request;
	}

	@Override
	public ServletResponse getResponse() {
		return response;
	}

	@Override
	public Exception getException() {
		// Jasper reads the throwable from the request; one that is not an Exception, such as an
		// Error, is wrapped in a JspException to fit the return type. Returns null when the
		// request carries none.
		Throwable t = JspRuntimeLibrary.getThrowable(request);
		if (t != null && !(t instanceof Exception)) {
			t = new JspException(t);
		}
		return (Exception) t;
	}

	@Override
	public ServletConfig getServletConfig() {
		return config;
	}

	@Override
	public ServletContext getServletContext() {
		return context;
	}

	// ------------------------------------------------------------------ dispatching

	@Override
	public void forward(String relativeUrlPath) throws ServletException, IOException {
		// JSP.4.5: a flushed buffer cannot be cleared any more
		try {
			// Both the current writer and the page buffer are cleared. A body content pushed with
			// a writer cannot be cleared either, and its IOException also ends up as the
			// IllegalStateException.
			out.clear();
			baseOut.clear();
		} catch (IOException e) {
			throw new IllegalStateException("the page buffer was flushed already", e);
		}
		ServletResponse target = response;
		// A page running inside an include holds Jasper's include wrapper; the forward must reach
		// the response beneath all such wrappers.
		while (target instanceof ServletResponseWrapperInclude) {
			target = ((ServletResponseWrapperInclude) target).getResponse();
		}
		String path = JspRuntimeLibrary.getContextRelativePath(request, relativeUrlPath);
		// The include servlet path is hidden from the forward target. The finally puts it back for
		// the including page, even when the forward throws.
		String includeServletPath = (String) request.getAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH);
		if (includeServletPath != null) {
			request.removeAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH);
		}
		try {
			context.getRequestDispatcher(path).forward(request, target);
		} finally {
			if (includeServletPath != null) {
				request.setAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH, includeServletPath);
			}
		}
	}

	@Override
	public void include(String relativeUrlPath) throws ServletException, IOException {
		// By default the current output is flushed before the include.
		include(relativeUrlPath, true);
	}

	@Override
	public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
		// Jasper performs the dispatch with the current writer out, so the included output goes
		// where the page is writing at that moment.
		JspRuntimeLibrary.include(request, response, relativeUrlPath, out, flush);
	}

	@Override
	public void handlePageException(Exception e) throws ServletException, IOException {
		handlePageException((Throwable) e);
	}

	@Override
	public void handlePageException(Throwable t) throws ServletException, IOException {
		if (t == null) {
			throw new NullPointerException("exception");
		}
		// With an error page, the standard error attributes are set and the request is forwarded.
		// If the forward throws IllegalStateException because the buffer was already flushed, the
		// error page is included instead.
		if (errorPageURL != null && errorPageURL.length() > 0) {
			request.setAttribute(EXCEPTION, t);
			request.setAttribute(RequestDispatcher.ERROR_STATUS_CODE,
					Integer.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
			if (request instanceof HttpServletRequest) {
				request.setAttribute(RequestDispatcher.ERROR_REQUEST_URI,
						((HttpServletRequest) request).getRequestURI());
			}
			request.setAttribute(RequestDispatcher.ERROR_SERVLET_NAME, config.getServletName());
			try {
				forward(errorPageURL);
			} catch (IllegalStateException committed) {
				include(errorPageURL);
			}
			// The dispatch to the error page may have set ERROR_EXCEPTION; it is removed only when
			// it holds this very throwable.
			Object errorException = request.getAttribute(RequestDispatcher.ERROR_EXCEPTION);
			if (errorException != null && errorException == t) {
				request.removeAttribute(RequestDispatcher.ERROR_EXCEPTION);
			}
			request.removeAttribute(RequestDispatcher.ERROR_STATUS_CODE);
			request.removeAttribute(RequestDispatcher.ERROR_REQUEST_URI);
			request.removeAttribute(RequestDispatcher.ERROR_SERVLET_NAME);
			request.removeAttribute(EXCEPTION);
			return;
		}

		// Without an error page, IOException, ServletException and unchecked throwables are
		// rethrown as they are, and anything else is wrapped.
		if (t instanceof IOException) {
			throw (IOException) t;
		}
		if (t instanceof ServletException) {
			throw (ServletException) t;
		}
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		Throwable rootCause = null;
		// A JspException or ELException with a cause is reported under its cause. For example, a
		// JspException "x" caused by a NullPointerException becomes
		// ServletException("javax.servlet.jsp.JspException: x") with that NullPointerException as
		// its root cause.
		if (t instanceof JspException || t instanceof javax.servlet.jsp.el.ELException) {
			rootCause = t.getCause();
		}
		if (rootCause != null) {
			throw new ServletException(t.getClass().getName() + ": " + t.getMessage(), rootCause);
		}
		throw new ServletException(t);
	}

	// ------------------------------------------------------------------ body contents

	@Override
	public BodyContent pushBody() {
		// A null writer makes the body buffer its content; pushBody(Writer) always returns a
		// BodyContentImpl, so the cast holds.
		return (BodyContent) pushBody(null);
	}

	@Override
	public JspWriter pushBody(Writer writer) {
		// The new body encloses the current writer, and the OUT attribute follows out so the
		// page's out object matches getOut.
		enclosingWriters.push(out);
		out = new BodyContentImpl(out, writer);
		setAttribute(OUT, out);
		return out;
	}

	@Override
	public JspWriter popBody() {
		// With nothing pushed, popBody falls back to the page writer instead of throwing.
		out = enclosingWriters.isEmpty() ? baseOut : enclosingWriters.pop();
		setAttribute(OUT, out);
		return out;
	}

	// ------------------------------------------------------------------ expression language

	@Override
	@SuppressWarnings("deprecation")
	public ExpressionEvaluator getExpressionEvaluator() {
		// A new evaluator is built on each call, over the expression factory of the servlet
		// context's JSP application context.
		return new ExpressionEvaluatorImpl(JspApplicationContextImpl.getInstance(context).getExpressionFactory());
	}

	@Override
	@SuppressWarnings("deprecation")
	public VariableResolver getVariableResolver() {
		return new VariableResolverImpl(this);
	}

	@Override
	public ELContext getELContext() {
		if (elContext == null) {
			elContext = JspApplicationContextImpl.getInstance(context).createELContext(this);
		}
		return elContext;
	}

	/**
	 * The page's writer: what the page wrote is moved to the response when the page context is released, without
	 * committing the response.
	 */
	private static final class PageWriter extends JspWriterImpl {
		PageWriter(ServletResponse response, int bufferSize, boolean autoFlush) {
			super(response, bufferSize, autoFlush);
		}

		/**
		 * Lets the enclosing class reach the writer's inherited flushBuffer, which release calls.
		 */
		void flushPageBuffer() throws IOException {
			flushBuffer();
		}
	}

	/**
	 * The body content of a tag: it keeps what is written in a buffer, or -- pushed with a writer (a fragment
	 * invoked with a writer) -- writes through to that writer.
	 */
	private static final class BodyContentImpl extends BodyContent {
		/**
		 * newLine writes this platform separator.
		 */
		private static final String LINE_SEPARATOR = System.getProperty("line.separator");

		/**
		 * Used only when writer is null; otherwise every write goes straight to writer.
		 */
		private final CharArrayWriter buffer = new CharArrayWriter();
		private final Writer writer;

		BodyContentImpl(JspWriter enclosingWriter, Writer writer) {
			super(enclosingWriter);
			this.writer = writer;
		}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			if (writer != null) {
				writer.write(cbuf, off, len);
			} else {
				buffer.write(cbuf, off, len);
			}
		}

		@Override
		public void write(int c) throws IOException {
			if (writer != null) {
				writer.write(c);
			} else {
				buffer.write(c);
			}
		}

		@Override
		public void write(String s, int off, int len) throws IOException {
			if (writer != null) {
				writer.write(s, off, len);
			} else {
				buffer.write(s, off, len);
			}
		}

		@Override
		public void newLine() throws IOException {
			write(LINE_SEPARATOR);
		}

		@Override
		public void print(boolean b) throws IOException {
			write(String.valueOf(b));
		}

		@Override
		public void print(char c) throws IOException {
			write(c);
		}

		@Override
		public void print(int i) throws IOException {
			write(String.valueOf(i));
		}

		@Override
		public void print(long l) throws IOException {
			write(String.valueOf(l));
		}

		@Override
		public void print(float f) throws IOException {
			write(String.valueOf(f));
		}

		@Override
		public void print(double d) throws IOException {
			write(String.valueOf(d));
		}

		@Override
		public void print(char[] s) throws IOException {
			write(s);
		}

		@Override
		public void print(String s) throws IOException {
			// A null string prints as "null", the same text print(Object) gives through
			// String.valueOf.
			write(s == null ? "null" : s);
		}

		@Override
		public void print(Object obj) throws IOException {
			write(String.valueOf(obj));
		}

		@Override
		public void println() throws IOException {
			newLine();
		}

		@Override
		public void println(boolean x) throws IOException {
			// Each println prints its value, then writes the line separator through newLine.
			print(x);
			newLine();
		}

		@Override
		public void println(char x) throws IOException {
			print(x);
			newLine();
		}

		@Override
		public void println(int x) throws IOException {
			print(x);
			newLine();
		}

		@Override
		public void println(long x) throws IOException {
			print(x);
			newLine();
		}

		@Override
		public void println(float x) throws IOException {
			print(x);
			newLine();
		}

		@Override
		public void println(double x) throws IOException {
			print(x);
			newLine();
		}

		@Override
		public void println(char[] x) throws IOException {
			print(x);
			newLine();
		}

		@Override
		public void println(String x) throws IOException {
			print(x);
			newLine();
		}

		@Override
		public void println(Object x) throws IOException {
			print(x);
			newLine();
		}

		@Override
		public void clear() throws IOException {
			// Content that has been written through cannot be taken back, so clear throws here,
			// while clearBuffer below does nothing in that case.
			if (writer != null) {
				throw new IOException("a body content written through to a writer cannot be cleared");
			}
			buffer.reset();
		}

		@Override
		public void clearBuffer() throws IOException {
			if (writer == null) {
				buffer.reset();
			}
		}

		@Override
		public void flush() throws IOException {
			if (writer != null) {
				writer.flush();
			} else {
				// BodyContent's own flush throws an IOException: a buffered body has no stream
				// behind it to flush.
				super.flush();
			}
		}

		@Override
		public void close() throws IOException {
			// A buffered body holds nothing to close, so its content stays readable after close.
			if (writer != null) {
				writer.close();
			}
		}

		@Override
		public int getRemaining() {
			// The buffer grows as needed, so no fixed remaining space is reported.
			return 0;
		}

		@Override
		public Reader getReader() {
			// When writing through, nothing was kept, so both getReader and getString return null.
			return writer == null ? new CharArrayReader(buffer.toCharArray()) : null;
		}

		@Override
		public String getString() {
			return writer == null ? buffer.toString() : null;
		}

		@Override
		public void writeOut(Writer out) throws IOException {
			// Copies the buffered content into out; content written through is already in its
			// writer, so nothing is copied.
			if (writer == null) {
				buffer.writeTo(out);
			}
		}
	}
}
