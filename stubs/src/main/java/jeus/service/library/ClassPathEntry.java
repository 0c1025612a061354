/* Stand-in for the JEUS server's library service (jeus.service.library): one class path element of a library, a jar
 * file or a directory. */
package jeus.service.library;

import java.io.File;
import java.io.IOException;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;

public class ClassPathEntry {
    private final String path;

    public ClassPathEntry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public AbstractArchive openArchive() throws IOException {
        File file = new File(path);
        if (file.isDirectory()) {
            return FileArchiveFactory.openArchiveStatic(file);
        }
        return JarArchiveFactory.openArchiveStatic(file);
    }

    public String toString() {
        return path;
    }
}
