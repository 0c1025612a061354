/*
 * Starts one server with the example configuration, the example application and a second
 * application, formapp, built at class setup, then checks authentication by sending HTTP requests
 * to the listener named http-server. The BASIC test uses the example application's /secure area.
 * The FORM test carries one session through the login page, j_security_check, the redirect back, a
 * run-as servlet, the error page, the annotation-declared constraint and programmatic login and
 * logout. Both tests share the port that start sets. They follow a session by copying the
 * Set-Cookie value of one response into the Cookie header of the next.
 */
package jeus.servlet.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import jeus.servlet.ServerHarness;
import jeus.servlet.ServerHarness.Response;
import jeus.servlet.TestWebApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The security job: BASIC on the example application's /secure area, FORM login with login and error pages,
 * {@code @ServletSecurity}, and HttpServletRequest.login/logout, with the users of examples/server/accounts.
 */
public class SecurityTest {

    /** Shows the caller; ?login=user:password calls request.login, ?logout calls request.logout. */
    public static class WhoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String login = req.getParameter("login");
            if (login != null) {
                try {
                    // The user is the text before the first colon and the password is everything
                    // after it, so login=bob:bob123 calls login("bob", "bob123").
                    req.login(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
                } catch (ServletException e) {
                    // A failed login is printed and the request goes on unauthenticated, which is
                    // the body the last assertion expects.
                    resp.getWriter().print("login failed ");
                }
            }
            // This is printed in the same request after any login, so a programmatic login shows
            // up here at once.
            resp.getWriter().print("user=" + req.getRemoteUser() + " manager=" + req.isUserInRole("manager"));
            if (req.getParameter("logout") != null) {
                // Logging out inside the request clears the caller, so the next print shows
                // user=null.
                req.logout();
                resp.getWriter().print(" after logout user=" + req.getRemoteUser());
            }
        }
    }

    /**
     * The annotation gives this servlet its own mapping and its manager-only constraint without
     * any web.xml entry, so /form/annotated falls under the FORM login too.
     */
    @WebServlet("/annotated")
    @ServletSecurity(@HttpConstraint(rolesAllowed = "manager"))
    public static class AnnotatedServlet extends WhoServlet {
    }

    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp form = new TestWebApp("formapp").jeusWebDd("/form", "")
                .file("login.html", "login page").file("error.html", "error page")
                .file("WEB-INF/accounts", "user.carol=carol123\nrole.runner=carol\n")
                .webXml("<servlet><servlet-name>who</servlet-name><servlet-class>" + WhoServlet.class.getName()
                        + "</servlet-class></servlet>"
                        + "<servlet><servlet-name>runas</servlet-name><servlet-class>" + WhoServlet.class.getName()
                        + "</servlet-class><run-as><role-name>runner</role-name></run-as></servlet>"
                        + "<servlet-mapping><servlet-name>who</servlet-name><url-pattern>/secure/*</url-pattern>"
                        + "<url-pattern>/open</url-pattern></servlet-mapping>"
                        + "<servlet-mapping><servlet-name>runas</servlet-name><url-pattern>/secure/runas</url-pattern>"
                        + "</servlet-mapping>"
                        + "<security-constraint><web-resource-collection><web-resource-name>s</web-resource-name>"
                        + "<url-pattern>/secure/*</url-pattern></web-resource-collection>"
                        + "<auth-constraint><role-name>manager</role-name></auth-constraint></security-constraint>"
                        + "<login-config><auth-method>FORM</auth-method><form-login-config>"
                        + "<form-login-page>/login.html</form-login-page><form-error-page>/error.html</form-error-page>"
                        + "</form-login-config></login-config>"
                        + "<security-role><role-name>manager</role-name></security-role>")
                .classes(WhoServlet.class, AnnotatedServlet.class);
        ServerHarness.start(ServerHarness.exampleConfig(), ServerHarness.EXAMPLE_WEBAPP, form.dir());
        port = ServerHarness.port("http-server");
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
    }

    /**
     * The user and password are joined by a colon, UTF-8 encoded and Base64 encoded as BASIC
     * requires. The CRLF at the end lets the result be appended directly to the headers of a
     * request.
     */
    private static String basic(String user, String password) {
        return "Authorization: Basic " + DatatypeConverter.printBase64Binary(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8)) + "\r\n";
    }

    /**
     * Only the name=value part before the first ';' of Set-Cookie is kept and the attributes are
     * dropped, so the response must set a cookie that has at least one attribute.
     */
    private static String cookie(Response response) {
        String setCookie = response.header("Set-Cookie");
        return "Cookie: " + setCookie.substring(0, setCookie.indexOf(';')) + "\r\n";
    }

    @Test
    public void basicOnTheExampleApplication() throws Exception {
        // Without credentials the server challenges with 401 and a Basic realm.
        Response none = ServerHarness.get(port, "/example/secure/x");
        assertEquals(401, none.status);
        assertTrue(none.header("WWW-Authenticate"), none.header("WWW-Authenticate").startsWith("Basic realm="));
        Response alice = ServerHarness.get(port, "/example/secure/x", basic("alice", "alice123"));
        assertEquals(200, alice.status);
        assertTrue(alice.body, alice.body.contains("user: alice") && alice.body.contains("manager: true"));
        // bob authenticates but lacks the manager role, so the answer is 403. A wrong password for
        // alice is not authenticated at all, so the answer is 401 again.
        assertEquals(403, ServerHarness.get(port, "/example/secure/x", basic("bob", "bob123")).status);
        assertEquals(401, ServerHarness.get(port, "/example/secure/x", basic("alice", "wrong")).status);
        assertEquals(200, ServerHarness.get(port, "/example/hello").status);
    }

    @Test
    public void formLoginAnnotationsAndProgrammaticLogin() throws Exception {
        // The login page is served directly with status 200 rather than a redirect. The session
        // opened here holds the request that is replayed after login.
        Response page = ServerHarness.get(port, "/form/secure/x");
        assertEquals(200, page.status);
        assertEquals("login page", page.body);
        String session = cookie(page);
        String form = "j_username=alice&j_password=alice123";
        // The POST is written out raw so that the session cookie goes along with it.
        // Content-Length is form.length(), which equals the byte count only because the form is
        // ASCII.
        Response check = ServerHarness.send(port, "POST /form/j_security_check HTTP/1.1\r\nHost: localhost\r\n"
                + session + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length()
                + "\r\nConnection: close\r\n\r\n" + form);
        // A successful login redirects back to the page first asked for.
        assertEquals(302, check.status);
        assertTrue(check.header("Location"), check.header("Location").endsWith("/form/secure/x"));
        // If the server issued a new session id at login, that cookie is used; otherwise the
        // original session cookie is kept.
        String loggedIn = check.header("Set-Cookie") == null ? session : cookie(check);
        assertEquals("user=alice manager=true", ServerHarness.get(port, "/form/secure/x", loggedIn).body);
        // a servlet that runs as carol (role runner, not manager) still answers isUserInRole for its caller
        assertEquals("user=alice manager=true", ServerHarness.get(port, "/form/secure/runas", loggedIn).body);

        // A fresh request without a cookie starts a new session for the failing attempt.
        Response error = ServerHarness.get(port, "/form/secure/y");
        String bad = "j_username=alice&j_password=wrong";
        Response failed = ServerHarness.send(port, "POST /form/j_security_check HTTP/1.1\r\nHost: localhost\r\n"
                + cookie(error) + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                + bad.length() + "\r\nConnection: close\r\n\r\n" + bad);
        // A wrong password is answered with the form error page.
        assertEquals("error page", failed.body);

        // Without a cookie the annotated servlet is guarded by the same FORM login; with alice's
        // session it is served.
        assertEquals("login page", ServerHarness.get(port, "/form/annotated").body);
        assertEquals("user=alice manager=true", ServerHarness.get(port, "/form/annotated", loggedIn).body);

        // No cookie is sent, so nothing carries over from alice. bob logs in programmatically, is
        // shown without the manager role, then logs out within the same request.
        assertEquals("user=bob manager=false after logout user=null",
                ServerHarness.get(port, "/form/open?login=bob:bob123&logout").body);
        assertEquals("login failed user=null manager=false",
                ServerHarness.get(port, "/form/open?login=bob:wrong").body);
    }
}
