/*
 * Writes numbered lines, three when "lines" is absent, flushing each one.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Writes "?lines=N" lines, flushing as it goes, so that the length is not known in advance. */
@WebServlet("/stream")
public class StreamServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String lines = req.getParameter("lines");
        // A value that is not a number throws NumberFormatException; zero or a negative number
        // writes no lines.
        int n = lines == null ? 3 : Integer.parseInt(lines);
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        for (int i = 1; i <= n; i++) {
            out.println("line " + i);
            // The first flush commits the response before its length is known, so the container
            // cannot send a content length.
            out.flush();
        }
    }
}
