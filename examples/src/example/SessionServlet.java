/*
 * Chooses its mode from "action". The "stats" and "invalidate" modes never create a session. The
 * default mode creates one if needed, optionally sets its timeout and counts visits in its
 * "visits" attribute.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Counts visits in the session. "?action=invalidate" ends the session, "?timeout=N" sets its timeout in seconds,
 * "?action=stats" shows the sessions the listener has seen created and destroyed.
 */
@WebServlet("/session")
public class SessionServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        String action = req.getParameter("action");
        // Reads AppListener's counters; "destroyed" grows once the container reports an
        // invalidated or expired session.
        if ("stats".equals(action)) {
            out.println("created: " + getServletContext().getAttribute(AppListener.SESSIONS_CREATED));
            out.println("destroyed: " + getServletContext().getAttribute(AppListener.SESSIONS_DESTROYED));
            return;
        }
        if ("invalidate".equals(action)) {
            // getSession(false) avoids creating a session just to end it; "invalidated: false"
            // means there was none.
            HttpSession session = req.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            out.println("invalidated: " + (session != null));
            return;
        }
        // Creates a session when there is none, so the first visit shows 1.
        HttpSession session = req.getSession();
        String timeout = req.getParameter("timeout");
        if (timeout != null) {
            // A timeout that is not a number throws NumberFormatException.
            session.setMaxInactiveInterval(Integer.parseInt(timeout));
        }
        Integer visits = (Integer) session.getAttribute("visits");
        visits = visits == null ? 1 : visits + 1;
        // Integer is immutable, so the new count has to be stored again.
        session.setAttribute("visits", visits);
        out.println("session: " + session.getId());
        out.println("visits: " + visits);
        out.println("timeout: " + session.getMaxInactiveInterval());
        // Adds the session id to the URL when the session is tracked without a cookie; otherwise
        // the URI is returned as it is.
        out.println("url: " + resp.encodeURL(req.getRequestURI()));
    }
}
