/*
 * Splits a request URI into the context path, the lookup path after it and a trailing segment
 * starting at the first ';', and holds the servlet path and path info that other code sets later;
 * toString rejoins whichever parts are set, in that order.
 */
package jeus.servlet.engine.request;

public class RequestURI {
	private String uri;
	private String contextPath;
	private String lookupPath;
	private String servletPath;
	private String pathInfo;
	private String parameter;

	/**
	 * Context Path를 구한다.
	 */
	public void parse(String uri, String contextPath) {
		this.uri = uri;

		clear();

		contextPath(contextPath);
		// Null or "/" gives length 0, so nothing is cut; e.g. uri "/app/a;x=1" with "/app" gives
		// lookup path "/a" and parameter ";x=1".
		int contextPathLength = contextPath().length();

		int paramIndex = uri.indexOf(';');
		// exclude parameter
		if (paramIndex > -1) {
			parameter(uri.substring(paramIndex));
			lookupPath(uri.substring(contextPathLength, paramIndex));
		} else {
			lookupPath(uri.substring(contextPathLength));
		}
	}

	private void clear() {
		contextPath = null;
		lookupPath = null;
		servletPath = null;
		pathInfo = null;
		parameter = null;
	}

	public String contextPath() {
		// The root context "/" and null both read as "", the same as having no prefix.
		if(contextPath != null && !"/".equals(contextPath)){
			return contextPath;
		}else{
			return "";
		}
	}

	public void contextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String lookupPath() {
		return lookupPath;
	}

	public void lookupPath(String lookupPath) {
		this.lookupPath = lookupPath;
	}

	public String servletPath() {
		return servletPath;
	}

	public void servletPath(String servletPath) {
		this.servletPath = servletPath;
	}

	public String pathInfo() {
		return pathInfo;
	}

	public void pathInfo(String pathInfo) {
		this.pathInfo = pathInfo;
	}

	public String parameter() {
		return parameter;
	}

	public void parameter(String parameter) {
		this.parameter = parameter;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		if (contextPath != null)
			sb.append(contextPath());

		if (servletPath != null)
			sb.append(servletPath());

		if (pathInfo != null)
			sb.append(pathInfo());

		if (parameter != null)
			sb.append(parameter());

		return sb.toString();
	}
}
