/*
 * Serves servlets addressed by class name: the path info after the servlet path is turned into a
 * class name, and a matching .class file under one of the configured servlet roots is registered
 * with the servlet manager the first time it is requested. init reads the semicolon-separated
 * ServletRoot parameter, or falls back to WEB-INF/classes under the document base, trims each root
 * and adds explicit roots to the context class loader. At request time execute runs any filter
 * chain, then executeServlet calls findWrapper and delegates to what it returns. findWrapper
 * returns an already mapped servlet, the default servlet when there is no path info, or a newly
 * registered one. init must run before requests, since findWrapper reads the roots, separator and
 * manager that init sets.
 */
package jeus.servlet.servlets;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.StringTokenizer;

import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.deployment.descriptor.LoginConfig;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.ServletConfigImpl;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.engine.WebEngineFileNotFoundException;
import jeus.servlet.filter.FilterChainImpl;
import jeus.servlet.filter.FilterFactory;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.servlet.util.URLResolver;
import jeus.util.ExecutionContext;
import jeus.util.message.JeusMessageBundles;

public class WorkerServlet extends HttpServlet implements ExecutionWrapper {

	// Constants ============================
	public static final String NAME = "WorkerServlet";
	private static final FilterFactory FILTER_FACTORY = FilterFactory.getInstance();

	private static final char DEFAULT_PKG_SEP = '/';

	/**
	 * Root directories searched for class files; each root that passes the URL step in init ends
	 * with File.separator, so findWrapper can append a relative file path directly.
	 */
	private String[] servletRoots;
	private int numServletRoot;
	private ServletManager servletManager;
	/**
	 * Returned by findWrapper when the request has no path info.
	 */
	private ExecutionWrapper defaultServlet;
	/**
	 * Character in the path info that separates package segments; findWrapper replaces it with the
	 * file separator for the file path and with '.' for the class name.
	 */
	private char pkgSep = DEFAULT_PKG_SEP;
	private String securityPolicyID;
	private String securityDomain;
	private LoginConfig loginConfig;

	//-------------------------------------------------------------------------
	// Servlet impl
	//-------------------------------------------------------------------------

	@Override
	public void init() throws ServletException {
		Context context = (Context) getServletContext();
		securityPolicyID = context.getPolicyID();
		securityDomain = context.getSecurityDomain();
		loginConfig = context.getWebAppDesc().getLoginConfig();

		servletRoots = getServletRoot();

		// True only when the WEB-INF/classes fallback is used; that directory is then not added to
		// the class loader here, only explicit roots are.
		boolean defaultRoot = false;

		if (servletRoots == null) {
			servletRoots = new String[1];

			servletRoots[0] = context.getDocumentBase() + File.separator + "WEB-INF" + File.separator + "classes";
			// Add Default ServletRoot
			defaultRoot = true;
		}

		String packageSeparator = getInitParameter("PackageSeparator");
		if (packageSeparator != null) {
			// Only the first character of the parameter value is used.
			pkgSep = packageSeparator.charAt(0);
		} else {
			pkgSep = DEFAULT_PKG_SEP;
		}
		servletManager = context.getServletManager();

		defaultServlet = servletManager.getDefaultServlet();

		numServletRoot = servletRoots.length;

		for (int i = 0; i < numServletRoot; i++) {
			// Strips one trailing separator so that lastIndexOf below finds the separator before
			// the last directory name.
			if (servletRoots[i].endsWith(File.separator)) {
				servletRoots[i] = servletRoots[i].substring(0, servletRoots[i].length() - 1);
			}

			URL servletRootURL = null;

			try {
				int pos = servletRoots[i].lastIndexOf(File.separator);
				// A root with no separator is skipped, so it is neither given a trailing separator
				// nor added to the class path.
				if (pos < 0) {
					// Relative classpath patterns are not supported
					continue;
				}

				String baseDir = servletRoots[i].substring(0, pos);
				String realDir = servletRoots[i].substring(pos + 1);

				// Rebuilds the root as a directory URL: for a root /app/servlets, baseDir is /app
				// and realDir is servlets, and the URL path becomes the resolved base file plus
				// /servlets/ with a trailing slash.
				URL baseURL = URLResolver.resolve(baseDir);
				String protocol = baseURL.getProtocol();
				int port = baseURL.getPort();
				String host = baseURL.getHost();
				String file = baseURL.getFile();
				String classPath = file + "/" + realDir + "/";

				servletRootURL = new URL(protocol, host, port, classPath);
			} catch (MalformedURLException mue) {
				throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5._5008, new Object[]{servletRoots[i]}), mue);
			}

			// Restores a single trailing separator so findWrapper can append file paths directly.
			servletRoots[i] = servletRoots[i] + File.separator;
			if (!defaultRoot) {
				context.getContextLoader().addClassPath(servletRootURL);
			}
		}
	}

	/**
	 * return array of servlet root
	 */
	private String[] getServletRoot() {
		String servletroot = getInitParameter("ServletRoot");
		if (servletroot == null) {
			return null;
		}

		// Tokens are split on ';' and trimmed, so " /a ; /b" gives [/a, /b]; null is returned when
		// the parameter is absent or has no tokens, and init then uses the default root.
		StringTokenizer st = new StringTokenizer(servletroot, ";");
		int count = st.countTokens();
		if (count <= 0) {
			return null;
		}

		String[] roots = new String[count];

		count = 0;
		while (st.hasMoreTokens()) {
			roots[count] = st.nextToken();
			roots[count] = roots[count].trim();
			count++;
		}

		return roots;
	}

	//----------------------------------------------
	//          - Servlet Life Cycle
	//----------------------------------------------

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	private ExecutionWrapper findWrapper(HttpServletRequest request) throws ServletException, IOException {
		String servletPath;
		String pathInfo;
		ExecutionWrapper wrapper;
		// A missing dispatcher type is treated as a plain request.
		DispatcherType dispatcherType = request.getDispatcherType();
		if (dispatcherType == null) {
			dispatcherType = DispatcherType.REQUEST;
		}

		boolean isIncluded = dispatcherType == DispatcherType.INCLUDE;
		// For an include, the request's own paths describe the outer request, so the included
		// target's paths are read from the include attributes.
		if (isIncluded) {
			servletPath = (String) request.getAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH);
			pathInfo = (String) request.getAttribute(RequestDispatcher.INCLUDE_PATH_INFO);
		} else {
			servletPath = request.getServletPath();
			pathInfo = request.getPathInfo();
		}

		if (pathInfo == null) {
			wrapper = defaultServlet;
		} else {
			// With pkgSep '.', servlet path /servlet and path info /com.x.Hello, this gives file
			// path com/x/Hello, class name com.x.Hello and mapPath /servlet/com/x/Hello; with
			// pkgSep '/' the path info /com/x/Hello gives the same three values.
			String filePath = pathInfo.substring(1).replace(pkgSep, File.separatorChar);
			String fullQualifedClassName = pathInfo.substring(1).replace(pkgSep, '.');

			String mapPath;
			if (pkgSep != '/') {
				mapPath = servletPath + "/" + (pathInfo.substring(1).replace(pkgSep, '/'));
			} else {
				mapPath = servletPath + pathInfo;
			}

			// A class that has already been served is found here by its mapped path, so the file
			// lookup below runs only on first use.
			wrapper = servletManager.getServletByName(mapPath);

			if (wrapper == null) {
				boolean found = false;

				// Roots are tried in configuration order, and the first root holding the class
				// file wins.
				for (int i = 0; i < numServletRoot; i++) {
					String servletRoot = servletRoots[i];

					File f = new File(servletRoot + filePath + ".class");

					// isInsideRoot rejects a path info that, after segments such as .. are
					// normalized, would point at the root itself or outside it.
					if (isInsideRoot(servletRoot, f) && f.exists()) {
						ServletConfigImpl servletConfig = new ServletConfigImpl(servletManager.getContext(), mapPath);
						servletConfig.setServletClassName(fullQualifedClassName);
						wrapper = servletManager.addServlet(servletConfig, servletManager.getContext().getWebModuleDeployer(), false);
						servletManager.addMapping(mapPath, wrapper);

						// Rewrites the request held in the execution context as if it had been
						// mapped to the new servlet: path info is cleared and the servlet path
						// becomes mapPath, through the include attributes when included.
						HttpServletRequestImpl originalRequest = (HttpServletRequestImpl)
								ExecutionContext.getFromContextStacks("jeus.servlet.engine.request_instance");
						originalRequest.setExecutionWrapper(wrapper);
						originalRequest.setPathInfo(null);
						if (isIncluded) {
							originalRequest.setAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH, mapPath);
							originalRequest.setAttribute(RequestDispatcher.INCLUDE_PATH_INFO, null);
						} else {
							originalRequest.setServletPath(mapPath);
						}

						found = true;
						break;
					}
				}
				if (!found) {
					// No root holds the class, so the request URI is reported as not found.
					throw new WebEngineFileNotFoundException(request.getRequestURI());
				}
			}
		}
		return wrapper;
	}

	private static boolean isInsideRoot(String root, File f) {
		Path rootPath = new File(root).toPath().toAbsolutePath().normalize();
		Path filePath = f.toPath().toAbsolutePath().normalize();
		// Both paths are made absolute and normalized before comparing, so root /r/ and file
		// /r/../x.class gives /x.class, which does not start with /r; a file equal to the root is
		// also refused.
		return filePath.startsWith(rootPath) && !filePath.equals(rootPath);
	}

	@Override
	public String getName() {
		return getClass().getName();
	}

	@Override
	public String getClassName() {
		return getName();
	}

	@Override
	public boolean isResourceServlet() {
		return false;
	}

	@Override
	public void execute(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// Filters mapped for this request run first through the chain; when there is no chain,
		// executeServlet runs directly.
		FilterChainImpl filterChain = FILTER_FACTORY.createFilterChain(this, request);
		if (filterChain != null) {
			filterChain.doFilter(request, response);
		} else {
			executeServlet(request, response);
		}
	}

	@Override
	public void executeServlet(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		HttpServletRequest request;
		HttpServletResponse response;

		try {
			request = (HttpServletRequest) req;
			response = (HttpServletResponse) res;
		} catch (ClassCastException e) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5._5001));
		}

		// findWrapper throws when no class is found; a null result ends the request without
		// delegating.
		ExecutionWrapper wrapper = findWrapper(request);
		if (wrapper == null) {
			return;
		}

		// Servlet and I/O exceptions pass through unchanged; anything else, errors included, is
		// wrapped in a ServletException naming the request URI.
		try {
			wrapper.executeServlet(request, response);
		} catch (ServletException se) {
			throw se;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Throwable t) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5._5007, new Object[]{request.getRequestURI()}), t);
		}
	}

	@Override
	public ServletManager getServletManager() {
		return this.servletManager;
	}

	@Override
	public boolean isAsyncSupported() {
		return true;
	}

	@Override
	public String getSecurityDomain() {
		return securityDomain;
	}

	@Override
	public String getSecurityPolicyID() {
		return securityPolicyID;
	}

	@Override
	public LoginConfig getLoginConfig() {
		return loginConfig;
	}

	@Override
	public boolean isMandatory(HttpServletRequest request) {
		return WebModuleSecurityUtil.isMandatory(getSecurityPolicyID(), request);
	}

	@Override
	public void updateUnsuccessfulRequestStatistic() {
	}

	@Override
	public void updateSuccessfulRequestStatistic(long processingTime) {
	}
}
