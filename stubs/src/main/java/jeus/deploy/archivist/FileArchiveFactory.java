/* Stand-in for the JEUS server's deployment framework (jeus.deploy.archivist): opens and creates exploded archives. */
package jeus.deploy.archivist;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileArchiveFactory {
    /**
     * Opens an existing directory as an archive.
     */
    public static FileArchive openArchiveStatic(String path) throws IOException {
        return openArchiveStatic(new File(path));
    }

    public static FileArchive openArchiveStatic(File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new FileNotFoundException(dir + " is not a directory");
        }
        return new FileArchive(dir);
    }

    /**
     * Opens a directory the server writes as an archive, creating it if it does not exist.
     */
    public static FileArchive createArchiveStatic(String path) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create the directory " + dir);
        }
        return new FileArchive(dir, true);
    }
}
