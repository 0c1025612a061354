/* Stand-in for the JEUS server's deployment framework (jeus.deploy.archivist): a jar (or war, zip) file read entry by
 * entry. The file stays open until close(). */
package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class InputJarArchive extends AbstractArchive {
    private File file;
    private JarFile jarFile;

    public void open(String path) throws IOException {
        close();
        File f = new File(path).getAbsoluteFile();
        jarFile = new JarFile(f);
        file = f;
    }

    public JarFile getJarFile() {
        return jarFile;
    }

    private JarFile jar() throws IOException {
        if (jarFile == null) {
            throw new IOException("the archive is not open: " + file);
        }
        return jarFile;
    }

    @Override
    public String getArchiveUri() {
        return file == null ? null : file.getPath();
    }

    @Override
    public Enumeration<String> entries() {
        List<String> names = new ArrayList<String>();
        if (jarFile != null) {
            Enumeration<JarEntry> e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
        }
        return Collections.enumeration(names);
    }

    @Override
    public boolean contains(String name) {
        if (jarFile == null) {
            return false;
        }
        String n = normalize(name);
        if (jarFile.getEntry(n) != null || jarFile.getEntry(n + "/") != null) {
            return true;
        }
        String prefix = n + "/";
        Enumeration<JarEntry> e = jarFile.entries();
        while (e.hasMoreElements()) {
            if (e.nextElement().getName().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public InputStream getEntry(String name) throws IOException {
        JarFile jar = jar();
        JarEntry entry = jar.getJarEntry(normalize(name));
        if (entry == null || entry.isDirectory()) {
            return null;
        }
        return jar.getInputStream(entry);
    }

    @Override
    public URL getEntryURL(String name) throws IOException {
        return new URL("jar:" + file.toURI().toURL() + "!/" + normalize(name));
    }

    @Override
    public Manifest getManifest() throws IOException {
        return jar().getManifest();
    }

    /**
     * A jar inside the jar: copied to a temporary file that is opened.
     */
    @Override
    public AbstractArchive getEmbeddedArchive(String name) throws IOException {
        InputStream is = getEntry(name);
        if (is == null) {
            return null;
        }
        File tmp = File.createTempFile("embedded", "-" + new File(normalize(name)).getName());
        tmp.deleteOnExit();
        try {
            Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            is.close();
        }
        InputJarArchive embedded = new InputJarArchive();
        embedded.open(tmp.getPath());
        return embedded;
    }

    @Override
    public URL getURL() throws IOException {
        return file.toURI().toURL();
    }

    @Override
    public synchronized void close() throws IOException {
        JarFile jar = jarFile;
        jarFile = null;
        if (jar != null) {
            jar.close();
        }
    }
}
