/*
 * Collects one servlet's configuration (class, init parameters, URL patterns, startup order, async
 * and multipart settings, run-as role) and exposes it through the ServletConfig interface.
 * Deployment-descriptor values are set first, with flags recording which of them were set
 * explicitly. merge then fills in only what the descriptor left open, taking those values from a
 * configuration built from annotations.
 */
package jeus.servlet.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletConfig;

import jeus.management.j2ee.servlet.RegistrationType;

public final class ServletConfigImpl implements ServletConfig {

	private final Context context;
	private final String servletName;
	private String servletClassName;
	private Map<String, String> initParams = new HashMap<>();
	private boolean asyncSupported;
	/**
	 * -1 means no load-on-startup order was given.
	 */
	private int loadOnStartup = -1;
	private List<String> urlPatterns = new ArrayList<>();
	private MultipartConfigElement multipartConfig;
	private String runAsRole;
	private String jspUri;
	/**
	 * These flags record explicit descriptor settings so that merge does not overwrite them; they
	 * are needed because an explicit descriptor value can equal the field's default.
	 */
	private boolean isAsyncSupportedSetByDescriptor;
	private boolean isLoadOnStartupSetByDescriptor;
	private boolean isDeclaredByAnnotation;
	/**
	 * A new config defaults to enabled and to container registration.
	 */
	private boolean enabled = true;
	private RegistrationType registrationType = RegistrationType.CONTAINER;

	public ServletConfigImpl(Context ctx, String servletName) {
		this.context = ctx;
		this.servletName = servletName;
	}

	/**
	 * Adds to the existing parameters rather than replacing them; a null map is ignored, and for a
	 * repeated name the later value wins.
	 */
	public void setInitParams(Map<String, String> initparams) {
		if (initparams == null) return;
		this.initParams.putAll(initparams);
	}

	public void setServletClassName(String servletClassName) {
		this.servletClassName = servletClassName;
	}

	public String getServletClassName() {
		return this.servletClassName;
	}

	@Override
	public String getServletName() {
		return servletName;
	}

	public String getJspUri() {
		return jspUri;
	}

	public void setJspUri(String jspUri) {
		this.jspUri = jspUri;
	}

	@Override
	public Context getServletContext() {
		return context;
	}

	/**
	 * A null name returns null without querying the map.
	 */
	public String getInitParameter(String name) {
		if (name == null) {
			return null;
		}

		return initParams.get(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(initParams.keySet());
	}

	/**
	 * Returns the live map, so the caller's changes affect this config.
	 */
	public Map<String, String> getInitParams() {
		return initParams;
	}

	public void setAsyncSupported(boolean asyncSupported) {
		this.asyncSupported = asyncSupported;
	}

	public void setLoadOnStartup(int loadOnStartup) {
		this.loadOnStartup = loadOnStartup;
	}

	/**
	 * Appends the patterns; a null list is ignored and duplicates are kept.
	 */
	public void addUrlPatterns(List<String> patterns) {
		if (patterns != null) {
			this.urlPatterns.addAll(patterns);
		}
	}

	public List<String> getUrlPatterns() {
		return urlPatterns;
	}

	public void setMultipartConfig(MultipartConfigElement multipartConfig) {
		this.multipartConfig = multipartConfig;
	}

	public void setRunAsRole(String runAsRole) {
		this.runAsRole = runAsRole;
	}

	public boolean isAsyncSupported() {
		return asyncSupported;
	}

	public int getLoadOnStartup() {
		return loadOnStartup;
	}

	public MultipartConfigElement getMultipartConfig() {
		return multipartConfig;
	}

	public String getRunAsRole() {
		return runAsRole;
	}

	public void setAsyncSupportedSetByDescriptor(boolean asyncSupportedSet) {
		isAsyncSupportedSetByDescriptor = asyncSupportedSet;
	}

	public void setLoadOnStartupSetByDescriptor(boolean loadOnStartupSet) {
		this.isLoadOnStartupSetByDescriptor = loadOnStartupSet;
	}

	/**
	 * Descriptor values win. The run-as role is taken only if none is set, and load-on-startup and
	 * async support only if the descriptor did not set them. URL patterns are taken only if this
	 * config has none, and init parameters only for names not already present. When
	 * load-on-startup comes from the annotation, the servlet manager's existing wrapper for this
	 * name is prepared again with the new order.
	 */
	public void merge(ServletConfigImpl servletConfigByAnnotation) {
		if (runAsRole == null) {
			setRunAsRole(servletConfigByAnnotation.getRunAsRole());
		}

		if (!isLoadOnStartupSetByDescriptor) {
			setLoadOnStartup(servletConfigByAnnotation.getLoadOnStartup());
			ServletManager servletManager = context.getServletManager();
			ServletWrapper servletWrapper = servletManager.getServletByName(servletName);
			if (servletWrapper != null) {
				servletManager.prepareLoadOnStartupServlet(servletWrapper, loadOnStartup);
			}
		}

		if (!isAsyncSupportedSetByDescriptor) {
			setAsyncSupported(servletConfigByAnnotation.isAsyncSupported());
		}

		// URL patterns are all-or-nothing: any descriptor pattern suppresses every annotated one.
		if (urlPatterns.isEmpty()) {
			urlPatterns.addAll(servletConfigByAnnotation.getUrlPatterns());
		}

		Map<String, String> initParamsFromAnnotation = servletConfigByAnnotation.getInitParams();
		for (String name : initParamsFromAnnotation.keySet()) {
			if (!initParams.containsKey(name)) {
				initParams.put(name, initParamsFromAnnotation.get(name));
			}
		}
	}

	public boolean isDeclaredByAnnotation() {
		return isDeclaredByAnnotation;
	}

	public void setDeclaredByAnnotation() {
		this.isDeclaredByAnnotation = true;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public String toString() {
		return servletName + ", className=" + servletClassName + (jspUri != null ? ", jspUri='" + jspUri : "");
	}

	public RegistrationType getRegistrationType() {
		return registrationType;
	}

	public void setRegistrationType(RegistrationType registrationType) {
		this.registrationType = registrationType;
	}
}
