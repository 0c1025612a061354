/*
 * Exposes one servlet's registration data, held in a shared ServletConfigImpl, through the
 * standard ServletRegistration API. Every mutator first calls checkContextStatus, so mappings and
 * init parameters can be changed only before the owning context reports itself initialized. Reads
 * go straight to the config, and returned collections are wrapped as unmodifiable views.
 * addMapping and setInitParameters both check all input first and return the conflicting entries
 * without changing anything, applying changes only when no conflict is found.
 */
package jeus.servlet.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRegistration;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class ServletRegistrationImpl implements ServletRegistration
{
	/**
	 * The wrapper passes its own config here, so writes made through this registration are also
	 * visible through that config.
	 */
	final ServletConfigImpl servletConfig;
	
	public ServletRegistrationImpl(ServletConfigImpl servletConfig)
	{
		this.servletConfig = servletConfig;
	}

	/**
	 * Throws IllegalStateException once the context is initialized; each mutator calls it first,
	 * so nothing is changed after startup.
	 */
	void checkContextStatus()
	{
		Context context = servletConfig.getServletContext();
		if(context.isContextInitialized())
		{
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3004));
		}
	}

	@Override
	public Set<String> addMapping(String... urlPatterns)
	{
		checkContextStatus();
		if(urlPatterns == null) {
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3155));
		}
		Set<String> conflicts = new HashSet<>();
		
		ServletManager servletManager = servletConfig.getServletContext().getServletManager();
		
		for(String urlPattern : urlPatterns) {
			if(!urlPattern.startsWith("*.") && !urlPattern.startsWith("/")) {
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3156, new Object[]{urlPattern}));
			}
			if (servletManager.isServletMappingExist(urlPattern, getName())) {
				conflicts.add(urlPattern);
			}
		}
		// Any conflict aborts the whole call: none of the patterns are added, and the caller gets
		// back the ones the servlet manager reported.
		if (!conflicts.isEmpty()) {
			return conflicts;
		}

		List<String> patterns = Arrays.asList(urlPatterns);

		// Stored in the config, which getMappings reads, and registered with the servlet manager
		// under this servlet's name.
		servletConfig.addUrlPatterns(patterns);
		servletManager.addServletMappings(getName(), patterns, true);
		
		// An empty set here means every pattern was added.
		return conflicts;
	}

	@Override
	public List<String> getMappings()
	{
		return Collections.unmodifiableList(servletConfig.getUrlPatterns());
	}

	@Override
	public String getName()
	{
		return servletConfig.getServletName();
	}

	@Override
	public String getClassName()
	{
		return servletConfig.getServletClassName();
	}

	@Override
	public String getInitParameter(final String name)
	{
		return servletConfig.getInitParameter(name);
	}

	@Override
	public Map<String, String> getInitParameters()
	{
		return Collections.unmodifiableMap(servletConfig.getInitParams());
	}

	@Override
	public boolean setInitParameter(String name, String value)
	{
		checkContextStatus();
		if(name == null || value == null) {
			throw new IllegalArgumentException();
		}

		// An existing parameter is never overwritten: the call returns false and keeps the old
		// value, even when the new value is equal.
		String param = servletConfig.getInitParameter(name);
		if (param != null) {
			return false;
		}
		
		servletConfig.getInitParams().put(name, value);
		return true;
	}

	@Override
	public Set<String> setInitParameters(Map<String, String> initParameters)
	{
		checkContextStatus();
		if(null == initParameters)
		{
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3157));
		}
		Set<String> conflicts = new HashSet<>();
		
		// The first pass only validates. A null key or value throws, and a key that already holds
		// a different value is a conflict; an existing equal value is not.
		for(Map.Entry<String, String> entry : initParameters.entrySet())
		{
			if(entry.getKey() == null || entry.getValue() == null)
			{
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3158));
			}
			
			String initParameter = servletConfig.getInitParameter(entry.getKey());
			if(initParameter != null && !initParameter.equals(entry.getValue()))
			{
				conflicts.add(entry.getKey());
			}
		}

		if (!conflicts.isEmpty()) {
			return conflicts;
		}

		// The second pass runs only when nothing conflicted. setInitParameter repeats the context
		// check and skips keys that already exist, so passing {a=1} when a=1 is already set
		// changes nothing and returns an empty set.
		for(Map.Entry<String, String> e : initParameters.entrySet())
		{
			setInitParameter(e.getKey(), e.getValue());
		}
		
		return conflicts;
	}

	public String getRunAsRole()
	{
		return servletConfig.getRunAsRole();
	}
	
	@Override
	public String toString()
	{
		return servletConfig.toString();
	}
}
