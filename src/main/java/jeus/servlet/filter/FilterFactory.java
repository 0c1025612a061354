package jeus.servlet.filter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.ServletManager;

/**
 * Builds the filter chain of an execution of a servlet. The filters are those of the
 * mappings of the web application that apply to the dispatcher type of the request:
 * first the URL pattern mappings that match the request path, then the servlet name
 * mappings that match the servlet, each in declared order.
 */
public class FilterFactory {
	/**
	 * When set on the request, these attributes take precedence over the request's own dispatcher
	 * type and path in choosing the filters.
	 */
	static final String DISPATCHER_TYPE_ATTR_NAME = "jeus.servlet.filter.DISPATCHER_TYPE";
	static final String DISPATCHER_REQUEST_PATH_ATTR_NAME = "jeus.servlet.filter.DISPATCHER_REQUEST_PATH";

	private static final FilterFactory INSTANCE = new FilterFactory();

	private FilterFactory() {
	}

	public static FilterFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the filter chain, or null if no filter applies
	 */
	public FilterChainImpl createFilterChain(ExecutionWrapper wrapper, ServletRequest request) {
		// Null, not an empty chain, is returned whenever no filter applies, including when there
		// is nothing to match against.
		if (wrapper == null || request == null) {
			return null;
		}

		final ServletManager servletManager = wrapper.getServletManager();
		if (servletManager == null) {
			return null;
		}

		final List<FilterMap> filterMaps = servletManager.getFilterMaps();
		if (filterMaps.isEmpty()) {
			return null;
		}

		final DispatcherType dispatcherType = getDispatcherType(request);
		final String requestPath = getRequestPath(request);
		final String servletName = wrapper.getName();

		final List<FilterConfigImpl> filterConfigs = new ArrayList<FilterConfigImpl>();
		// URL pattern mappings are added first, so their filters run before any servlet name
		// filter, each group in declared order.
		for (FilterMap filterMap : filterMaps) {
			if (filterMap.getURLPattern() != null && filterMap.matchesDispatcherType(dispatcherType)
					&& filterMap.matchesURL(requestPath)) {
				addFilterConfig(servletManager, filterMap, filterConfigs);
			}
		}
		// A filter already added by a URL pattern mapping is not added again here, so it keeps its
		// earlier place in the chain.
		for (FilterMap filterMap : filterMaps) {
			if (filterMap.getServletName() != null && filterMap.matchesDispatcherType(dispatcherType)
					&& filterMap.matchesServletName(servletName)) {
				addFilterConfig(servletManager, filterMap, filterConfigs);
			}
		}

		if (filterConfigs.isEmpty()) {
			return null;
		}
		return new FilterChainImpl(wrapper, filterConfigs);
	}

	private static void addFilterConfig(ServletManager servletManager, FilterMap filterMap,
			List<FilterConfigImpl> filterConfigs) {
		// A mapping whose filter name has no config is skipped.
		final FilterConfigImpl filterConfig = servletManager.findFilterConfig(filterMap.getFilterName());
		// a filter is applied once even if several of its mappings match
		if (filterConfig != null && !filterConfigs.contains(filterConfig)) {
			filterConfigs.add(filterConfig);
		}
	}

	private static DispatcherType getDispatcherType(ServletRequest request) {
		final Object type = request.getAttribute(DISPATCHER_TYPE_ATTR_NAME);
		if (type instanceof DispatcherType) {
			return (DispatcherType) type;
		}
		final DispatcherType dispatcherType = request.getDispatcherType();
		// REQUEST when the request reports no dispatcher type, matching the mappings' default.
		return dispatcherType != null ? dispatcherType : DispatcherType.REQUEST;
	}

	private static String getRequestPath(ServletRequest request) {
		final Object path = request.getAttribute(DISPATCHER_REQUEST_PATH_ATTR_NAME);
		// Any non-null value is used through toString.
		if (path != null) {
			return path.toString();
		}
		if (request instanceof HttpServletRequest) {
			final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
			final String servletPath = httpServletRequest.getServletPath();
			final String pathInfo = httpServletRequest.getPathInfo();
			// Example: servlet path "/app" and path info "/x/y" give "/app/x/y". With no servlet
			// path, the path info alone is used, and it may be null.
			if (servletPath == null) {
				return pathInfo;
			}
			return pathInfo == null ? servletPath : servletPath + pathInfo;
		}
		// A non-HTTP request has no path, so only servlet name mappings can match it.
		return null;
	}
}
