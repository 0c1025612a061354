package jeus.servlet.engine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.deployment.descriptor.LoginConfig;

/**
 * The execution wrapper mapped to a path that names a directory of the web application
 * without the trailing slash: the client is redirected to the path with the slash.
 * The request processor answers such a request itself (see
 * {@link RequestProcessor#prepareExecutionWrapper(ExecutionWrapper)}); the wrapper
 * redirects when it is reached otherwise.
 */
public class RedirectExecutionWrapper implements ExecutionWrapper {

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public boolean isResourceServlet() {
        return false;
    }

    @Override
    public void execute(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        executeServlet(request, response);
    }

    @Override
    public void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        final HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        // The raw request URI is used, with the slash put before the query string: "/app/docs?x=1"
        // becomes "/app/docs/?x=1".
        final StringBuilder location = new StringBuilder(httpServletRequest.getRequestURI());
        location.append('/');
        final String queryString = httpServletRequest.getQueryString();
        if (queryString != null) {
            location.append('?').append(queryString);
        }
        // Per the Servlet API, a relative location is made absolute and the client gets a 302
        // response.
        httpServletResponse.sendRedirect(location.toString());
    }

    @Override
    public ServletManager getServletManager() {
        // The wrapper has no servlet, manager, security domain or login configuration behind it,
        // so these accessors return null or false.
        return null;
    }

    @Override
    public boolean isAsyncSupported() {
        return false;
    }

    @Override
    public String getSecurityDomain() {
        return null;
    }

    @Override
    public String getSecurityPolicyID() {
        return null;
    }

    @Override
    public LoginConfig getLoginConfig() {
        return null;
    }

    @Override
    public boolean isMandatory(HttpServletRequest request) {
        return false;
    }

    /**
     * No statistics are kept for redirects.
     */
    @Override
    public void updateUnsuccessfulRequestStatistic() {
    }

    @Override
    public void updateSuccessfulRequestStatistic(long elapsedTime) {
    }
}
