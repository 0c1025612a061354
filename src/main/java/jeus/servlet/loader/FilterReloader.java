/*
 * Reloader for a servlet filter: each new instance gets Filter.init with the stored config, and
 * the current one gets Filter.destroy when it is dropped.
 */
package jeus.servlet.loader;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public final class FilterReloader extends ContainerManagedInstanceReloader {
	private FilterConfig filterConfig;

	public FilterReloader(ContextLoader parent, String className, FilterConfig config) {
		super(parent, className);
		this.filterConfig = config;
		this.contextLoader = parent;
	}

	protected final void doInitInstance(Object obj) throws ServletException {
		if (obj != null) {
			((Filter) obj).init(filterConfig);
		}
	}
	
	protected final void doDestroyInstance() {
		Object obj = instance;
		// unavailable is raised only while a held instance is destroyed and its reference cleared.
		unavailable = true;
		if (obj != null) {
			((Filter) obj).destroy();
			instance = null;
		}
		unavailable = false;
	}
}
