/*
 * Matches only when the whole path is itself a registered pattern, and returns that path as
 * servletPath with no pathInfo.
 */
package jeus.servlet.engine.mapper;

public class PathMapper<T> extends UrlPathMapper<T> {
    @Override
    public MapperResult<T> match(String path) {
        T wrapper = null;

        wrapper = servletMap.get(path);
        if (wrapper != null) {
            return new MapperResult<T>(wrapper, path, null);
        }
        return null;
    }
}
