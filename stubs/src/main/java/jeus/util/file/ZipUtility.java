/*
 * Stand-in for the JEUS server's archive extraction (jeus.util.file.ZipUtility).
 */
package jeus.util.file;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip (jar, war) extraction.
 */
public final class ZipUtility {

    /**
     * Extracts the entries of a zip file into a directory. An entry is extracted when the filter accepts
     * {@code new File(entryName)} (its path relative to the archive root; {@code null} filter: all entries).
     * Entries whose path would lead outside the directory are skipped.
     */
    public static void expressZipFile(File zipFile, File targetDir, FileFilter filter) throws IOException {
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (filter != null && !filter.accept(new File(name))) {
                    continue;
                }
                File out = new File(targetDir, name);
                if (!(out.getCanonicalPath() + File.separator).startsWith(targetPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("cannot create " + out);
                    }
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                InputStream in = zip.getInputStream(entry);
                try {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    in.close();
                }
                if (entry.getTime() > 0) {
                    out.setLastModified(entry.getTime());
                }
            }
        } finally {
            zip.close();
        }
    }
}
