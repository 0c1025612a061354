package example;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** "?mode=forward" forwards to /echo/forwarded; otherwise includes /echo/included between two lines of its own. */
@WebServlet("/dispatch")
public class DispatchServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if ("forward".equals(req.getParameter("mode"))) {
            // A forward hands over the whole response, so this servlet must not write anything
            // after it.
            req.getRequestDispatcher("/echo/forwarded").forward(req, resp);
            return;
        }
        resp.setContentType("text/plain");
        resp.getWriter().println("before include");
        // The included servlet writes into the same writer. Its setContentType has no effect
        // during an include, so its text stays between the two lines.
        req.getRequestDispatcher("/echo/included").include(req, resp);
        resp.getWriter().println("after include");
    }
}
