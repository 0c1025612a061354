/*
 * Prints how the container mapped the request. It then prints whichever error, forward or include
 * attributes the container set, each only when present.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Mapped by prefix (/echo/*) and by extension (*.do): tells how the request was mapped; also the error page for exceptions. */
public class EchoServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        out.println("servletPath: " + req.getServletPath());
        // For /echo/forwarded the servlet path is /echo and the path info is /forwarded; a *.do
        // match has null path info.
        out.println("pathInfo: " + req.getPathInfo());
        out.println("requestURI: " + req.getRequestURI());
        // Present only when this servlet runs as the error page for a thrown exception.
        Object error = req.getAttribute(RequestDispatcher.ERROR_EXCEPTION);
        if (error != null) {
            out.println("error: " + error);
        }
        // During a forward the getters above report the target; this attribute holds the URI the
        // client asked for.
        Object forwarded = req.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI);
        if (forwarded != null) {
            out.println("forwarded from: " + forwarded);
        }
        // During an include the getters above report the outer request, such as /dispatch; this
        // attribute holds the included URI.
        Object included = req.getAttribute(RequestDispatcher.INCLUDE_REQUEST_URI);
        if (included != null) {
            out.println("included as: " + included);
        }
    }
}
