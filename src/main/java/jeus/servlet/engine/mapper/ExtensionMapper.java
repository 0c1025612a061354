/*
 * Maps a request path by its extension: it looks up the key "*" plus the text from the last dot,
 * and returns the path as servletPath with no pathInfo.
 */
package jeus.servlet.engine.mapper;

public class ExtensionMapper<T> extends UrlPathMapper<T> {
    @Override
    public MapperResult<T> match(String path) {
        T wrapper = null;
        
        int i = path.lastIndexOf('.');
        if (i >= 0) {
            // For example, "/x/page.jsp" gives ".jsp", which is looked up as "*.jsp".
            String ext = path.substring(i);
            wrapper = servletMap.get("*" + ext);
        }
        
        if (wrapper != null) {
            return new MapperResult<T>(wrapper, path, null);
        }
        
        return null;
    }
}
