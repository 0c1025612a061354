package jeus.servlet.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jeus.management.j2ee.servlet.FilterInfo;
import jeus.servlet.engine.Context;
import jeus.servlet.loader.FilterReloader;

/**
 * Pairs a filter definition with a lazily created filter instance. The instance is loaded through
 * a FilterReloader that uses the context's loader.
 */
public class FilterConfigImpl implements FilterConfig {
	/**
	 * The Context with which our Filter is associated.
	 */
	private final Context context;
	/**
	 * The application Filter we are configured for.
	 */
	private final FilterDef filterDef;
	private Filter filter;
	private FilterWrapper filterWrapper;

	private DynamicFilterRegistrationImpl registrationDynamic;
	private FilterRegistrationImpl registration;
	private volatile FilterInfo filterInfo;

	/**
	 * Construct a new FilterConfig implementation instance with the
	 * specified configuration data. This class provides support for
	 * instantiating the Filter specified by the configuration data's
	 * filter class.
	 *
	 * @param context the context with which this filter is associated
	 * @param filterDef the filter information with which this filter
	 *            is to be initialized
	 * @param filterInstance the filter instance context try to use
	 * 		  for creating filter
	 */
	public FilterConfigImpl(Context context, FilterDef filterDef, Filter filterInstance) {
		this.context = context;
		this.filterDef = filterDef;

		// The wrapper is built at once, with the supplied instance (possibly null) as the
		// reloader's candidate.
		allocateFilter(filterInstance);
	}

	/**
	 * Returns the name of the filter configured by this configuration object.
	 * This implementation returns the filter-name from the filter definition
	 * of this context.
	 */
	public String getFilterName() {
		return (filterDef.getFilterName());
	}

	/**
	 * Return the value for the specified initialization parameter name,
	 * if any; otherwise return <code>null</code>.
	 *
	 * @param name Name of the requested initialization parameter
	 */
	public String getInitParameter(String name) {
		// This is the definition's own map. FilterRegistrationImpl writes new parameters into it,
		// so reads see later additions.
		return filterDef.getParameterMap().get(name);
	}

	/**
	 * Return the names of the context's initialization parameters, as
	 * an enumeration of String objects, or an empty enumeration if the
	 * context has no initialization parameters.
	 */
	public Enumeration<String> getInitParameterNames() {
		Map<String, String> map = filterDef.getParameterMap();
		return (Collections.enumeration(map.keySet()));
	}

	/**
	 * Reutrn the ServletContext of the web application with which we
	 * are associated.
	 */
	public ServletContext getServletContext() {
		// The cast requires the Context to also be a ServletContext, or it throws
		// ClassCastException.
		return ((ServletContext) this.context);
	}

	/**
	 * Return a String representation of this object.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("FilterConfig[");
		sb.append("name=");
		sb.append(filterDef.getFilterName());
		sb.append(", filterClass=");
		sb.append(filterDef.getFilterClass());
		sb.append("]");
		return (sb.toString());
	}

	/**
	 * Returns Filter instance. if Filter is not exed instantiate Filter
	 */
	public Filter getFilter() throws ClassCastException, ClassNotFoundException, IllegalAccessException,
			InstantiationException, ServletException {
		// Return the existing filter instance, if any
		if (filter != null) {
			return filter;
		}

		// The wrapper is null only after release(). It is then rebuilt with no instance candidate,
		// so an instance passed to the constructor is not reused.
		if (filterWrapper == null) {
			filterWrapper = createFilter(filterDef.getFilterName(), filterDef.getFilterClass(), null, this);
		}

		// Cached here. Later calls return this object until release(), whatever the reloader
		// holds.
		this.filter = filterWrapper.getFilter();
		return filter;
	}

	/**
	 * Does nothing once a wrapper exists, so the instance only matters before the first wrapper is
	 * built.
	 */
	public void allocateFilter(Filter filterInstance) {
		if (filterWrapper == null) {
			filterWrapper = createFilter(filterDef.getFilterName(), filterDef.getFilterClass(), filterInstance, this);
		}
	}

	private FilterWrapper createFilter(String filterName, String className, Filter filterInstance,
			FilterConfig config) {
		FilterReloader reloader = new FilterReloader(context.getContextLoader(), className, config);
		reloader.setInstanceCandidate(filterInstance);
		return new FilterWrapper(filterName, reloader);
	}

	public FilterDef getFilterDef() {
		return filterDef;
	}

	/**
	 * Release references to Filter instance.
	 * Calls Filter.destroy().
	 */
	public void release() {
		// destroy() runs only if getFilter() created an instance. The wrapper is dropped either
		// way.
		if (filter != null) {
			filter.destroy();
		}
		filter = null;
		filterWrapper = null;
	}

	/**
	 * @return the registrationDynamic
	 */
	public DynamicFilterRegistrationImpl getFilterRegistrationDynamic() {
		if (null == registrationDynamic) {
			registrationDynamic = new DynamicFilterRegistrationImpl(context.getServletManager(), this);
		}
		return registrationDynamic;
	}

	/**
	 * @return the registration
	 */
	public FilterRegistrationImpl getFilterRegistration() {
		// Once the dynamic registration exists it is returned in preference, and any plain
		// registration created earlier is no longer handed out.
		if (null != registrationDynamic) {
			return registrationDynamic;
		} else if (null == registration) {
			registration = new FilterRegistrationImpl(context.getServletManager(), this);
		}
		return registration;
	}

	Map<String, String> getInitParameterMap() {
		return filterDef.getParameterMap();
	}
	
	public FilterInfo getFilterInfo() {
		// Built once and cached. The URL patterns and servlet names are those mapped at the first
		// call, and later mappings are not reflected. The field is assigned only after the object
		// is filled, but concurrent first calls may each build one.
		if (filterInfo == null) {
			FilterInfo info = new FilterInfo();
			info.setFilterName(filterDef.getFilterName());
			info.setFilterClass(filterDef.getFilterClass());
			
			info.setAsyncSupported(filterDef.isAsyncSupported());
			info.setRegistrationType(filterDef.getRegistrationType());
			info.setUrlPatterns(getFilterRegistration().getUrlPatternMappings());
			info.setServletNames(getFilterRegistration().getServletNameMappings());
			
			this.filterInfo = info;
		}
		
		return filterInfo;
	}
}
