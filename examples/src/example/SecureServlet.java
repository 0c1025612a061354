package example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Behind a security constraint (/secure/*, role manager, BASIC): shows who called and whether in the role. */
public class SecureServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The container authenticates before this runs, so user and auth type describe the BASIC
        // login.
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        out.println("user: " + req.getRemoteUser());
        out.println("manager: " + req.isUserInRole("manager"));
        out.println("auth type: " + req.getAuthType());
    }
}
