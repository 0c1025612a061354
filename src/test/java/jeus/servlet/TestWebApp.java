package jeus.servlet;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A test-only web application: an exploded directory in a temporary folder with the given descriptors and files,
 * and the given test classes copied into WEB-INF/classes (so that the engine scans their annotations).
 */
public final class TestWebApp {

    private final File root;

    public TestWebApp(String name) throws IOException {
        // A fresh temporary directory per instance, so two apps of the same name never share
        // files; the app directory itself carries the name.
        root = new File(Files.createTempDirectory("jeus-app").toFile(), name);
        // WEB-INF/classes exists even when no classes are copied.
        new File(root, "WEB-INF/classes").mkdirs();
    }

    public TestWebApp file(String path, String content) throws IOException {
        File file = new File(root, path);
        // Missing parent directories are created; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** WEB-INF/web.xml with the given elements in a Servlet 3.1 web-app. */
    public TestWebApp webXml(String elements) throws IOException {
        return file("WEB-INF/web.xml", "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
                + elements + "</web-app>");
    }

    /** WEB-INF/jeus-web-dd.xml with the context path and the given further elements. */
    public TestWebApp jeusWebDd(String contextPath, String elements) throws IOException {
        return file("WEB-INF/jeus-web-dd.xml", "<jeus-web-dd xmlns=\"http://www.tmaxsoft.com/xml/ns/jeus\">"
                + "<context-path>" + contextPath + "</context-path>" + elements + "</jeus-web-dd>");
    }

    /** Copies the classes, with their anonymous and local classes, from the test class directory. */
    public TestWebApp classes(Class<?>... classes) throws IOException, URISyntaxException {
        for (Class<?> c : classes) {
            // The name after the last dot keeps a nested class's $ part:
            // jeus.servlet.connection.TmaxConnectorTest$UnreadServlet resolves to
            // TmaxConnectorTest$UnreadServlet.class beside the class. Turning the URI into a File
            // needs the class loaded from a directory.
            File source = new File(c.getResource(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class").toURI());
            String prefix = source.getName().replace(".class", "$");
            File target = new File(root, "WEB-INF/classes/" + c.getName().replace('.', '/') + ".class");
            target.getParentFile().mkdirs();
            // With no replace option this throws if the same class is given twice.
            Files.copy(source.toPath(), target.toPath());
            for (File local : source.getParentFile().listFiles()) {
                // A digit right after the "$" marks an anonymous or local class (Outer$1.class,
                // Outer$1Local.class); named nested classes such as Outer$Inner are copied only
                // when passed themselves.
                if (local.getName().startsWith(prefix) && Character.isDigit(local.getName().charAt(prefix.length()))) {
                    Files.copy(local.toPath(), new File(target.getParentFile(), local.getName()).toPath());
                }
            }
        }
        return this;
    }

    public File dir() {
        return root;
    }
}
