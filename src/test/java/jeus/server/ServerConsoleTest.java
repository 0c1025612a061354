/*
 * Runs the console commands redeploy, undeploy, deploy and apply against a server booted in the
 * test JVM through ServerHarness. It checks each command's reply text, the HTTP answers before and
 * after the command, and the managed objects in the platform MBean server. Each test starts its
 * own server on free ports and stops it in a finally block, so no server outlives a test. The
 * first test synchronizes with the JSP it deploys through the system properties test.entered and
 * test.release. The apply tests edit the server.xml that ServerHarness.start wrote into the domain
 * home, then ask the server to apply it.
 */
package jeus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jeus.management.j2ee.servlet.ThreadPoolStatsHolder;
import jeus.servlet.ServerHarness;
import jeus.servlet.ServerHarness.Connection;
import jeus.servlet.TestWebApp;
import jeus.util.server.JeusEnvironment;
import org.junit.Test;

/** The administration's jobs, run by the commands of the server's console: redeploy, undeploy and deploy, apply. */
public class ServerConsoleTest {

    /**
     * With a slow parameter the page sets test.entered and then polls every 10 ms until
     * test.release exists. It then prints "version", the version context-param and the context's
     * temp directory, separated by spaces, so splitting the trimmed body with limit 3 gives the
     * word, the number and the whole directory path.
     */
    private static final String JSP = "<%@ page session=\"false\" contentType=\"text/plain\" %><%"
            + " if (request.getParameter(\"slow\") != null) { System.setProperty(\"test.entered\", \"yes\");"
            + " while (System.getProperty(\"test.release\") == null) { Thread.sleep(10); } } %>version ${initParam.version}"
            + " ${applicationScope['javax.servlet.context.tempdir']}";

    /**
     * Rewriting web.xml with another number is how a test marks a new version of the application;
     * the JSP reads the number through initParam.version.
     */
    private static String webXml(int version) {
        return "<context-param><param-name>version</param-name><param-value>" + version + "</param-value></context-param>";
    }

    /** (a) A request in progress finishes on the old version; the next request reaches the new one. */
    @Test(timeout = 120000)
    public void redeploysWhileASlowRequestRuns() throws Exception {
        TestWebApp app = new TestWebApp("versioned").webXml(webXml(1)).file("v.jsp", JSP);
        Server server = ServerHarness.start(ServerHarness.exampleConfig(), app.dir());
        try {
            int port = ServerHarness.port("http-server");
            Connection slow = new Connection(port);
            // The response is read only later, because the JSP holds this request until
            // test.release is set.
            slow.write("GET /versioned/v.jsp?slow HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
            // The redeploy must not start before the old version is inside the request; the test's
            // 120-second timeout bounds this loop.
            while (System.getProperty("test.entered") == null) {
                Thread.sleep(10);
            }
            app.webXml(webXml(2));
            assertEquals("redeployed versioned", server.execute("redeploy versioned"));
            // This request has no slow parameter, so it returns at once, and it must already see
            // version 2.
            String[] next = ServerHarness.get(port, "/versioned/v.jsp").body.trim().split(" ", 3);
            assertEquals("2", next[1]);
            // The old request is released only after the new version has answered, so both
            // versions were live at the same time.
            System.setProperty("test.release", "yes");
            String[] old = slow.read().body.trim().split(" ", 3);
            assertEquals("1", old[1]);
            assertNotEquals(old[2], next[2]); // each version has its own work directories
        } finally {
            // Both properties are cleared even on failure, so a later run blocks in the JSP again
            // instead of passing straight through.
            System.clearProperty("test.entered");
            System.clearProperty("test.release");
            ServerHarness.stop();
        }
    }

    /** (b) An undeployed application answers 404 and has run contextDestroyed; deployed again, it serves. */
    @Test
    public void undeploysAndDeploysAgain() throws Exception {
        // Cleared first, so the assertion below sees only the value written during this test's
        // undeploy (the context path, "/example").
        System.clearProperty("example.destroyed");
        Server server = ServerHarness.start(ServerHarness.exampleConfig(), ServerHarness.EXAMPLE_WEBAPP);
        try {
            int port = ServerHarness.port("http-server");
            assertEquals("undeployed webapp", server.execute("undeploy webapp"));
            assertEquals(404, ServerHarness.get(port, "/example/hello").status);
            assertEquals("/example", System.getProperty("example.destroyed"));
            assertEquals("deployed webapp", server.execute("deploy " + ServerHarness.EXAMPLE_WEBAPP.getPath()));
            assertEquals(200, ServerHarness.get(port, "/example/hello").status);
            // the server's and the module's managed objects are running since their start
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // The server pattern has no wildcard and matches one exact name; the ",*" in the
            // module pattern also matches names with further key properties, such as the
            // deployed-version entry.
            Set<ObjectName> names = mbs.queryNames(new ObjectName("JEUS:j2eeType=J2EEServer,name=server1"), null);
            names.addAll(mbs.queryNames(new ObjectName("JEUS:j2eeType=WebModule,name=webapp,*"), null));
            assertEquals(names.toString(), 3, names.size()); // the server, the module and its deployed version
            for (ObjectName name : names) {
                // In the J2EE management model (JSR 77), state 1 is RUNNING.
                assertEquals(name.toString(), 1, mbs.getAttribute(name, "state"));
                assertTrue(name.toString(), (Long) mbs.getAttribute(name, "startTime") > 0);
            }
        } finally {
            ServerHarness.stop();
        }
    }

    /** (c) An edited configuration applied: a new host name of a virtual host, a new thread-pool maximum. */
    @Test
    public void appliesTheEditedConfiguration() throws Exception {
        // The request with Host new.localhost gets 404 before the edit and 200 after new.localhost
        // joins other.localhost in the host names. So this application must be served by the
        // virtual host that owns other.localhost.
        Server server = ServerHarness.start(ServerHarness.exampleConfig(),
                new File(ServerHarness.EXAMPLE_WAR.getPath() + "@other"));
        try {
            int port = ServerHarness.port("http-server");
            // send is used because get always writes Host: localhost.
            String request = "GET /example-war/hello HTTP/1.1\r\nHost: new.localhost\r\nConnection: close\r\n\r\n";
            assertEquals(404, ServerHarness.send(port, request).status);
            File config = new File(JeusEnvironment.currentDomain().getDomainHomePath(), "server.xml");
            // replace edits every matching host-name, but replaceFirst changes only the first
            // <max>20</max> in the file; the check on the http1 pool below expects that one to be
            // http1's.
            String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
                    .replace("<host-name>other.localhost</host-name>",
                            "<host-name>other.localhost</host-name><host-name>new.localhost</host-name>")
                    .replaceFirst("<max>20</max>", "<max>30</max>");
            Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
            String answer = server.execute("apply");
            // Both changed properties must be reported as ACTIVATED, that is, in effect without a
            // restart.
            assertTrue(answer, answer.contains("hostName[ACTIVATED]") && answer.contains("max[ACTIVATED]"));
            assertEquals(200, ServerHarness.send(port, request).status);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // next() throws NoSuchElementException when no ThreadPool named http1 is registered.
            ObjectName pool = mbs.queryNames(new ObjectName("JEUS:j2eeType=ThreadPool,name=http1,*"), null).iterator().next();
            assertEquals(30, ((ThreadPoolStatsHolder) mbs.getAttribute(pool, "Stats")).getMaxThreadCount().getCount());
        } finally {
            ServerHarness.stop();
        }
    }

    /** (d) Applied: an http-listener added on a server listener that no web listener uses yet, ajp1 removed. */
    @Test
    public void appliesAddedAndRemovedWebListeners() throws Exception {
        // Adds a server listener named extra on a free port; at start no web listener refers to
        // it.
        Server server = ServerHarness.start(ServerHarness.exampleConfig().replace("</listeners>",
                "<listener><name>extra</name><listen-address>0.0.0.0</listen-address><listen-port>0</listen-port>"
                        + "</listener></listeners>"), ServerHarness.EXAMPLE_WEBAPP);
        try {
            File config = new File(JeusEnvironment.currentDomain().getDomainHomePath(), "server.xml");
            // (?s) lets the dot match line breaks, so the pattern spans the whole multi-line
            // ajp13-listener element and replaces it with http3 bound to extra.
            String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
                    .replaceFirst("(?s)<ajp13-listener>.*</ajp13-listener>", "<http-listener><name>http3</name>"
                            + "<server-listener-ref>extra</server-listener-ref><thread-pool/></http-listener>");
            Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
            String answer = server.execute("apply");
            // The added listener must be active at once, the removal of ajp1 only pending, and the
            // reply must not name ajp13Listener.
            assertTrue(answer, answer.contains("[name=http3][ACTIVATED]") && answer.contains("[name=ajp1][PENDING]")
                    && !answer.contains("ajp13Listener"));
            // The extra server listener now answers HTTP through http3 on its own bound port.
            assertEquals(200, ServerHarness.get(ServerHarness.port("extra"), "/example/hello").status);
        } finally {
            ServerHarness.stop();
        }
    }
}
