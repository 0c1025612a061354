package jeus.servlet.security;

import jeus.servlet.engine.HttpServletRequestImpl;

/**
 * How a web application builds the URL of its redirects (HttpServletResponse.sendRedirect). A context names its
 * implementation class in jeus-web-dd.xml (redirect-strategy-ref); without one the engine makes the location
 * absolute itself.
 */
public interface RedirectStrategy {

    /**
     * Builds the URL the redirect sends the client to.
     *
     * @param request  the request being answered
     * @param location the location given to sendRedirect
     * @return the URL of the Location header
     * @throws Exception if the URL cannot be built
     */
    String makeRedirectURL(HttpServletRequestImpl request, String location) throws Exception;
}
