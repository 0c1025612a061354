/*
 * Static checks that flag a URI naming WEB-INF, a path info ending in a slash while the target is
 * a regular file, and a file path that a case-insensitive file system resolves differently from
 * how it was written.
 */
package jeus.servlet.util;

import java.io.File;

import jeus.util.OS;
import jeus.util.StringUtil;

public class SecurityCheckUtil {
    /**
     * With ignorecase the URI is upper-cased first, so web-inf matches; without it, only an exact
     * upper-case WEB-INF anywhere in the URI counts. A null URI gives false.
     */
    public static boolean isUriWithWebInf(String uri, boolean ignorecase) {
        String check = uri;
        if(check == null) {
            return false;
        } else if (ignorecase) {
            check = StringUtil.toUpperCase(check);
        }

        if (check.contains("WEB-INF")) {
            return true;
        }

        return false;
    }

    /**
     * True only when the file is an existing regular file and pathInfo ends in / or \. pathInfo is
     * read only in that case, and it must then be non-empty.
     */
    public static boolean isFilePathLastSlash(File file, String pathInfo){
        assert file != null;

        if(file.isFile()) {
            if(isFilePathLastSlash(pathInfo)){
                return true;
            }
        }
        return false;
    }

    private static boolean isFilePathLastSlash(String path){
        char lastChar = path.charAt(path.length() - 1);

        if (lastChar == '/' || lastChar == '\\') {
            return true;
        }
        return false;
    }

    /**
     * Runs the checks only when the OS or the caller reports a case-insensitive file system. A
     * regular file whose absolute path ends in a dot or contains ::$ counts as vulnerable, and so
     * does a path whose canonical form cannot be resolved. Otherwise, unless ignoreCase is set,
     * any difference between the canonical and absolute paths, letter case included, counts as
     * vulnerable.
     */
    public static boolean isFilePathVulnerableInWindows(File file, boolean caseInsensitiveFS, boolean ignoreCase) {
        if(OS.hasCaseInsensitiveFileSystem() || caseInsensitiveFS) {
            String absoluteFilePath = file.getAbsolutePath();
            String canonicalFilePath;

            if(file.isFile()) {
                if (absoluteFilePath.charAt(absoluteFilePath.length() - 1) == '.') { // endsWith(".")
                    return true;
                }

                if (absoluteFilePath.lastIndexOf("::$") != -1) {
                    return true;
                }
            }

            try {
                canonicalFilePath = file.getCanonicalPath();
            } catch (Exception e ) {
                return true;
            }

            if (!ignoreCase) {
                return !canonicalFilePath.equals(absoluteFilePath);
            }
        }
        return false;
    }
}
