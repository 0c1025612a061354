/* Stand-in for the JEUS server's deployment framework (jeus.deploy.archivist): an archive of a module, an exploded
 * directory (FileArchive) or a jar file (InputJarArchive), read by entry name ('/'-separated, relative to the root). */
package jeus.deploy.archivist;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.jar.Manifest;

import jeus.deploy.io.DescriptorConstants;

public abstract class AbstractArchive {
    /**
     * The absolute path of the archive: its directory or its jar file.
     */
    public abstract String getArchiveUri();

    /**
     * The names of the files in the archive.
     */
    public abstract Enumeration<String> entries();

    /**
     * Whether the archive holds the entry, a file or a directory.
     */
    public abstract boolean contains(String name);

    /**
     * The content of the entry, null if the archive does not hold it.
     */
    public abstract InputStream getEntry(String name) throws IOException;

    /**
     * The content of the entry, null if the archive does not hold it.
     */
    public byte[] getEntryBytes(String name) throws IOException {
        InputStream is = getEntry(name);
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * A URL that reads the entry.
     */
    public abstract URL getEntryURL(String name) throws IOException;

    /**
     * The archive that an entry of this archive is: a directory or a jar file. A new archive each call; the caller
     * closes it.
     */
    public abstract AbstractArchive getEmbeddedArchive(String name) throws IOException;

    /**
     * The root of the archive as a class path URL.
     */
    public abstract URL getURL() throws IOException;

    public abstract void close() throws IOException;

    public Manifest getManifest() throws IOException {
        InputStream is = getEntry(DescriptorConstants.MANIFEST_ENTRY);
        if (is == null) {
            return null;
        }
        try {
            return new Manifest(is);
        } finally {
            is.close();
        }
    }

    /**
     * Grants the code of this archive the reading of the archive's own files.
     */
    public void addPermissions(PermissionCollection permissions) {
        if (permissions == null || permissions.isReadOnly()) {
            return;
        }
        File root = new File(getArchiveUri());
        if (root.isDirectory()) {
            permissions.add(new FilePermission(root.getPath() + File.separator + "-", "read"));
        } else {
            permissions.add(new FilePermission(root.getPath(), "read"));
        }
    }

    static String normalize(String name) {
        String n = name.replace('\\', '/');
        while (n.startsWith("/")) {
            n = n.substring(1);
        }
        while (n.endsWith("/")) {
            n = n.substring(0, n.length() - 1);
        }
        return n;
    }

    static boolean isJarName(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".jar") || n.endsWith(".war") || n.endsWith(".zip") || n.endsWith(".rar");
    }

    public String toString() {
        return getArchiveUri();
    }
}
