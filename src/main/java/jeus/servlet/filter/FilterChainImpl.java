package jeus.servlet.filter;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jeus.servlet.engine.ExecutionWrapper;
import jeus.util.ExecutionContext;

/**
 * The chain of the filters that apply to one execution of a servlet, in the order of
 * their mappings. When the last filter passes the request on, the servlet of the
 * execution wrapper is executed.
 */
public class FilterChainImpl implements FilterChain {

	private final ExecutionWrapper wrapper;
	private final List<FilterConfigImpl> filterConfigs;
	/**
	 * Index of the next filter. It only grows, so a chain serves one pass through the filters.
	 */
	private int position;

	public FilterChainImpl(ExecutionWrapper wrapper, List<FilterConfigImpl> filterConfigs) {
		this.wrapper = wrapper;
		this.filterConfigs = filterConfigs;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		if (position < filterConfigs.size()) {
			// Advanced before the filter runs, so the filter's call to doFilter reaches the next
			// filter and not itself.
			final FilterConfigImpl filterConfig = filterConfigs.get(position++);
			final Filter filter;
			try {
				filter = filterConfig.getFilter();
			} catch (ServletException e) {
				// ServletExceptions pass through unchanged. Any other failure is wrapped with the
				// filter name.
				throw e;
			} catch (Exception e) {
				throw new ServletException("Failed to instantiate the filter " + filterConfig.getFilterName(), e);
			}

			if (!filterConfig.getFilterDef().isAsyncSupported()) {
				// the request can not be put into asynchronous mode below a filter that does not support it
				final ExecutionContext executionContext = ExecutionContext.getExecutionContext();
				if (executionContext != null) {
					// Once set to FALSE, the flag stays FALSE for the rest of this execution; no
					// later filter sets it back.
					executionContext.put(ExecutionWrapper.ASYNC_SUPPORTED_ATTR, Boolean.FALSE);
				}
			}

			filter.doFilter(request, response, this);
			return;
		}

		// Reached after the last filter, or at once when the list is empty.
		wrapper.executeServlet(request, response);
	}

	public ExecutionWrapper getExecutionWrapper() {
		return wrapper;
	}
}
