/*
 * Servlet that answers GET and POST with a 404 error whose message includes the request's path
 * info.
 */
package jeus.servlet.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.util.message.JeusMessageBundles;

/**
 * A servlet (instance of the {@link HttpServlet} class) that answers every request with a
 * SC_NOT_FOUND error.
 */
public class UnavailableServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Path info, not the full request URI, goes into the message, and it may be null when the
        // mapping leaves no extra path.
        String requestURI = request.getPathInfo();
        response.sendError(HttpServletResponse.SC_NOT_FOUND,
                JeusMessageBundles.getMessage(JeusMessage_WebContainer5._5012, new Object[]{requestURI}));
    }

    /**
     * POST shares the GET handling, so both return the same 404.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        doGet(req, resp);
    }
}
