/*
 * Maps request paths to real paths by prefix alias. getRealPath puts the first matching alias's
 * target in place of that prefix, and getRealPathAsURL resolves the result through URLResolver,
 * giving null when no alias matches or the URL is malformed.
 */
package jeus.servlet.engine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import jeus.servlet.util.URLResolver;

final class Aliasing {
    private final Map<String, String> aliasMap;

    Aliasing(Map<String, String> aliasMap) {
        // A null or empty map is kept as null, so getRealPath skips the loop and returns null.
        if (aliasMap == null || aliasMap.isEmpty()) {
            this.aliasMap = null;
        } else {
            this.aliasMap = aliasMap;
        }
    }

    String getRealPath(String path) {
        if (path == null) {
            return null;
        }

        if (aliasMap != null) {
            // The first entry in the map's iteration order whose key is a prefix wins; the alias
            // "/img" mapped to "/data/images" turns "/img/a.png" into "/data/images/a.png".
            for (Map.Entry<String, String> entry : aliasMap.entrySet()) {
                String alias = entry.getKey();
                if (path.startsWith(alias)) {
                    String remainPath = path.substring(alias.length());
                    return entry.getValue() + remainPath;
                }
            }
        }
        return null;
    }

    URL getRealPathAsURL(String path) {
        String realPath = getRealPath(path);
        if (realPath == null) {
            return null;
        }

        try {
            return URLResolver.resolve(realPath);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
