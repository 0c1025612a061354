/*
 * Gives the error-page setup two cases to handle: a status code sent with sendError, or an
 * uncaught exception.
 */
package example;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Fails on purpose: "?status=N" sends that error status, otherwise it throws. */
public class FailServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String status = req.getParameter("status");
        if (status != null) {
            // A status that is not a number throws NumberFormatException instead.
            resp.sendError(Integer.parseInt(status));
            return;
        }
        // Reaches the container, which can route it to the exception error page.
        throw new IllegalStateException("example failure");
    }
}
