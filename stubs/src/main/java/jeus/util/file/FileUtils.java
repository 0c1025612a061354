/*
 * Stand-in for the JEUS server's file utilities (jeus.util.file.FileUtils), used by deployment and the web engine
 * for work directories and archives.
 */
package jeus.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File and directory helpers.
 */
public final class FileUtils {

    /**
     * Whether the path names an exploded archive, i.e. a directory (an archive file is not exploded).
     */
    public static boolean isExploded(String path) {
        return path != null && new File(path).isDirectory();
    }

    /**
     * Turns a string into something usable as a file name: every character that is not a letter, a digit,
     * {@code '-'}, {@code '_'} or {@code '.'} becomes {@code '_'}.
     */
    public static String makeFriendlyFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
        }
        return sb.toString();
    }

    /**
     * Returns the last name of a path ({@code /a/b/c.jar} gives {@code c.jar}); both separators are understood.
     */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        String p = path;
        while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
            p = p.substring(0, p.length() - 1);
        }
        int idx = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return (idx >= 0) ? p.substring(idx + 1) : p;
    }

    /**
     * Returns the name of the directory an archive is extracted to: the file name with its last {@code '.'}
     * replaced by {@code '_'} ({@code lib.jar} gives {@code lib_jar}).
     */
    public static String getExtractDirName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return fileName;
        }
        return fileName.substring(0, dot) + '_' + fileName.substring(dot + 1);
    }

    /**
     * Copies, keeping the directory structure, the files under {@code srcDir} whose name ends with
     * {@code extension} into {@code destDir}. Files that exist in the destination are overwritten.
     */
    public static void copyDirectoryWithExtension(File srcDir, File destDir, String extension) throws IOException {
        if (!srcDir.isDirectory()) {
            throw new IOException(srcDir + " is not a directory");
        }
        File[] children = srcDir.listFiles();
        if (children == null) {
            throw new IOException("cannot list " + srcDir);
        }
        for (File child : children) {
            if (child.isDirectory()) {
                copyDirectoryWithExtension(child, new File(destDir, child.getName()), extension);
            } else if (extension == null || child.getName().endsWith(extension)) {
                if (!destDir.isDirectory() && !destDir.mkdirs()) {
                    throw new IOException("cannot create " + destDir);
                }
                copyFile(child, new File(destDir, child.getName()));
            }
        }
    }

    /**
     * Copies a file, keeping its last modified time.
     */
    public static void copyFile(File src, File dest) throws IOException {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        dest.setLastModified(src.lastModified());
    }

    /**
     * Deletes a directory and everything under it.
     *
     * @return the files and directories that could not be deleted (empty when everything went)
     * @throws IOException if the directory cannot be listed
     */
    public static List<File> deleteDirectoryRecursively(File dir) throws IOException {
        return deleteDirectoryRecursively(dir, true);
    }

    /**
     * Deletes everything under a directory, and the directory itself if {@code deleteItself}.
     *
     * @return the files and directories that could not be deleted (empty when everything went)
     * @throws IOException if a directory cannot be listed
     */
    public static List<File> deleteDirectoryRecursively(File dir, boolean deleteItself) throws IOException {
        List<File> notDeleted = new ArrayList<File>();
        if (dir == null || !dir.exists()) {
            return notDeleted;
        }
        deleteChildren(dir, notDeleted);
        if (deleteItself && !dir.delete() && dir.exists()) {
            notDeleted.add(dir);
        }
        return notDeleted;
    }

    private static void deleteChildren(File dir, List<File> notDeleted) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            if (dir.isDirectory()) {
                throw new IOException("cannot list " + dir);
            }
            return;
        }
        for (File child : children) {
            // a symbolic link is deleted, not followed
            if (child.isDirectory() && !isSymbolicLink(child)) {
                deleteChildren(child, notDeleted);
            }
            if (!child.delete() && child.exists()) {
                notDeleted.add(child);
            }
        }
    }

    private static boolean isSymbolicLink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }
}
