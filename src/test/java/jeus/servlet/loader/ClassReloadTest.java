package jeus.servlet.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.tools.ToolProvider;

import jeus.servlet.ServerHarness;
import jeus.servlet.TestWebApp;
import org.junit.Test;

/**
 * The class reload job: with auto-reload enabled in jeus-web-dd.xml, a servlet class replaced in WEB-INF/classes
 * is served on a later request. The servlet is compiled here, so that no copy of it is on the test class path.
 */
public class ClassReloadTest {

    @Test
    public void servesAReplacedServletClass() throws Exception {
        TestWebApp app = new TestWebApp("reload")
                .jeusWebDd("/reload", "<auto-reload><enable-reload>true</enable-reload></auto-reload>");
        File classFile = compile(app.dir(), "version 1");
        ServerHarness.start(ServerHarness.exampleConfig(), app.dir());
        try {
            int port = ServerHarness.port("http-server");
            assertEquals("version 1", ServerHarness.get(port, "/reload/version").body);
            // Read before recompiling so that the new class file can be dated strictly later than
            // the one already loaded.
            long loaded = classFile.lastModified();
            compile(app.dir(), "version 2");
            classFile.setLastModified(loaded + 2000); // newer also where file times are kept in whole seconds
            // There is no wait before this request, so the reload has to happen when the request
            // arrives.
            assertEquals("version 2", ServerHarness.get(port, "/reload/version").body);
        } finally {
            ServerHarness.stop();
        }
    }

    /** With check-on-demand off, the engine's periodic check reloads a replaced class with no request in between. */
    @Test
    public void reloadsAReplacedClassPeriodically() throws Exception {
        TestWebApp app = new TestWebApp("periodic").jeusWebDd("/periodic", "<auto-reload><enable-reload>true"
                + "</enable-reload><check-on-demand>false</check-on-demand></auto-reload>");
        File classFile = compile(app.dir(), "version 1");
        // The periodic check is configured by inserting the element just ahead of check-session,
        // which the example configuration must contain.
        ServerHarness.start(ServerHarness.exampleConfig().replace("<check-session>",
                "<check-class-reload>1000</check-class-reload><check-session>"), app.dir());
        try {
            int port = ServerHarness.port("http-server");
            assertEquals("version 1", ServerHarness.get(port, "/periodic/version").body);
            // Cleared only after the first request, so a value left by an earlier shutdown or test
            // cannot satisfy the wait below.
            System.clearProperty("reload.destroyed");
            long loaded = classFile.lastModified();
            compile(app.dir(), "version 2");
            classFile.setLastModified(loaded + 2000);
            // The old instance's destroy() marks the reload done, and no request is sent before
            // it.
            assertTrue(ServerHarness.await(() -> System.getProperty("reload.destroyed") != null));
            assertEquals("version 2", ServerHarness.get(port, "/periodic/version").body);
        } finally {
            ServerHarness.stop();
        }
    }

    /**
     * Writes VersionServlet's source beside the application directory, compiles it into
     * WEB-INF/classes and returns the class file. The version is pasted into a string literal as
     * is, so it must hold no quotes or backslashes.
     */
    private static File compile(File app, String version) throws Exception {
        File source = new File(app.getParentFile(), "src/reload/VersionServlet.java");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), ("package reload;\n@javax.servlet.annotation.WebServlet(\"/version\")\n"
                + "public class VersionServlet extends javax.servlet.http.HttpServlet {\n"
                + "    protected void doGet(javax.servlet.http.HttpServletRequest req,\n"
                + "            javax.servlet.http.HttpServletResponse resp) throws java.io.IOException {\n"
                + "        resp.getWriter().print(\"" + version + "\");\n    }\n"
                + "    public void destroy() {\n        System.setProperty(\"reload.destroyed\", \"yes\");\n    }\n}\n")
                .getBytes(StandardCharsets.UTF_8));
        // The class path entry that holds HttpServlet, so that javac can resolve the servlet API.
        String api = new File(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String classes = new File(app, "WEB-INF/classes").getPath();
        // Zero is the compiler's success code, and null streams fall back to System.in, out and
        // err.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", api, "-d", classes, source.getPath()));
        return new File(classes, "reload/VersionServlet.class");
    }
}
