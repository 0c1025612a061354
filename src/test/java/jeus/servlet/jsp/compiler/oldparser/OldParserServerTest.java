package jeus.servlet.jsp.compiler.oldparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

import jeus.server.Server;
import jeus.servlet.ServerHarness;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JSP jobs of JEUS's own JSP compiler in the running server (-Djeus.servlet.jsp.modern=false, read when the
 * server starts): the example's hello.jsp is compiled by it and recompiled when edited, and the JSP cache tag keeps
 * its content until it is flushed. The application is a copy of the example in a temporary directory.
 */
public class OldParserServerTest {
    private static final String MODERN = "jeus.servlet.jsp.modern";
    private static File webapp;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        webapp = Files.createTempDirectory("jeus-oldjsp").resolve("webapp").toFile();
        copy(ServerHarness.EXAMPLE_WEBAPP.toPath(), webapp.toPath());
        write(new File(webapp, "cached.jsp"), "<%@ taglib uri=\"jeus/servlet/cache/resource/jeuscache.tld\" prefix=\"c\" %>"
                + "<c:cache name=\"n\" key=\"k\" timeout=\"-1\" flush=\"${param.flush}\">v=${param.v};</c:cache>");
        System.setProperty(MODERN, "false");
        ServerHarness.start(ServerHarness.exampleConfig(), webapp);
        port = ServerHarness.port("http-server");
    }

    @AfterClass
    public static void stop() {
        try {
            ServerHarness.stop();
        } finally {
            System.clearProperty(MODERN);
        }
    }

    @Test
    public void helloJspIsCompiledByJeusCompilerAndRecompiledWhenEdited() throws Exception {
        assertEquals("JSP says: Hello, JEUS, request /example/hello.jsp", body("/example/hello.jsp?name=JEUS"));
        assertTrue(generatedSource("hello_5fjsp.java").contains("extends jeus.servlet.jsp.HttpJspBase"));

        File jsp = new File(webapp, "hello.jsp");
        long modified = jsp.lastModified();
        write(jsp, new String(Files.readAllBytes(jsp.toPath()), StandardCharsets.UTF_8).replace("JSP says", "JSP now says"));
        assertTrue(jsp.setLastModified(modified + 2000));
        assertEquals("JSP now says: Hello, again, request /example/hello.jsp", body("/example/hello.jsp?name=again"));
    }

    @Test
    public void cacheTagKeepsContentUntilFlushed() throws Exception {
        assertEquals("v=1;", body("/example/cached.jsp?v=1"));
        assertEquals("v=1;", body("/example/cached.jsp?v=2"));
        assertEquals("", body("/example/cached.jsp?flush=true"));
        assertEquals("v=3;", body("/example/cached.jsp?v=3"));
    }

    private static String body(String path) throws IOException {
        ServerHarness.Response response = ServerHarness.get(port, path);
        assertEquals(response.toString(), 200, response.status);
        return response.body.trim();
    }

    private static String generatedSource(String suffix) throws IOException {
        Stream<Path> files = Files.walk(Server.getInstance().getServerHome().toPath());
        try {
            Iterator<Path> it = files.filter(p -> p.toString().endsWith(suffix)).iterator();
            return new String(Files.readAllBytes(it.next()), StandardCharsets.UTF_8);
        } finally {
            files.close();
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        Stream<Path> files = Files.walk(from);
        try {
            for (Iterator<Path> it = files.iterator(); it.hasNext();) {
                Path source = it.next();
                Files.copy(source, to.resolve(from.relativize(source).toString()));
            }
        } finally {
            files.close();
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
