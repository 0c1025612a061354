package jeus.servlet.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jeus.servlet.ServerHarness;
import jeus.util.server.JeusEnvironment;
import org.junit.Test;

/**
 * The management job on the example application: the engine's MBeans in the platform MBeanServer count a servlet's
 * requests and a web module's sessions, and the module's operations suspend and resume a servlet.
 */
public class ManagementTest {

    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    @Test
    public void mbeansCountRequestsAndSessionsAndSuspendServlets() throws Exception {
        ServerHarness.start(ServerHarness.exampleConfig(), ServerHarness.EXAMPLE_WEBAPP);
        try {
            int port = ServerHarness.port("http-server");
            final ObjectName hello = only("JEUS:j2eeType=Servlet,WebModule=webapp,name=hello,*");
            final ObjectName module = only("JEUS:j2eeType=WebModule,name=webapp,*");

            // Counts are checked as differences from values read first, never as absolute numbers.
            final long served = (Long) mbs.getAttribute(hello, "ServiceCount");
            for (int i = 0; i < 3; i++) {
                assertEquals(200, ServerHarness.get(port, "/example/hello").status);
            }
            // The count may be updated after the response has gone out, so wait for it, then check
            // that it did not overshoot.
            assertTrue(ServerHarness.await(() -> (Long) mbs.getAttribute(hello, "ServiceCount") >= served + 3));
            assertEquals(served + 3, mbs.getAttribute(hello, "ServiceCount"));

            int sessions = (Integer) mbs.getAttribute(module, "ActiveSessionCount");
            // Neither request carries a cookie, so each one opens a new session, hence two more.
            // Only the first session's cookie is kept.
            String cookie = ServerHarness.get(port, "/example/session").header("Set-Cookie");
            ServerHarness.get(port, "/example/session");
            assertEquals(sessions + 2, mbs.getAttribute(module, "ActiveSessionCount"));
            ServerHarness.get(port, "/example/session?action=invalidate",
                    "Cookie: " + cookie.substring(0, cookie.indexOf(';')) + "\r\n");
            assertEquals(sessions + 1, mbs.getAttribute(module, "ActiveSessionCount"));

            // The operation is matched by its parameter type names as well as its name.
            String[] signature = {String.class.getName()};
            assertEquals(true, mbs.invoke(module, "suspendServlet", new Object[] {"hello"}, signature));
            // A suspended servlet answers 503 until it is resumed.
            assertEquals(503, ServerHarness.get(port, "/example/hello").status);
            assertEquals(true, mbs.invoke(module, "resumeServlet", new Object[] {"hello"}, signature));
            assertEquals(200, ServerHarness.get(port, "/example/hello").status);
        } finally {
            ServerHarness.stop();
        }
    }

    @Test
    public void suspendServletNamesTheModuleWhole() throws Exception {
        ServerHarness.start(ServerHarness.exampleConfig(), ServerHarness.EXAMPLE_WEBAPP);
        try {
            int port = ServerHarness.port("http-server");
            // "web" is only the start of the deployed module's name "webapp"
            Map<String, Map<String, String>> result = WebContainerServiceInternal.getInstance()
                    .suspendServlet(JeusEnvironment.getCurrentServerName(), "web", "hello");
            // A prefix of a module name matches no module, so nothing succeeds and the servlet
            // keeps serving. The message shows the whole result.
            assertTrue(result.toString(), result.get("SUCCEEDED").isEmpty());
            assertEquals(200, ServerHarness.get(port, "/example/hello").status);
        } finally {
            ServerHarness.stop();
        }
    }

    /** The one representative MBean of the pattern: the name without a version's packagedTime, kept across redeploys. */
    private static ObjectName only(String pattern) throws Exception {
        Set<ObjectName> names = mbs.queryNames(new ObjectName(pattern), null);
        names.removeIf(name -> name.getKeyProperty("packagedTime") != null);
        // Exactly one name must remain, and the message lists everything that matched.
        assertEquals(pattern + " " + names, 1, names.size());
        return names.iterator().next();
    }
}
