/* Stand-in for the JEUS server's deployment framework (jeus.deploy.archivist): an exploded archive, a directory read
 * entry by entry. */
package jeus.deploy.archivist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class FileArchive extends AbstractArchive {
    private final File root;
    private final boolean writable;

    public FileArchive(String path) {
        this(new File(path));
    }

    public FileArchive(File root) {
        this(root, false);
    }

    /**
     * @param writable whether the archive is one the server writes (generated files): its directories are created
     *                 when they are asked for
     */
    FileArchive(File root, boolean writable) {
        this.root = root.getAbsoluteFile();
        this.writable = writable;
    }

    public File getFile() {
        return root;
    }

    /**
     * The file of an entry, null if the archive does not hold it.
     */
    public File getFile(String name) {
        File f = new File(root, normalize(name));
        return f.exists() ? f : null;
    }

    @Override
    public String getArchiveUri() {
        return root.getPath();
    }

    @Override
    public Enumeration<String> entries() {
        List<String> names = new ArrayList<String>();
        collect(root, "", names);
        return Collections.enumeration(names);
    }

    private static void collect(File dir, String prefix, List<String> names) {
        String[] children = dir.list();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (String child : children) {
            File f = new File(dir, child);
            if (f.isDirectory()) {
                collect(f, prefix + child + "/", names);
            } else {
                names.add(prefix + child);
            }
        }
    }

    @Override
    public boolean contains(String name) {
        return new File(root, normalize(name)).exists();
    }

    @Override
    public InputStream getEntry(String name) throws IOException {
        File f = new File(root, normalize(name));
        if (!f.isFile()) {
            return null;
        }
        return new FileInputStream(f);
    }

    @Override
    public URL getEntryURL(String name) throws IOException {
        return new File(root, normalize(name)).toURI().toURL();
    }

    /**
     * A directory entry is a FileArchive, a jar, war or zip file an InputJarArchive. An entry that does not exist is
     * an (empty) FileArchive unless it is named like a jar file, then null; in an archive the server writes, that
     * directory is created.
     */
    @Override
    public AbstractArchive getEmbeddedArchive(String name) throws IOException {
        String n = normalize(name);
        File f = new File(root, n);
        if (f.isDirectory()) {
            return new FileArchive(f);
        }
        if (f.isFile()) {
            InputJarArchive jar = new InputJarArchive();
            jar.open(f.getPath());
            return jar;
        }
        if (isJarName(n)) {
            return null;
        }
        if (writable && !f.mkdirs() && !f.isDirectory()) {
            throw new IOException("cannot create the directory " + f);
        }
        return new FileArchive(f, writable);
    }

    @Override
    public URL getURL() throws IOException {
        return root.toURI().toURL();
    }

    /**
     * A directory holds nothing open.
     */
    @Override
    public void close() throws IOException {
    }

    public boolean equals(Object o) {
        return o instanceof FileArchive && ((FileArchive) o).root.equals(root);
    }

    public int hashCode() {
        return root.hashCode();
    }
}
