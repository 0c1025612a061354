package jeus.servlet.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Path and directory helpers of the web engine.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Resolves a relative path against the directory of a base path, in the manner of relative URLs:
     * {@code catPath("/a/b.jsp", "c.jsp")} gives {@code /a/c.jsp}; {@code "."} and {@code ".."} segments are resolved.
     *
     * @param base the base path (a request's path within its context)
     * @param path the relative path
     * @return the resolved path, or {@code null} if it would leave the root
     */
    public static String catPath(String base, String path) {
        if (path == null) {
            return null;
        }
        String dir;
        if (base == null || base.isEmpty()) {
            dir = "/";
        } else {
            int slash = base.lastIndexOf('/');
            // The directory of the base: "/a/b.jsp" gives "/a/", and "b.jsp" with no slash gives
            // "/".
            dir = (slash < 0) ? "/" : base.substring(0, slash + 1);
            if (!dir.startsWith("/")) {
                dir = "/" + dir;
            }
        }
        // A path that starts with '/' is joined under the base directory: "/a/" + "/c" gives
        // "/a//c", which normalizes to "/a/c".
        return normalize(dir + path);
    }

    /**
     * Resolves {@code "."} and {@code ".."} segments and doubled slashes of an absolute path; the query string, if
     * any, is kept as it is.
     *
     * @return the normalized path, or {@code null} if a {@code ".."} would leave the root
     */
    static String normalize(String path) {
        String query = null;
        // The query is split off first, so slashes and dots in it are never taken as segments.
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q);
            path = path.substring(0, q);
        }
        // A last segment of "." or ".." keeps the trailing slash: "/a/b/.." gives "/a/".
        boolean trailingSlash = path.endsWith("/") || path.endsWith("/.") || path.endsWith("/..");
        List<String> segments = new ArrayList<String>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                // Going above the root returns null and is not clamped: "/../x" gives null.
                if (segments.isEmpty()) {
                    return null;
                }
                segments.remove(segments.size() - 1);
                continue;
            }
            segments.add(segment);
        }
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            sb.append('/').append(segment);
        }
        // An empty result, such as "/a/..", becomes "/".
        if (sb.length() == 0 || trailingSlash) {
            sb.append('/');
        }
        if (query != null) {
            sb.append(query);
        }
        return sb.toString();
    }

    /**
     * Whether a file path is absolute: it begins with a separator ({@code /} or {@code \}), with a drive
     * ({@code C:}), or is absolute for {@link File#isAbsolute()}.
     */
    public static boolean isAbsolutePath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        char first = path.charAt(0);
        if (first == '/' || first == '\\') {
            return true;
        }
        // A drive letter counts on every platform, so "C:" and "C:foo" are absolute even on Unix.
        if (path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(first)) {
            return true;
        }
        return new File(path).isAbsolute();
    }

    /**
     * Adds to {@code list} the paths of the entries of a directory (not recursively): {@code dirPath} followed by the
     * entry's name, with a trailing separator for directories.
     *
     * @param dirPath the directory, ending with a separator
     */
    public static void listFiles(String dirPath, ArrayList<String> list) {
        File[] children = new File(dirPath).listFiles();
        if (children == null) {
            return;
        }
        String prefix = withTrailingSeparator(dirPath);
        for (File child : children) {
            if (child.isDirectory()) {
                list.add(prefix + child.getName() + File.separator);
            } else {
                list.add(prefix + child.getName());
            }
        }
    }

    /**
     * Adds to {@code list} the directory itself and, recursively, every file and directory under it, each as its
     * path (directories with a trailing separator). Paths in {@code exclusivePathList} (with or without a trailing
     * separator), and everything under them, are left out.
     *
     * @param dirPath the directory, ending with a separator
     */
    public static void listFilesRecursively(String dirPath, ArrayList<String> list, List<String> exclusivePathList) {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return;
        }
        String path = withTrailingSeparator(dirPath);
        // An excluded directory is dropped together with its whole subtree, before it is added.
        if (isExcluded(path, exclusivePathList)) {
            return;
        }
        list.add(path);
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String childPath = path + child.getName();
            if (child.isDirectory()) {
                listFilesRecursively(childPath + File.separator, list, exclusivePathList);
            } else if (!isExcluded(childPath, exclusivePathList)) {
                list.add(childPath);
            }
        }
    }

    private static boolean isExcluded(String path, List<String> exclusivePathList) {
        if (exclusivePathList == null || exclusivePathList.isEmpty()) {
            return false;
        }
        // Paths are compared with '/' and without a trailing slash, so "C:\w\lib\" excludes
        // "C:/w/lib/x.jar". The "/" boundary keeps "/w/lib" from excluding "/w/library".
        String p = stripTrailingSeparator(path.replace('\\', '/'));
        for (String excluded : exclusivePathList) {
            if (excluded == null) {
                continue;
            }
            String e = stripTrailingSeparator(excluded.replace('\\', '/'));
            if (p.equals(e) || p.startsWith(e + "/")) {
                return true;
            }
        }
        return false;
    }

    private static String withTrailingSeparator(String path) {
        if (path.endsWith("/") || path.endsWith("\\")) {
            return path;
        }
        return path + File.separator;
    }

    private static String stripTrailingSeparator(String path) {
        // The check on length keeps the root "/" as it is.
        if (path.length() > 1 && path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }
}
