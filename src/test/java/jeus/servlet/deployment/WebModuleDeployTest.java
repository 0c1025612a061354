package jeus.servlet.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jeus.servlet.ServerHarness;
import jeus.servlet.ServerHarness.Response;
import org.junit.Test;

/**
 * The deploy job: an exploded directory and a .war from the command line are deployed with their web.xml,
 * annotations, jeus-web-dd.xml context path and a ServletContainerInitializer from WEB-INF/lib, and undeployed
 * (contextDestroyed runs) when the server shuts down.
 */
public class WebModuleDeployTest {

    @Test
    public void deploysDirectoryAndWarAndUndeploysAtShutdown() throws Exception {
        System.clearProperty("example.destroyed");
        ServerHarness.start(ServerHarness.exampleConfig(), ServerHarness.EXAMPLE_WEBAPP, ServerHarness.EXAMPLE_WAR);
        try {
            int port = ServerHarness.port("http-server");
            // web.xml servlet, context parameter and filters; @WebFilter; @WebListener counting requests
            Response hello = ServerHarness.get(port, "/example/hello?name=JEUS");
            assertEquals(200, hello.status);
            assertTrue(hello.body, hello.body.startsWith("Hello, JEUS!"));
            assertTrue(hello.body, hello.body.contains("trail: first,second"));
            assertTrue(hello.body, hello.body.contains("requests: 1"));
            assertEquals("yes", hello.header("X-Annotated-Filter"));
            // @WebServlet; the session timeout of web.xml (30 minutes)
            assertTrue(ServerHarness.get(port, "/example/session").body.contains("timeout: 1800"));
            // the initializer of WEB-INF/lib/example-sci.jar, handed the @HandlesTypes classes
            assertEquals("initializer found: [Hello from EnglishGreeting]",
                    ServerHarness.get(port, "/example/sci").body.trim());
            // the .war carries no jeus-web-dd.xml: its context path is its name
            assertEquals(200, ServerHarness.get(port, "/example-war/hello").status);
        } finally {
            ServerHarness.stop();
        }
        assertEquals("/example-war,/example", System.getProperty("example.destroyed"));
    }

    /** A jeus.servlet.sortWebinfLibraries value that names no ordering keeps the WEB-INF/lib jars in the class path. */
    @Test
    public void keepsTheLibrariesWithAnUnknownJarOrdering() throws Exception {
        File app = ServerHarness.copyOf(ServerHarness.EXAMPLE_WEBAPP);
        File dd = new File(app, "WEB-INF/jeus-web-dd.xml");
        String xml = new String(Files.readAllBytes(dd.toPath()), StandardCharsets.UTF_8).replace("<session-config>",
                "<properties><property><key>jeus.servlet.sortWebinfLibraries</key><value>none</value></property>"
                        + "</properties><session-config>");
        Files.write(dd.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        ServerHarness.start(ServerHarness.exampleConfig(), app);
        try {
            assertEquals("initializer found: [Hello from EnglishGreeting]",
                    ServerHarness.get(ServerHarness.port("http-server"), "/example/sci").body.trim());
        } finally {
            ServerHarness.stop();
        }
    }
}
