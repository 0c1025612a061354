/*
 * Holds the outcome of one mapping: the matched wrapper, plus how the request path splits into
 * servletPath and pathInfo.
 */
package jeus.servlet.engine.mapper;

public class MapperResult<T> {
    private T wrapper;
    private String servletPath;
    private String pathInfo;

    public MapperResult(T wrapper, String servletPath, String pathInfo) {
        this.wrapper = wrapper;
        this.servletPath = servletPath;
        this.pathInfo = pathInfo;
    }

    /**
     * This form leaves pathInfo null, which is the same as passing null to the three-argument
     * constructor.
     */
    public MapperResult(T wrapper, String servletPath) {
        this.wrapper = wrapper;
        this.servletPath = servletPath;
    }

    public T wrapper() {
        return wrapper;
    }

    public String servletPath() {
        return servletPath;
    }

    public String pathInfo() {
        return pathInfo;
    }

    @Override
    public String toString() {
        // Produces a debug string of the form "wrapper : w, servletPath : s, pathInfo : p".
        StringBuilder sb = new StringBuilder();
        sb.append("wrapper : ").append(wrapper).append(", ");
        sb.append("servletPath : ").append(servletPath).append(", ");
        sb.append("pathInfo : ").append(pathInfo);

        return sb.toString();
    }
}
