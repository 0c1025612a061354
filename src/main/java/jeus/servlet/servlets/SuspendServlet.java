/*
 * Servlet that fails each GET and POST with an UnavailableException whose message names the
 * request URI; other HTTP methods keep the default HttpServlet behaviour.
 */
package jeus.servlet.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.util.message.JeusMessageBundles;

/**
 * A servlet (instance of the {@link HttpServlet} class) that rejects every request by throwing an
 * {@link UnavailableException} for the requested URI.
 */
public class SuspendServlet extends HttpServlet {

    /**
     * Initialization does nothing.
     */
    @Override
    public void init() throws ServletException {
    }

    @Override
    public void doGet(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException, IOException {

        String requestURI = httpServletRequest.getRequestURI();
        // An unavailable time of zero means no estimate of how long the servlet stays unavailable,
        // so the exception does not mark it permanent.
        throw new UnavailableException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5._5011,
                new Object[]{requestURI}),
                0);
    }

    /**
     * POST is handled exactly like GET.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        doGet(req, resp);
    }

}
