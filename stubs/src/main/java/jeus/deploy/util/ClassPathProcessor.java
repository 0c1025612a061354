/* Stand-in for the JEUS server's deployment framework (jeus.deploy.util): follows the class path a library declares
 * in its manifest (Class-Path, relative to the library's location) and the optional packages it needs
 * (Extension-List). */
package jeus.deploy.util;

import java.io.File;
import java.io.IOException;
import java.security.PermissionCollection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.util.logging.JeusLogger;

public final class ClassPathProcessor {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deployer");

    /**
     * Appends to the list the archives the archive's manifest Class-Path names (and theirs, in turn) that the list
     * does not hold yet. Entries that do not exist are skipped.
     *
     * @param moduleRoot the module the archive belongs to; Class-Path entries may not lead out of it
     */
    public static void processClassPath(AbstractArchive archive, List<AbstractArchive> classPathArchives,
                                        PermissionCollection permissions, FileArchive moduleRoot) throws IOException {
        Manifest manifest = archive.getManifest();
        if (manifest == null) {
            return;
        }
        String classPath = manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        if (classPath == null) {
            return;
        }
        File base = new File(archive.getArchiveUri());
        File dir = base.isDirectory() ? base : base.getParentFile();
        String rootPath = moduleRoot == null ? null : moduleRoot.getFile().getCanonicalPath() + File.separator;
        StringTokenizer tokens = new StringTokenizer(classPath);
        while (tokens.hasMoreTokens()) {
            String entry = tokens.nextToken();
            File file = new File(dir, entry.replace('/', File.separatorChar)).getCanonicalFile();
            if (!file.exists()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(archive.getArchiveUri() + ": the Class-Path entry " + entry + " does not exist");
                }
                continue;
            }
            if (rootPath != null && !(file.getPath() + File.separator).startsWith(rootPath)) {
                continue;
            }
            if (contains(classPathArchives, file)) {
                continue;
            }
            AbstractArchive referenced = file.isDirectory() ? FileArchiveFactory.openArchiveStatic(file)
                    : JarArchiveFactory.openArchiveStatic(file);
            if (permissions != null) {
                referenced.addPermissions(permissions);
            }
            classPathArchives.add(referenced);
            processClassPath(referenced, classPathArchives, permissions, moduleRoot);
        }
    }

    private static boolean contains(List<AbstractArchive> archives, File file) throws IOException {
        for (AbstractArchive a : archives) {
            if (a.getArchiveUri() != null && new File(a.getArchiveUri()).getCanonicalFile().equals(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the optional packages the archive's manifest Extension-List names. No optional packages are installed
     * in this host: the names are reported and nothing is appended.
     */
    public static void processExtensionList(AbstractArchive archive, List<AbstractArchive> classPathArchives,
                                            PermissionCollection permissions) throws IOException {
        Manifest manifest = archive.getManifest();
        if (manifest == null) {
            return;
        }
        String extensions = manifest.getMainAttributes().getValue(Attributes.Name.EXTENSION_LIST);
        if (extensions != null && extensions.trim().length() > 0) {
            logger.warning(archive.getArchiveUri() + " needs the optional packages " + extensions.trim()
                    + ", which are not installed in this server");
        }
    }
}
