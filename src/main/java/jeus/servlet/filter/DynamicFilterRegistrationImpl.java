/*
 * Adds the async-supported flag to a filter registration; like the other setters it is refused
 * once the context is initialized, and it writes into the config's filter definition.
 */
package jeus.servlet.filter;

import javax.servlet.FilterRegistration;

import jeus.servlet.engine.ServletManager;

public class DynamicFilterRegistrationImpl extends FilterRegistrationImpl implements FilterRegistration.Dynamic {

	public DynamicFilterRegistrationImpl(ServletManager servletManager, FilterConfigImpl filterConfig) {
		super(servletManager, filterConfig);
	}

	public void setAsyncSupported(boolean asyncSupported) {
		checkContextStatus();
		filterConfig.getFilterDef().setAsyncSupported(asyncSupported);
	}
}
