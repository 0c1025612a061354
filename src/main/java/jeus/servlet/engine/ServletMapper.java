package jeus.servlet.engine;

import java.util.Map;

import jeus.servlet.jsp.JspServletWrapper;
import jeus.servlet.servlets.JspServlet;

public class ServletMapper {

	private final Map<String, ExecutionWrapper> prefixMaps;
	private final Map<String, ExecutionWrapper> extensionMaps;

	private final Map<String, ExecutionWrapper> pathMaps;

	private ExecutionWrapper servletWrapper;

	private String servletPath;
	private String pathInfo;

	private String extraParameter;

	ServletMapper(Map<String, ExecutionWrapper> pathMappedServlets,
			Map<String, ExecutionWrapper> prefixMappedServlets,
			Map<String, ExecutionWrapper> extensionMappedServlets) {

		this.pathMaps = pathMappedServlets;
		this.prefixMaps = prefixMappedServlets;
		this.extensionMaps = extensionMappedServlets;
	}

	public void setDefaultServlet(ExecutionWrapper servletWrapper, String path, String pathInfo) {
		this.servletWrapper = servletWrapper;
		this.servletPath = path;
		this.pathInfo = pathInfo;
	}

	public void setServletPath(String path) {
		this.servletPath = path;
	}

	public String getServletPath() {
		return this.servletPath;
	}

	public String getPathInfo() {
		return this.pathInfo;
	}

	public ExecutionWrapper getExecutionWrapper() {
		return this.servletWrapper;
	}

	public ExecutionWrapper lookupServlet(String path) {
		// Each later stage runs only when the earlier ones returned null; a found JSP wrapper is
		// also marked as used.
		this.servletWrapper = getPathMatch(path);

		if (this.servletWrapper == null) {
			this.servletWrapper = getPrefixMatch(path);
		}

		if (this.servletWrapper == null) {
			this.servletWrapper = getExtensionMatch(path);
		}

		if(this.servletWrapper instanceof JspServletWrapper) {
			((JspServletWrapper)this.servletWrapper).setUsedFlag();
		}

		return this.servletWrapper;
	}

	private ExecutionWrapper getPathMatch(String path) {

		ExecutionWrapper httpServletWapper = null;

		String match = path;
		httpServletWapper = pathMaps.get(match);
		if (httpServletWapper != null) {
			this.servletPath = path;
		}
		return httpServletWapper;
	}

	private ExecutionWrapper getPrefixMatch(String path) {

		ExecutionWrapper httpServletWapper = null;

		String match = path;

		while (match.length() > 0) {

			String suffix = match.endsWith("/") ? "*" : "/*";

			httpServletWapper = prefixMaps.get(match + suffix);

			if (httpServletWapper != null) {
				if (match.equals("/")) {
					this.servletPath = "";
					this.pathInfo = path;

					// a JSP servlet takes the whole path as its servlet path
					if(httpServletWapper instanceof JspServlet) {
						this.servletPath = path;
						this.pathInfo = null;
					}
					
				} else {
					// Reached only when the request path itself ends in "/"; for "/a/" this yields
					// servlet path "/a" and path info "/".
					if (match.endsWith("/")) {
						String sp = match.substring(0, match.length() - 1);
						this.servletPath = sp.trim().length() == 0 ? null : sp;

						sp = match.substring(match.length() - 1);
						this.pathInfo = sp.trim().length() == 0 ? null : sp;


					} else {
						String sp = match;
						this.servletPath = sp.trim().length() == 0 ? null : sp;

						sp = path.substring(match.length(), path.length());
						this.pathInfo = sp.trim().length() == 0 ? null : sp;

						// a JSP servlet takes the whole path as its servlet path
						if(httpServletWapper instanceof JspServlet) {
							this.servletPath = path;
							this.pathInfo = null;
						}						
					}
				}

				// Emptying match ends the loop after the first hit.
				match = "";
			} else {
				// Drops the last segment; a single leading-slash segment falls back to "/", and
				// "/" itself ends the walk.
				int i = match.lastIndexOf("/");

				if (i > 0) {
					match = match.substring(0, i);
				} else if (i == 0 && !match.equals("/")) {
					match = "/";
				} else {
					match = "";
				}
			}
		}

		return httpServletWapper;
	}

	private ExecutionWrapper getExtensionMatch(String path) {

		ExecutionWrapper httpServletWapper = null;

		// The extension runs from the last dot, so "/x/page.jsp" looks up "*.jsp"; a path without
		// a dot skips this stage.
		int i = path.lastIndexOf(".");

		if (i >= 0) {
			String extension = path.substring(i);
			httpServletWapper = extensionMaps.get("*" + extension);
		}

		if (httpServletWapper != null) {
			this.servletPath = path;
		}

		return httpServletWapper;
	}

	public void setExtraParameter(String extraUrl) {
		extraParameter = extraUrl;
	}

	public String getExtraParameter() {
		return extraParameter;
	}

}
