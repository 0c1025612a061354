/*
 * Serves the files and directory listings of one web context for GET, HEAD and POST. It also acts
 * as the context's execution wrapper, so the engine can run it through the mapped filter chain.
 * serveResource builds a context-relative path from the request, or from the include attributes,
 * and applies the deny-download rules. It then resolves the path through the context and
 * redirects, lists, answers 304 or streams the file. The context field is set in init, and every
 * request and wrapper method that reads it relies on init having run first.
 */
package jeus.servlet.servlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.LoginConfig;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.engine.WebEngineFileNotFoundException;
import jeus.servlet.filter.FilterChainImpl;
import jeus.servlet.filter.FilterFactory;
import jeus.servlet.security.WebModuleSecurityUtil;

/**
 * The servlet that serves the static resources of a web application (the default
 * servlet of a context, unless the application maps one to "/").
 * <p>
 * The resource is the file of the context-relative path of the request, looked up in
 * the document base, the aliased directories and the META-INF/resources of the
 * libraries. The content type comes from the MIME mappings of the context; the
 * Last-Modified header is set, and a GET or HEAD whose If-Modified-Since is not older
 * than the file is answered with 304. A directory is listed only if it is under one of
 * the allow-indexing directories of jeus-web-dd.xml; files, extensions and directories
 * of deny-download are refused. Welcome files are resolved by the servlet mapping
 * before a request reaches this servlet.
 */
public class ResourceServlet extends HttpServlet implements ExecutionWrapper {
	private static final long serialVersionUID = 70L;

	/**
	 * Shared by all instances; execute asks it for the filter chain of each request.
	 */
	private static final FilterFactory FILTER_FACTORY = FilterFactory.getInstance();

	/**
	 * Size of the byte or char array that each copy or listing write allocates per call.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Transient, so after deserialization it stays null until init runs again, and every lookup
	 * through it would fail.
	 */
	private transient Context context;

	@Override
	public void init() throws ServletException {
		// The cast requires the engine to pass its own Context as the servlet context; any other
		// implementation makes init throw ClassCastException.
		context = (Context) getServletContext();
	}

	// ------------------------------------------------------------------
	// HTTP methods
	// ------------------------------------------------------------------

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		serveResource(request, response, true);
	}

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// HEAD runs every check and sets every header that GET does; content=false only stops
		// before the file is opened.
		serveResource(request, response, false);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is answered exactly like GET.
		serveResource(request, response, true);
	}

	private void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content)
			throws ServletException, IOException {
		// Computed once because it changes both where the path is read from and how a failure is
		// reported.
		final boolean included = isIncluded(request);
		final String path = getRelativePath(request, included);

		// Refusal is decided on the request path before the file is resolved, so a denied path
		// gets 403 whether or not the file exists.
		if (isDownloadDenied(path)) {
			if (included) {
				// An included servlet cannot set the status of the response, so the include itself
				// is failed.
				throw new WebEngineFileNotFoundException(path);
			}
			response.sendError(HttpServletResponse.SC_FORBIDDEN, request.getRequestURI());
			return;
		}

		// A null real path is treated like a missing file.
		final String realPath = context.getRealPathInternal(path, true, null);
		final File file = realPath != null ? new File(realPath) : null;
		// A path ending in '/' must name a directory: /a.txt/ gives 404 even when a.txt exists.
		if (file == null || !file.exists() || path.endsWith("/") && !file.isDirectory()) {
			notFound(path, request, response, included);
			return;
		}

		if (file.isDirectory()) {
			if (!path.endsWith("/")) {
				if (included) {
					throw new WebEngineFileNotFoundException(path);
				}
				// Adds the slash and keeps the query string, so relative links in the listing
				// resolve inside the directory: /app/docs?x=1 becomes /app/docs/?x=1.
				final StringBuilder location = new StringBuilder(request.getRequestURI()).append('/');
				if (request.getQueryString() != null) {
					location.append('?').append(request.getQueryString());
				}
				response.sendRedirect(location.toString());
				return;
			}

			// A directory outside every allow-indexing prefix is answered as not found, not as
			// forbidden.
			if (!isIndexingAllowed(path)) {
				notFound(path, request, response, included);
				return;
			}
			serveDirectoryListing(request, response, path, file, content, included);
			return;
		}

		// An included resource writes into the including response, so none of these headers is set
		// for it.
		if (!included) {
			final long lastModified = file.lastModified();
			// an error page is the body of an error response, not a resource the client can cache
			if (lastModified > 0 && request.getDispatcherType() != DispatcherType.ERROR) {
				long ifModifiedSince;
				try {
					// An unparseable If-Modified-Since makes getDateHeader throw
					// IllegalArgumentException; it is then ignored like an absent header.
					ifModifiedSince = request.getDateHeader("If-Modified-Since");
				} catch (IllegalArgumentException e) {
					ifModifiedSince = -1;
				}
				// Both times are cut to whole seconds because HTTP dates carry none: a file time
				// of 10500 ms and a header of 10000 ms both give 10, so 304 is sent.
				if (ifModifiedSince != -1 && lastModified / 1000 <= ifModifiedSince / 1000) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					// The 304 carries Last-Modified and nothing else; no length or body follows.
					response.setDateHeader("Last-Modified", lastModified);
					return;
				}
				response.setDateHeader("Last-Modified", lastModified);
			}

			// The type is looked up from the file's real name; an unmapped extension leaves the
			// content type unset.
			final String contentType = context.getMimeType(file.getName());
			if (contentType != null) {
				response.setContentType(contentType);
			}
			// The length is the size on disk at this moment; the long variant allows sizes past
			// the int range.
			response.setContentLengthLong(file.length());
		}

		if (!content) {
			return;
		}

		// Closed in finally, so the file handle is released even when a write fails partway
		// through.
		final InputStream in = new FileInputStream(file);
		try {
			copy(in, response);
		} finally {
			in.close();
		}
	}

	/**
	 * A missing resource is answered with 404; an included one fails the include.
	 */
	private static void notFound(String path, HttpServletRequest request, HttpServletResponse response,
			boolean included) throws IOException {
		if (included) {
			throw new WebEngineFileNotFoundException(path);
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
	}

	private static boolean isIncluded(HttpServletRequest request) {
		// Either test is enough; the attribute check also matches a request that carries the
		// include URI under another dispatcher type.
		return request.getDispatcherType() == DispatcherType.INCLUDE
				|| request.getAttribute(RequestDispatcher.INCLUDE_REQUEST_URI) != null;
	}

	/**
	 * @return the context-relative path of the requested resource
	 */
	private static String getRelativePath(HttpServletRequest request, boolean included) {
		String servletPath;
		String pathInfo;
		// During an include, the request's own servlet path and path info describe the including
		// resource, so the target's path is read from the attributes.
		if (included) {
			servletPath = (String) request.getAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH);
			pathInfo = (String) request.getAttribute(RequestDispatcher.INCLUDE_PATH_INFO);
		} else {
			servletPath = request.getServletPath();
			pathInfo = request.getPathInfo();
		}

		final StringBuilder path = new StringBuilder();
		if (servletPath != null) {
			path.append(servletPath);
		}
		if (pathInfo != null) {
			path.append(pathInfo);
		}
		// The result always starts with '/': both parts null gives "/", and "img" plus "/a.png"
		// gives "/img/a.png".
		if (path.length() == 0 || path.charAt(0) != '/') {
			path.insert(0, '/');
		}
		return path.toString();
	}

	/**
	 * Writes the resource through the output stream of the response, or through its
	 * writer if the writer is already in use.
	 */
	private static void copy(InputStream in, HttpServletResponse response) throws IOException {
		OutputStream out = null;
		try {
			// getOutputStream throws IllegalStateException once getWriter has been used, which
			// leaves out null and selects the writer branch.
			out = response.getOutputStream();
		} catch (IllegalStateException e) {
			// the writer is in use (e.g. a JSP includes the resource)
		}

		if (out != null) {
			final byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			// Copies until read returns -1; flushing is left to the response.
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
		} else {
			final PrintWriter writer = response.getWriter();
			// The file's bytes are decoded with the response's character encoding before the
			// writer encodes them again.
			final Reader reader = new InputStreamReader(in, response.getCharacterEncoding());
			final char[] buffer = new char[BUFFER_SIZE];
			int n;
			while ((n = reader.read(buffer)) >= 0) {
				writer.write(buffer, 0, n);
			}
		}
	}

	// ------------------------------------------------------------------
	// jeus-web-dd.xml: deny-download, allow-indexing
	// ------------------------------------------------------------------

	private boolean isDownloadDenied(String path) {
		final ContextDescriptor contextDescriptor = context.getContextDescriptor();
		// With no descriptor or no deny-download entries, nothing is denied.
		if (contextDescriptor == null) {
			return false;
		}
		final Map<String, List<String>> denyDownload = contextDescriptor.getDenyDownload();
		if (denyDownload == null || denyDownload.isEmpty()) {
			return false;
		}

		final List<String> files = denyDownload.get("file");
		if (files != null) {
			for (String file : files) {
				// A file entry must equal the whole path, with a missing leading '/' added:
				// "secret.txt" denies /secret.txt but not /a/secret.txt.
				final String denied = file.startsWith("/") ? file : "/" + file;
				if (path.equals(denied)) {
					return true;
				}
			}
		}

		final List<String> extensions = denyDownload.get("extension");
		if (extensions != null) {
			final int slash = path.lastIndexOf('/');
			final int period = path.lastIndexOf('.');
			// Only a dot in the last segment counts: /a.b/c has no extension, and /x/y.JSP gives
			// "JSP", compared without case.
			if (period > slash) {
				final String extension = path.substring(period + 1);
				for (String denied : extensions) {
					if (extension.equalsIgnoreCase(denied)) {
						return true;
					}
				}
			}
		}

		final List<String> directories = denyDownload.get("directory");
		if (directories != null) {
			for (String directory : directories) {
				// directories are kept as "/dir/"
				if (path.startsWith(directory)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same prefix test as deny-download; with no descriptor or no list, no directory may
	 * be listed.
	 */
	private boolean isIndexingAllowed(String directoryPath) {
		final ContextDescriptor contextDescriptor = context.getContextDescriptor();
		if (contextDescriptor == null) {
			return false;
		}
		final List<String> allowIndexing = contextDescriptor.getAllowIndexing();
		if (allowIndexing == null) {
			return false;
		}
		for (String directory : allowIndexing) {
			// directories are kept as "/dir/"
			if (directoryPath.startsWith(directory)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------
	// directory listing
	// ------------------------------------------------------------------

	private void serveDirectoryListing(HttpServletRequest request, HttpServletResponse response, String path,
			File directory, boolean content, boolean included) throws IOException {
		final String contextPath = request.getContextPath();
		// Links in a top-level listing carry the context path; inside an include they stay
		// context-relative.
		final String directoryURI = (included ? "" : contextPath) + path;

		final StringBuilder html = new StringBuilder(1024);
		html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\r\n");
		html.append("<HTML>\r\n<HEAD>\r\n<TITLE>Directory Listing For ").append(escape(path)).append("</TITLE>\r\n");
		html.append("</HEAD>\r\n<BODY>\r\n");
		html.append("<H1>Directory Listing For ").append(escape(path)).append("</H1>\r\n<HR>\r\n");
		html.append("<TABLE width=\"100%\" cellspacing=\"0\" cellpadding=\"5\">\r\n");
		html.append("<TR><TD align=\"left\"><B>Name</B></TD><TD align=\"right\"><B>Size</B></TD>");
		html.append("<TD align=\"right\"><B>Last Modified</B></TD></TR>\r\n");

		if (!path.equals("/")) {
			// Drops the trailing '/' and cuts after the previous one, so /a/b/ gives /a/; the root
			// has no parent row.
			String parent = path.substring(0, path.length() - 1);
			parent = parent.substring(0, parent.lastIndexOf('/') + 1);
			html.append("<TR><TD align=\"left\"><A href=\"").append(escape((included ? "" : contextPath) + parent));
			html.append("\">..</A></TD><TD></TD><TD></TD></TR>\r\n");
		}

		// SimpleDateFormat is not thread-safe, so each listing builds its own.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		// listFiles returns null on an I/O error, and the table is then left empty.
		final File[] children = directory.listFiles();
		if (children != null) {
			// File's natural order compares pathnames, so directories and files are mixed in name
			// order.
			Arrays.sort(children);
			for (File child : children) {
				final String name = child.getName();
				// At the root, WEB-INF and META-INF are hidden in any letter case.
				if (path.equals("/") && (name.equalsIgnoreCase("WEB-INF") || name.equalsIgnoreCase("META-INF"))) {
					continue;
				}
				// Each entry goes through the deny-download rules that a request for it would
				// meet, so anything refused is not listed; directories get a '/' to match
				// directory entries.
				if (isDownloadDenied(path + name + (child.isDirectory() ? "/" : ""))) {
					continue;
				}

				final String displayName = child.isDirectory() ? name + "/" : name;
				// The href is URL-encoded and then HTML-escaped, while the visible name is only
				// escaped.
				html.append("<TR><TD align=\"left\"><A href=\"").append(escape(directoryURI + encodeName(name)));
				if (child.isDirectory()) {
					html.append('/');
				}
				html.append("\">").append(escape(displayName)).append("</A></TD>");
				html.append("<TD align=\"right\">").append(child.isDirectory() ? "-" : String.valueOf(child.length()));
				html.append("</TD><TD align=\"right\">").append(dateFormat.format(new Date(child.lastModified())));
				html.append("</TD></TR>\r\n");
			}
		}

		html.append("</TABLE>\r\n<HR>\r\n</BODY>\r\n</HTML>\r\n");

		// The page is encoded once as UTF-8, so Content-Length equals the byte count under the
		// charset declared next.
		final byte[] bytes = html.toString().getBytes("UTF-8");
		if (!included) {
			response.setContentType("text/html;charset=UTF-8");
			response.setContentLength(bytes.length);
		}
		if (!content) {
			return;
		}

		ServletOutputStream out = null;
		try {
			// Falls back to the writer when it is already in use, as in copy.
			out = response.getOutputStream();
		} catch (IllegalStateException e) {
			// the writer is in use
		}
		if (out != null) {
			out.write(bytes);
		} else {
			response.getWriter().write(html.toString());
		}
	}

	private static String encodeName(String name) {
		try {
			// URLEncoder turns spaces into '+', which in a path is a literal plus, so they become
			// %20: "my file.txt" gives my%20file.txt.
			return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 must be supported by every Java platform, so this branch is not reached in
			// practice.
			return name;
		}
	}

	/**
	 * Replaces <, >, & and double quotes with entities; single quotes are kept, and every
	 * attribute in the listing is double-quoted.
	 */
	private static String escape(String text) {
		final StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '&':
					escaped.append("&amp;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	// ------------------------------------------------------------------
	// ExecutionWrapper
	// ------------------------------------------------------------------

	@Override
	public String getName() {
		// The class name serves as both the wrapper's name and its class name.
		return getClass().getName();
	}

	@Override
	public String getClassName() {
		return getName();
	}

	@Override
	public boolean isResourceServlet() {
		return true;
	}

	@Override
	public void execute(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// A null chain means no filter is mapped, and the servlet runs directly.
		FilterChainImpl filterChain = FILTER_FACTORY.createFilterChain(this, request);
		if (filterChain != null) {
			filterChain.doFilter(request, response);
		} else {
			executeServlet(request, response);
		}
	}

	@Override
	public void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// HttpServlet.service dispatches by method to doGet, doHead or doPost; any other method
		// gets HttpServlet's default handling.
		service(request, response);
	}

	@Override
	public ServletManager getServletManager() {
		return context.getServletManager();
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public String getSecurityDomain() {
		// The security domain, policy and login config all come from the context, so resources
		// fall under the application's security settings.
		return context.getSecurityDomain();
	}

	@Override
	public String getSecurityPolicyID() {
		return context.getPolicyID();
	}

	@Override
	public LoginConfig getLoginConfig() {
		return context.getWebAppDesc().getLoginConfig();
	}

	@Override
	public boolean isMandatory(HttpServletRequest request) {
		return WebModuleSecurityUtil.isMandatory(getSecurityPolicyID(), request);
	}

	/**
	 * No statistics are kept for resource requests; both hooks are empty.
	 */
	@Override
	public void updateUnsuccessfulRequestStatistic() {
	}

	@Override
	public void updateSuccessfulRequestStatistic(long processingTime) {
	}
}
