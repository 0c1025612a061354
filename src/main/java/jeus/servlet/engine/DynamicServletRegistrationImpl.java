/*
 * Dynamic servlet registration. Each setter first calls checkContextStatus, then rejects null
 * arguments where required with IllegalArgumentException, then writes through to the servlet
 * config. setLoadOnStartup also tells the servlet manager when a servlet wrapper already exists
 * under this name. setServletSecurity applies a constraint only to this servlet's URL patterns
 * that no web.xml security constraint covers, and returns the patterns it skipped.
 */
package jeus.servlet.engine;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;

import jeus.servlet.deployment.descriptor.SecurityConstraint;
import jeus.servlet.deployment.descriptor.WEBResource;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;

public class DynamicServletRegistrationImpl extends ServletRegistrationImpl implements ServletRegistration.Dynamic {
	
	public DynamicServletRegistrationImpl(ServletConfigImpl config) {
		super(config);
	}
	
	@Override
	public void setAsyncSupported(boolean isAsyncSupported) {
		checkContextStatus();
		servletConfig.setAsyncSupported(isAsyncSupported);
	}
	
	@Override
	public void setLoadOnStartup(int loadOnStartup) {		
		checkContextStatus();
		ServletManager servletManager = servletConfig.getServletContext().getServletManager();
		// The config is updated before the lookup; if no wrapper is registered yet, only the
		// config holds the new value.
		servletConfig.setLoadOnStartup(loadOnStartup);
		ServletWrapper servletWrapper = servletManager.getServletByName(getName());
		if (servletWrapper != null)
			servletManager.prepareLoadOnStartupServlet(servletWrapper, loadOnStartup);
	}
	
	@Override
	public void setMultipartConfig(MultipartConfigElement multipartConfig) {
		checkContextStatus();
		if (multipartConfig == null)
			throw new IllegalArgumentException();
		servletConfig.setMultipartConfig(multipartConfig);
	}
	
	@Override
	public void setRunAsRole(String roleName) {
		checkContextStatus();
		if (roleName == null)
			throw new IllegalArgumentException();
		servletConfig.setRunAsRole(roleName);
	}
	
	@Override
	public Set<String> setServletSecurity(ServletSecurityElement constraint) {
		checkContextStatus();
		if (constraint == null)
			throw new IllegalArgumentException();

		// Collect URL patterns of this servlet that already have constraints in web.xml
		Set<String> noEffectiveUrlPatterns = new HashSet<String>();
		WebAppDescriptor webAppDesc = servletConfig.getServletContext().getWebAppDesc();
		for (SecurityConstraint securityConstraint : webAppDesc.getWebCommonDescriptor().getSecurityConstraints()) {
			for (WEBResource webResource : securityConstraint.getWEBResourceCollection()) {
				for (String one : servletConfig.getUrlPatterns()) {
					for (String another : webResource.getURLPatterns()) {
						if (one.equals(another))
							noEffectiveUrlPatterns.add(one);
					}
				}
			}
		}
		
		// The remaining URL patterns are the effective ones
		Set<String> effectiveUrlPatterns = new HashSet<String>();
		for (String one : servletConfig.getUrlPatterns())
			if (noEffectiveUrlPatterns.contains(one) == false)
				effectiveUrlPatterns.add(one);

		// Update the servlet security information for all of the URL patterns that will be effective.
		for (String urlPattern : effectiveUrlPatterns)
			servletConfig.getServletContext().addServletSecurityElement(urlPattern, constraint);
		
		// return the mapped URL patterns in which they are ineffective
		return noEffectiveUrlPatterns;
	}

}
