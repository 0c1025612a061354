package jeus.servlet.engine.mapper;

import jeus.servlet.servlets.JspServlet;

public class PrefixMapper<T> extends UrlPathMapper<T> {
    // 1. servetPath is "" if urlPattern is "/"
    // 2. pathInfo is equals to requestURI in this case
    // 3. JspServlet mapping is special
    @Override
    public MapperResult<T> match(String path) {
        T wrapper = null;
        String servletPath = null;
        String pathInfo = null;

        String subPath = path;

        if (!subPath.endsWith("/")) {
            subPath = subPath + "/";
        }

        // Tries the longest prefix first and walks up to "/", so the most specific pattern wins;
        // the loop ends once "/" has been tried.
        while (!subPath.isEmpty()) {
            wrapper = servletMap.get(subPath + "*");
            if (wrapper == null) {
                subPath = getSubPath(subPath);
                continue;
            }
            
            if (subPath.equals("/")) {
                // /aa/bb/cc -> /*: servlet mapping case
                servletPath = "";   // special!!
                pathInfo = path;
            } else if (subPath.endsWith("/")) {
                // /aa/bb/cc -> /aa/*: servlet mapping case
                servletPath = path.substring(0, subPath.length() - 1);
                pathInfo = path.substring(subPath.length() - 1);
                if (pathInfo.isEmpty()) {
                    pathInfo = null; // special!!
                }
            }

            // A JspServlet match replaces the split above: the whole path is the servletPath and
            // there is no pathInfo.
            if (wrapper instanceof JspServlet) {
                servletPath = path;
                pathInfo = null;
            }

            break;
        }
        
        if (wrapper != null) {
            return new MapperResult<T>(wrapper, servletPath, pathInfo);
        }

        return null;
    }
    
    /**
     * get path sub rooms from right to left except for right most character.
     * "aa/bb/cc/" -> "aa/bb/"
     * "aa/bb/" -> "aa/"
     * "aa/" -> ""
     * "/aa/" -> "/"
     * "/" -> ""
     */
    private String getSubPath(String path) {
        // Drops the trailing slash first so that lastIndexOf finds the parent's slash instead of
        // the last one.
        String subPath = path.substring(0, path.length() - 1);
        
        int index = subPath.lastIndexOf('/');
        if (index != -1) {
            subPath = subPath.substring(0, index + 1);
        } else {
            subPath = "";
        }
        
        return subPath;
    }
}
