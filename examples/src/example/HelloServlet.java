/*
 * Echoes request details as plain text, and POST is answered like GET. It shows the "trail" left
 * by the filters and AppListener's request count, so its output reveals what ran before it.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Greets by the query or form parameter "name"; shows the filters passed, the cookies and a header it was sent. */
public class HelloServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The cookie goes out on this response, so it only shows in the cookie lines of the next
        // request that sends it back.
        String cookie = req.getParameter("cookie");
        if (cookie != null) {
            resp.addCookie(new Cookie("example", cookie));
        }
        resp.setContentType("text/plain");
        // Headers and cookies are set before the writer is used, because once the response is
        // committed they would be lost.
        resp.setHeader("X-Example", "hello");
        PrintWriter out = resp.getWriter();
        // A missing init parameter or "name" prints as "null".
        out.println(getServletContext().getInitParameter("greeting") + ", " + req.getParameter("name") + "!");
        out.println("method: " + req.getMethod());
        out.println("trail: " + req.getAttribute("trail"));
        out.println("user-agent: " + req.getHeader("User-Agent"));
        // getCookies returns null, not an empty array, when no cookies were sent.
        if (req.getCookies() != null) {
            for (Cookie c : req.getCookies()) {
                out.println("cookie: " + c.getName() + "=" + c.getValue());
            }
        }
        // The count already includes this request, since requestInitialized ran before it.
        out.println("requests: " + getServletContext().getAttribute(AppListener.REQUESTS));
        out.println("parameters: " + Collections.list(req.getParameterNames()));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // getParameter also reads form parameters from a POST body, so the same output works.
        doGet(req, resp);
    }
}
