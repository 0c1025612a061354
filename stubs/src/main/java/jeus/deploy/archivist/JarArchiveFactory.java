/* Stand-in for the JEUS server's deployment framework (jeus.deploy.archivist): opens jar archives. */
package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;

public final class JarArchiveFactory {
    public static InputJarArchive openArchiveStatic(String path) throws IOException {
        InputJarArchive archive = new InputJarArchive();
        archive.open(path);
        return archive;
    }

    public static InputJarArchive openArchiveStatic(File file) throws IOException {
        return openArchiveStatic(file.getPath());
    }
}
