/*
 * Maps "/name" to the servlet registered under "name" in the shared concurrent map. It matches
 * only when that servlet's config is enabled.
 */
package jeus.servlet.engine.mapper;

import java.util.concurrent.ConcurrentMap;

import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.ServletWrapper;

public class ServletNameMapper implements Mapper<ExecutionWrapper> {
    private final ConcurrentMap<String, ServletWrapper> servlets;
    
    public ServletNameMapper(ConcurrentMap<String, ServletWrapper> servlets) {
        this.servlets = servlets;
    }
    
    @Override
    public MapperResult<ExecutionWrapper> match(String path) {
        String servletName = path;
        ServletWrapper wrapper = null;
        
        // A path without a leading slash never matches, because wrapper stays null.
        if (path.startsWith("/")) {
            servletName = path.substring(1);
            wrapper = servlets.get(servletName);
        }
        
        if (wrapper != null && wrapper.getServletConfig().isEnabled()) {
            // servletPath keeps the leading slash; for example, servlet "hello" is returned with
            // servletPath "/hello".
            return new MapperResult<ExecutionWrapper>(wrapper, path, null);
        }
        
        return null;
    }
}
