package jeus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import jeus.servlet.ServerHarness;
import jeus.servlet.TestWebApp;
import org.junit.Test;

/** The start job: the server boots the web engine from its configuration, serves HTTP on the configured listener, and stops. */
public class ServerStartTest {

    @Test
    public void startsServesAndStops() throws Exception {
        // No applications are deployed, so the root path answers 404.
        Server server = ServerHarness.start(ServerHarness.exampleConfig());
        int port;
        try {
            assertTrue(server.isRunning());
            port = ServerHarness.port("http-server");
            ServerHarness.Response response = ServerHarness.get(port, "/");
            assertEquals(404, response.status);
        } finally {
            ServerHarness.stop();
        }
        assertFalse(server.isRunning());
        try {
            // The port was read while the server ran. After stop, a connection to it must be
            // refused, and any exception other than ConnectException fails the test.
            new Socket("127.0.0.1", port).close();
            throw new AssertionError("the listener still accepts after the server stopped");
        } catch (ConnectException expected) {
        }
    }

    /** An application that fails to deploy at start is reported and left out; the others serve. */
    @Test
    public void servesTheOthersWhenAnApplicationFails() throws Exception {
        // The servlet element is never closed, so web.xml does not parse and "broken" fails to
        // deploy.
        TestWebApp broken = new TestWebApp("broken").file("WEB-INF/web.xml", "<web-app><servlet>");
        Server server = ServerHarness.start(ServerHarness.exampleConfig(), broken.dir(), ServerHarness.EXAMPLE_WEBAPP);
        try {
            assertTrue(server.isRunning());
            int port = ServerHarness.port("http-server");
            assertEquals(200, ServerHarness.get(port, "/example/hello").status);
            assertEquals(404, ServerHarness.get(port, "/broken/").status);
        } finally {
            ServerHarness.stop();
        }
    }
}
