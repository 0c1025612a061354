/*
 * Runs a JSP for a request: after any filter chain, it works out the JSP URI from the servlet
 * path, path info and include attributes, registers the JSP with the servlet manager and executes
 * the resulting wrapper. With prefix mapping it rewrites the paths on the original request so the
 * JSP sees the combined path. Security and login data come from the web context, and request
 * statistics are not recorded.
 */
package jeus.servlet.servlets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.deployment.descriptor.LoginConfig;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.RequestUtil;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.engine.WebEngineFileNotFoundException;
import jeus.servlet.filter.FilterChainImpl;
import jeus.servlet.filter.FilterFactory;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.util.ExecutionContext;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Handles requests for JSPs by registering the requested JSP with the {@link ServletManager}
 * and delegating execution to the resulting wrapper.
 * @see ExecutionWrapper 
 * @see ExecutionContext 
 */
public class JspServlet implements ExecutionWrapper {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(JspServlet.class.getName());
    private static final FilterFactory FILTER_FACTORY = FilterFactory.getInstance();
    private final Context context;
    private final ServletManager servletManager;
    /**
     * When true, the JSP is addressed by servlet path plus path info instead of the servlet path
     * alone.
     */
    private final boolean prefixMapping;
    /**
     * Null when the two-argument constructor is used; passed through unchanged to each JSP config.
     */
    private final Map<String, String> initParams;
    /**
     * False until setAsyncSupported is called.
     */
    private boolean asyncSupported;

    public JspServlet(Context context, ServletManager servletManager) {
        this(context, servletManager, false, null);
    }

    public JspServlet(Context context, ServletManager servletManager, boolean prefixMapping, Map<String, String> initParams) {
        this.context = context;
        this.servletManager = servletManager;
        this.prefixMapping = prefixMapping;
        this.initParams = initParams;
    }

    @Override
    public String getName() {
        return "jeus.servlet.servlets.JspServlet";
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
        // A null chain means no filter applies, so the JSP runs directly.
        FilterChainImpl filterChain = FILTER_FACTORY.createFilterChain(this, request);
        if (filterChain != null) {
            filterChain.doFilter(request, response);
        } else {
            executeServlet(request, response);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        HttpServletRequest httpServletRequest;
        HttpServletResponse httpServletResponse;
        try {
            httpServletRequest = (HttpServletRequest) request;
            httpServletResponse = (HttpServletResponse) response;
        } catch (ClassCastException e) {
            // Only HTTP requests and responses can be served.
            throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5._5001));
        }
        String servletPath = httpServletRequest.getServletPath();
        String pathInfo = httpServletRequest.getPathInfo();

        DispatcherType dispatcherType = request.getDispatcherType();
        if (dispatcherType == null) {
            // A missing dispatcher type is handled as an ordinary request.
            dispatcherType = DispatcherType.REQUEST;
        }
        boolean isInclude = (dispatcherType == DispatcherType.INCLUDE);
        // Present only during an include; together with the INCLUDE type it selects the include
        // branch.
        String contextPath = (String) httpServletRequest.getAttribute(RequestDispatcher.INCLUDE_CONTEXT_PATH);

        String jspUri;

        if (isInclude && contextPath != null) {
            String includeUri = (String) httpServletRequest.getAttribute(RequestDispatcher.INCLUDE_REQUEST_URI);
            // Turns the included URI into the path used to find the JSP; a null result aborts the
            // include with an error.
            includeUri = RequestUtil.adjustRequestURI(contextPath, includeUri);
            if (includeUri == null) {
                throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5._5009));
            }
            jspUri = includeUri;

            // Example: servlet path "/jsp" and path info "/a/b.jsp" set the include servlet path
            // to "/jsp/a/b.jsp" and clear the include path info.
            if (prefixMapping && pathInfo != null) {
                // The attributes are set on the container's original request taken from the
                // context stack, not on the possibly wrapped request passed in.
                HttpServletRequestImpl orgreq = (HttpServletRequestImpl) ExecutionContext.getFromContextStacks("jeus.servlet.engine.request_instance");
                orgreq.setAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH, servletPath + pathInfo);
                orgreq.setAttribute(RequestDispatcher.INCLUDE_PATH_INFO, null);
            }
        } else {
            if (prefixMapping && pathInfo != null) {
                // Same combination as for includes, but the servlet path and path info of the
                // original request are rewritten directly.
                jspUri = servletPath + pathInfo;
                HttpServletRequestImpl orgreq = (HttpServletRequestImpl) ExecutionContext.getFromContextStacks("jeus.servlet.engine.request_instance");
                orgreq.setServletPath(jspUri);
                orgreq.setPathInfo(null);
            } else {
                jspUri = servletPath;
            }
        }

        if (servletManager.getJspEngine().getJspConfig().isFilenameCaseIgnored()) {
            // With case-insensitive file names, "/Index.JSP" becomes "/index.jsp", so both
            // spellings resolve to one JSP.
            jspUri = jspUri.toLowerCase();
        }

        // Set only after addJsp succeeds, so a file-not-found during registration can be told
        // apart from one thrown while the JSP runs.
        boolean userJspFound = false;
        String jspName = jspUri;
        try {
            ExecutionWrapper newServlet = servletManager.addJsp(
                    servletManager.createJspServletConfig(jspName, jspUri, initParams, null, false), false);
            userJspFound = true;
            newServlet.executeServlet(httpServletRequest, httpServletResponse);
        } catch (FileNotFoundException fnfe) {
            if (userJspFound) {
                // A missing file met while the JSP runs is passed on unchanged.
                throw fnfe;
            } else if (isInclude) {
                // A JSP missing at registration during an include raises the web engine's
                // not-found exception instead of a plain ServletException.
                throw new WebEngineFileNotFoundException(fnfe.getMessage(), true);
            } else {
                throw new ServletException(fnfe.getMessage(), fnfe);
            }
        } catch (Throwable t) {
            if (t instanceof ServletException)
                throw (ServletException) t;
            else if (t instanceof IOException)
                throw (IOException) t;
            else {
                String errmsg = JeusMessageBundles.getMessage(JeusMessage_WebContainer5._5006, new Object[]{jspUri});
                throw new ServletException(errmsg, t);
            }
        }
    }

    @Override
    public ServletManager getServletManager() {
        return servletManager;
    }

    @Override
    public boolean isAsyncSupported() {
        return asyncSupported;
    }

    @Override
    public String getSecurityDomain() {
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
        // Whether the request must be authenticated depends on the context's security policy ID.
        return WebModuleSecurityUtil.isMandatory(getSecurityPolicyID(), request);
    }

    @Override
    public void updateUnsuccessfulRequestStatistic() {

    }

    @Override
    public void updateSuccessfulRequestStatistic(long responseTime) {

    }

    public void setAsyncSupported(boolean asyncSupported) {
        this.asyncSupported = asyncSupported;
    }
}
