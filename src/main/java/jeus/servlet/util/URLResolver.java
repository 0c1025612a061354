/*
 * Turns configuration locations into normalized URLs and matches request paths against
 * servlet-style URL patterns. resolve() first builds a URL from a location: an explicit protocol,
 * a base URL, an absolute file path, or a path under the working directory. It then wraps an
 * unexploded .war file in a war: URL and strips trailing dot segments. addUrlMapping() sorts each
 * pattern into one of three caller-owned maps: prefix, extension or exact.
 * getPrefixMatch/getAllPrefixMatch and getExtensionMatch later look request paths up in the first
 * two of those maps.
 */
package jeus.servlet.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jeus.util.file.FileUtils;

public class URLResolver {
    public static URL resolve(String location) throws MalformedURLException {
        return resolve(location, null);
    }

    /**
     * The order of checks matters: a location containing "://" or "file:" ignores base, and base
     * wins over the absolute-path test. For example, "C:\x" with no base is treated as a
     * drive-letter path, and "conf/a.xml" becomes user.dir plus separator plus location, without
     * canonicalization.
     */
    public static URL resolve(String location, URL base) throws MalformedURLException {
        URL resolve = null;
        String fs = File.separator;

        if (location.contains("://") || location.contains("file:")) {
            resolve = new URL(location);
        } else if (base != null) {
            resolve = new URL(base, location);
        } else if (location.startsWith(fs) || location.startsWith("/") ||
                (location.length() >= 2 && Character.isLetter(location.charAt(0)) && location.charAt(1) == ':')) {
            String fName = location;
            try {
                // If the canonical path cannot be computed, fName keeps the raw location, so
                // resolution still yields a file URL instead of failing.
                fName = new File(location).getCanonicalPath();
            } catch (NullPointerException npe) {
            } catch (IOException npe) { // don't make file error when canonical path cannot be induced
            }
            resolve = new URL("file", "", fName);
        } else {
            String path = System.getProperty("user.dir") + File.separator + location;
            resolve = new URL("file", "", path);
        }

        // The war check runs only when the protocol is not already war, so a URL is never wrapped
        // twice; whether wrapping happens depends on FileUtils.isExploded.
        if (!resolve.getProtocol().equalsIgnoreCase("war") && resolve.getFile().toLowerCase().endsWith(".war")) {
            if (!FileUtils.isExploded(resolve.getFile())) {
                resolve = new URL("war:" + resolve.toString());
            }
        }

        String trimed;
        // Trailing "." segments are removed but ".." is kept, so "/a/b/." becomes "/a/b/" while
        // "/a/.." is left as is; the second pass then strips repeated "./" endings, e.g. "/a/./"
        // becomes "/a/".
        trimed = trim(resolve.getFile(), ".", "..");
        trimed = trim(trimed, "./");
        String authority = resolve.getAuthority();
        String ref = resolve.getRef();
        // The URL is rebuilt from protocol, authority, trimmed file (getFile keeps any query) and
        // fragment, so only the path's tail changes.
        resolve = new URL(resolve.getProtocol() + ":"
                + ((authority != null && authority.length() > 0) ? "//" + authority : "")
                + trimed + ((ref != null) ? "#" + ref : ""));

        return resolve;
    }

    private static String trim(String value, String suffix) {
        return trim(value, suffix, null);
    }

    /**
     * Strips suffix repeatedly from the end, stopping as soon as value ends with except; with
     * except null it strips every trailing repeat.
     */
    private static String trim(String value, String suffix, String except) {
        while (value.endsWith(suffix) && (except == null || !value.endsWith(except))) {
            int i = value.length() - suffix.length();
            value = value.substring(0, i);
        }
        return value;
    }

    public static List getAllPrefixMatch(Map<String, Object> urlPrefixMap, String pattern) {
        return (List) getPrefixMatch0(urlPrefixMap, pattern, true);
    }

    public static Object getPrefixMatch(Map<String, Object> urlPrefixMap, String pattern) {
        return getPrefixMatch0(urlPrefixMap, pattern, false);
    }

    private static Object getPrefixMatch0(Map<String, Object> urlPrefixMap, String pattern, boolean all) {
        if (urlPrefixMap.size() == 0) {
            return null;
        }

        ArrayList list = null;
        if (all) {
            list = new ArrayList();
        }

        Object wrappers = null;
        String current = pattern;
        while (current.length() > 0) {
            String suffix = (current.endsWith("/")) ? "*" : "/*";
            wrappers = urlPrefixMap.get(current + suffix);
            if (wrappers != null) {
                if (!all) {
                    break;
                }
                list.add(wrappers);
                wrappers = null;
            }

            // A path without any "/" (i == -1) or the root "/" ends the loop by becoming empty.
            int i = current.lastIndexOf('/');
            if (i > 0) {
                current = current.substring(0, i);
            } else if (i == 0 && !current.equals("/")) {
                //in case of multiple entries of '/' are mapped
                current = "/";
            } else {
                current = "";
            }
        }
        if (all) {
            return list;
        } else {
            return wrappers;
        }
    }

    /**
     * Uses the last dot in the path and looks up "*" plus the text from that dot. For "/x/a.jsp"
     * the key is "*.jsp"; for "/a.b/c" the last "/" follows the dot, so the text is cut at the
     * next "/" and the key is "*.b". A path with no dot gives null.
     */
    public static Object getExtensionMatch(Map<String, Object> urlExtensionMap, String path) {
        if (urlExtensionMap.size() == 0)
            return null;

        int i = path.lastIndexOf('.');
        int j = path.lastIndexOf('/');
        if (i > -1) {
            String extension = path.substring(i);
            if (j > i) {
                int k = extension.indexOf('/');
                extension = extension.substring(0, k);
            }
            return urlExtensionMap.get("*" + extension);
        }
        return null;
    }

    public static void addUrlMapping(Map<String, Object> urlPrefixMap, Map<String, Object> urlExtensionMap,
                              Map<String, Object> urlExactMap, String pattern, Object mappedValue) {
        pattern = pattern.trim();
        if (mappedValue != null && pattern.length() > 0) {
            if (pattern.startsWith("/*.")) {
                String tmpPattern = pattern.substring(1);
                urlExtensionMap.put(tmpPattern, mappedValue);
            } else if (pattern.startsWith("/") && pattern.endsWith("/*")) {
                urlPrefixMap.put(pattern, mappedValue);
            } else if (pattern.startsWith("*.")) {
                urlExtensionMap.put(pattern, mappedValue);
            } else {
                urlExactMap.put(pattern, mappedValue);
            }
        }
    }
}
