package jeus.servlet.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import jeus.servlet.ServerHarness;
import jeus.servlet.ServerHarness.Response;
import jeus.servlet.TestWebApp;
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

    /**
     * A context parameter of web.xml keeps its value when a web-fragment.xml in WEB-INF/lib sets it otherwise, and the
     * fragment's JSP property group applies though web.xml has no jsp-config.
     */
    @Test
    public void keepsTheWebXmlContextParamOverAFragment() throws Exception {
        TestWebApp app = new TestWebApp("params").jeusWebDd("/params", "")
                .webXml("<context-param><param-name>version</param-name><param-value>1</param-value></context-param>")
                .file("v.jsp", "<%@ page session=\"false\" contentType=\"text/plain\" %>version ${initParam.version}")
                .file("plain/v.jsp", "<%@ page session=\"false\" contentType=\"text/plain\" %>version ${initParam.version}");
        File jar = new File(app.dir(), "WEB-INF/lib/fragment.jar");
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            out.putNextEntry(new JarEntry("META-INF/web-fragment.xml"));
            out.write(("<web-fragment xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><context-param>"
                    + "<param-name>version</param-name><param-value>2</param-value></context-param><jsp-config>"
                    + "<jsp-property-group><url-pattern>/plain/*</url-pattern><el-ignored>true</el-ignored>"
                    + "</jsp-property-group></jsp-config></web-fragment>")
                    .getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        } finally {
            out.close();
        }
        ServerHarness.start(ServerHarness.exampleConfig(), app.dir());
        try {
            assertEquals("version 1", ServerHarness.get(ServerHarness.port("http-server"), "/params/v.jsp").body.trim());
            assertEquals("version ${initParam.version}",
                    ServerHarness.get(ServerHarness.port("http-server"), "/params/plain/v.jsp").body.trim());
        } finally {
            ServerHarness.stop();
        }
    }
}
