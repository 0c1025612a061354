/*
 * Runs another resource of a context inside the current request by forward, include or
 * asynchronous dispatch. Each kind resolves a Target through findTarget, then finds the
 * container's own request and response by unwrapping wrappers or by falling back to the execution
 * context stacks. Forward and include take a DispatchState snapshot before changing anything, run
 * the target through execute inside a web application context switch, and restore the snapshot in
 * a finally block. An asynchronous dispatch takes no snapshot, so its changes stay on the request,
 * and the target runs on the given executor or on the calling thread. A forward also closes the
 * response afterwards unless asynchronous processing was started.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.engine.request.RequestURI;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.util.RequestParameterMap;
import jeus.util.ExecutionContext;

/**
 * The request dispatcher of a context, for a context-relative path (with an optional
 * query string) or for a named servlet.
 * <p>
 * A dispatch runs the target's filter chain and servlet on the same request. The
 * container's request ({@link HttpServletRequestImpl}) is changed for the time of the
 * dispatch and restored afterwards: a forward changes its paths (request URI, context
 * path, servlet path, path info, query string) and sets the
 * <code>javax.servlet.forward.*</code> attributes from the original paths; an include
 * keeps the paths and sets the <code>javax.servlet.include.*</code> attributes to the
 * paths of the included resource; the parameters of the dispatch query string are
 * aggregated ahead of the existing ones. The dispatcher type and the path that the
 * filter mappings are matched against are kept in the request attributes
 * <code>jeus.servlet.filter.DISPATCHER_TYPE</code> and
 * <code>jeus.servlet.filter.DISPATCHER_REQUEST_PATH</code>. An asynchronous dispatch
 * changes the request like a forward, sets the <code>javax.servlet.async.*</code>
 * attributes, and runs the target on the dispatcher pool of the context.
 */
public class RequestDispatcherImpl implements RequestDispatcher {
	/**
	 * These two attributes are set only on the ApplicationRequest that prepareRequest builds for a
	 * request that is not an HTTP request.
	 */
	private static final String DISPATCHER_TYPE_ATTR_NAME = "jeus.servlet.filter.DISPATCHER_TYPE";
	private static final String DISPATCHER_REQUEST_PATH_ATTR_NAME = "jeus.servlet.filter.DISPATCHER_REQUEST_PATH";

	/**
	 * The three name arrays share one index order: request URI, context path, servlet path, path
	 * info, query string. putSpecialAttributes pairs them by index with currentValues and
	 * includeValues, so all of them must keep that order.
	 */
	private static final String[] FORWARD_ATTRIBUTE_NAMES = { FORWARD_REQUEST_URI, FORWARD_CONTEXT_PATH,
			FORWARD_SERVLET_PATH, FORWARD_PATH_INFO, FORWARD_QUERY_STRING };
	private static final String[] INCLUDE_ATTRIBUTE_NAMES = { INCLUDE_REQUEST_URI, INCLUDE_CONTEXT_PATH,
			INCLUDE_SERVLET_PATH, INCLUDE_PATH_INFO, INCLUDE_QUERY_STRING };
	private static final String[] ASYNC_ATTRIBUTE_NAMES = { AsyncContext.ASYNC_REQUEST_URI,
			AsyncContext.ASYNC_CONTEXT_PATH, AsyncContext.ASYNC_SERVLET_PATH, AsyncContext.ASYNC_PATH_INFO,
			AsyncContext.ASYNC_QUERY_STRING };

	private final Context context;
	/** context-relative path without the query string; null for a named dispatcher */
	private final String path;
	private final String queryString;
	private final ServletWrapper namedWrapper;

	/**
	 * The path is split at its first '?', so "/a/b.jsp?x=1&y=2" gives path "/a/b.jsp" and query
	 * string "x=1&y=2", while "/a?" gives an empty query string that mergeQueryParameters treats
	 * as none. A null path makes a named dispatcher, and a null wrapper then means the default
	 * servlet.
	 */
	public RequestDispatcherImpl(Context context, String path, ServletWrapper wrapper) {
		this.context = context;
		this.namedWrapper = wrapper;
		if (path == null) {
			this.path = null;
			this.queryString = null;
		} else {
			final int question = path.indexOf('?');
			if (question >= 0) {
				this.path = path.substring(0, question);
				this.queryString = path.substring(question + 1);
			} else {
				this.path = path;
				this.queryString = null;
			}
		}
	}

	/**
	 * @return the context-relative path of the target without the query string, or null
	 *         for a named dispatcher
	 */
	public String getPath() {
		return path;
	}

	private boolean isNamed() {
		return path == null;
	}

	@Override
	public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// The committed check comes first because a committed response can no longer have its
		// buffer reset. After it, output already buffered by the calling servlet is discarded.
		if (response.isCommitted()) {
			throw new IllegalStateException("Cannot forward after the response has been committed");
		}
		response.resetBuffer();

		// Either value can be null when no container object is found; then only the wrapper built
		// by prepareRequest carries the dispatch state.
		final HttpServletRequestImpl originalRequest = findOriginalRequest(request);
		final HttpServletResponseImpl originalResponse = findOriginalResponse(response);

		final Target target = findTarget();
		// The snapshot is taken before any change, so the finally block can bring back the
		// caller's paths, attributes and parameters.
		final DispatchState state = new DispatchState(originalRequest);
		try {
			final ServletRequest dispatchedRequest;
			if (originalRequest != null) {
				if (!isNamed()) {
					// A forward to the same path that the current ERROR dispatch targeted keeps
					// the ERROR type. String.valueOf turns a null dispatcher path into text, so
					// the comparison does not throw.
					final boolean errorDispatch = originalRequest.dispatcherType == DispatcherType.ERROR
							&& path.equals(String.valueOf(originalRequest.requestDispatcherPath));

					// The forward attributes must be read from the current paths before
					// changePaths replaces them.
					setForwardAttributes(originalRequest);
					changePaths(originalRequest, target);
					// The map from before the merge is kept so that restore can put the caller's
					// parameters back.
					state.parametersBeforeMerge = mergeQueryParameters(originalRequest);
					originalRequest.dispatcherType = errorDispatch ? DispatcherType.ERROR : DispatcherType.FORWARD;
					originalRequest.requestDispatcherPath = path;
				} else {
					originalRequest.dispatcherType = DispatcherType.FORWARD;
				}
				originalRequest.setContext(context);
				originalRequest.setExecutionWrapper(target.wrapper);
			}
			dispatchedRequest = prepareRequest(request, DispatcherType.FORWARD, target);

			// An HTTP response goes to the target as it is; any other response is wrapped, with
			// false here and true for an include.
			final ServletResponse dispatchedResponse = response instanceof HttpServletResponse ? response
					: new ApplicationResponse(response, false);

			execute(target.wrapper, dispatchedRequest, dispatchedResponse, originalRequest, originalResponse);
		} finally {
			// This runs even when the target throws, so the caller never keeps the target's paths
			// or dispatcher type.
			state.restore();
		}

		// The response stays open once asynchronous processing has started, because that
		// processing still writes to it; closing happens only after the restore.
		if (originalRequest == null || !originalRequest.isAsyncStarted()) {
			closeResponse(response, originalResponse);
		}
	}

	@Override
	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// Unlike forward, include neither checks for a committed response nor resets the buffer,
		// so output written before the include is kept.
		final HttpServletRequestImpl originalRequest = findOriginalRequest(request);
		final HttpServletResponseImpl originalResponse = findOriginalResponse(response);

		final Target target = findTarget();
		final DispatchState state = new DispatchState(originalRequest);
		try {
			if (originalRequest != null) {
				if (!isNamed()) {
					// For a named dispatcher no include attributes are set and the dispatcher path
					// stays unchanged; only the type, context and wrapper change.
					setIncludeAttributes(originalRequest, target);
					state.parametersBeforeMerge = mergeQueryParameters(originalRequest);
					originalRequest.requestDispatcherPath = path;
				}
				originalRequest.dispatcherType = DispatcherType.INCLUDE;
				originalRequest.setContext(context);
				originalRequest.setExecutionWrapper(target.wrapper);
			}
			final ServletRequest dispatchedRequest = prepareRequest(request, DispatcherType.INCLUDE, target);

			final ServletResponse dispatchedResponse;
			if (response instanceof HttpServletResponse) {
				// The HTTP response is wrapped so that the included servlet can write the body but
				// its header and status calls are ignored.
				dispatchedResponse = new IncludedHttpServletResponse((HttpServletResponse) response);
			} else {
				dispatchedResponse = new ApplicationResponse(response, true);
			}

			execute(target.wrapper, dispatchedRequest, dispatchedResponse, originalRequest, originalResponse);
		} finally {
			state.restore();
		}
	}

	/**
	 * Dispatches an asynchronous request to the target of this dispatcher on the
	 * dispatcher pool. The request keeps the paths of the target afterwards.
	 */
	public void asynchronousDispatch(AsyncContextImpl asyncContext, ExecutorService executor, ServletRequest request,
			ServletResponse response) {
		// A target that cannot be found is reported to the asynchronous context, and the method
		// returns before the request is changed at all.
		final HttpServletRequestImpl originalRequest = asyncContext.getOriginalRequest();

		final Target target;
		try {
			target = findTarget();
		} catch (IOException e) {
			asyncContext.processDispatchError(e);
			return;
		}

		if (!isNamed()) {
			setAsyncAttributes(originalRequest);
			changePaths(originalRequest, target);
			// The earlier parameters are not kept, because nothing is restored after an
			// asynchronous dispatch.
			mergeQueryParameters(originalRequest);
			originalRequest.requestDispatcherPath = path;
		}
		originalRequest.dispatcherType = DispatcherType.ASYNC;
		originalRequest.setContext(context);
		originalRequest.setExecutionWrapper(target.wrapper);

		final ServletRequest dispatchedRequest = prepareRequest(request, DispatcherType.ASYNC, target);
		final ServletResponse dispatchedResponse = response instanceof HttpServletResponse ? response
				: new ApplicationResponse(response, false);

		// the dispatched request is not in asynchronous mode until it is started again
		originalRequest.asyncDispatched();

		// The dispatch is named by its path, or by the servlet name for a named dispatcher. With a
		// null executor it runs on the calling thread.
		final AsyncDispatcher dispatcher = new AsyncDispatcher(context, asyncContext, dispatchedRequest,
				dispatchedResponse, target.wrapper, path != null ? path : target.wrapper.getName());
		if (executor != null) {
			executor.execute(dispatcher);
		} else {
			dispatcher.run();
		}
	}

	// ------------------------------------------------------------------

	private static final class Target {
		/**
		 * For a named target the servlet path and the path info are null, so an include by name
		 * has no such values.
		 */
		final ExecutionWrapper wrapper;
		final String servletPath;
		final String pathInfo;

		Target(ExecutionWrapper wrapper, String servletPath, String pathInfo) {
			this.wrapper = wrapper;
			this.servletPath = servletPath;
			this.pathInfo = pathInfo;
		}
	}

	/**
	 * The lookup throws IOException instead of returning null. For context "/shop" and path
	 * "/missing.jsp", a miss reports "/shop/missing.jsp".
	 */
	private Target findTarget() throws IOException {
		if (isNamed()) {
			ExecutionWrapper wrapper = namedWrapper;
			if (wrapper == null) {
				wrapper = context.getServletManager().getDefaultServlet();
			}
			return new Target(wrapper, null, null);
		}

		final MapperResult<ExecutionWrapper> result = context.getServletByPath(path);
		if (result == null || result.wrapper() == null) {
			throw new WebEngineFileNotFoundException(context.getContextPath() + path);
		}
		return new Target(result.wrapper(), result.servletPath(), result.pathInfo());
	}

	/**
	 * The loop follows ServletRequestWrapper.getRequest until it reaches the container's request.
	 * When the chain ends in some other request or in null, the result is whatever the context
	 * stacks hold under REQUEST_INSTANCE_ATTR_NAME.
	 */
	private static HttpServletRequestImpl findOriginalRequest(ServletRequest request) {
		ServletRequest current = request;
		while (current != null) {
			if (current instanceof HttpServletRequestImpl) {
				return (HttpServletRequestImpl) current;
			}
			if (current instanceof ServletRequestWrapper) {
				current = ((ServletRequestWrapper) current).getRequest();
			} else {
				break;
			}
		}
		return (HttpServletRequestImpl) ExecutionContext.getFromContextStacks(ExecutionWrapper.REQUEST_INSTANCE_ATTR_NAME);
	}

	/**
	 * Same unwrapping as findOriginalRequest, for the response and RESPONSE_INSTANCE_ATTR_NAME.
	 */
	private static HttpServletResponseImpl findOriginalResponse(ServletResponse response) {
		ServletResponse current = response;
		while (current != null) {
			if (current instanceof HttpServletResponseImpl) {
				return (HttpServletResponseImpl) current;
			}
			if (current instanceof ServletResponseWrapper) {
				current = ((ServletResponseWrapper) current).getResponse();
			} else {
				break;
			}
		}
		return (HttpServletResponseImpl) ExecutionContext.getFromContextStacks(ExecutionWrapper.RESPONSE_INSTANCE_ATTR_NAME);
	}

	/**
	 * A request that is not an HTTP request can not be changed by the container; the
	 * dispatch state is kept by a wrapper instead.
	 */
	private ServletRequest prepareRequest(ServletRequest request, DispatcherType dispatcherType, Target target) {
		// An HTTP request is passed on unchanged, because the caller has already changed the
		// container's request. Forward attributes are never set on the wrapper; include attributes
		// are set only for an include with a path.
		if (request instanceof HttpServletRequest) {
			return request;
		}

		final ApplicationRequest applicationRequest = new ApplicationRequest(request);
		applicationRequest.setAttribute(DISPATCHER_TYPE_ATTR_NAME, dispatcherType);
		if (!isNamed()) {
			applicationRequest.setAttribute(DISPATCHER_REQUEST_PATH_ATTR_NAME, path);
			if (dispatcherType == DispatcherType.INCLUDE) {
				final String[] values = includeValues(target);
				for (int i = 0; i < INCLUDE_ATTRIBUTE_NAMES.length; i++) {
					applicationRequest.setAttribute(INCLUDE_ATTRIBUTE_NAMES[i], values[i]);
				}
			}
		}
		return applicationRequest;
	}

	private void execute(ExecutionWrapper wrapper, ServletRequest request, ServletResponse response,
			HttpServletRequestImpl originalRequest, HttpServletResponseImpl originalResponse)
			throws ServletException, IOException {
		// The switch is paired with postContextSwitch in finally, so it is undone even when the
		// target throws.
		WebAppContextSwitch.preContextSwitch(context, originalRequest, originalResponse, wrapper);
		try {
			wrapper.execute(request, response);
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
	}

	/**
	 * Closes the response after a forward, so that nothing more is added to it.
	 */
	private static void closeResponse(ServletResponse response, HttpServletResponseImpl originalResponse)
			throws IOException {
		// The container's own response is closed directly. Any other response has its writer
		// closed, or its output stream when getWriter throws IllegalStateException because the
		// stream is already in use; if both throw, the response is left as it is.
		if (response == originalResponse) {
			originalResponse.close();
			return;
		}

		try {
			final PrintWriter writer = response.getWriter();
			writer.close();
		} catch (IllegalStateException e) {
			try {
				final ServletOutputStream stream = response.getOutputStream();
				stream.close();
			} catch (IllegalStateException ignored) {
			}
		}
	}

	// ------------------------------------------------------------------
	// changes of the container's request
	// ------------------------------------------------------------------

	private String targetRequestURI() {
		// The context path and the dispatch path joined: "/shop" and "/cart/view" give
		// "/shop/cart/view", without the query string.
		return context.getContextPath() + path;
	}

	private String[] includeValues(Target target) {
		return new String[] { targetRequestURI(), context.getContextPath(), target.servletPath, target.pathInfo,
				queryString };
	}

	private static String[] currentValues(HttpServletRequestImpl request) {
		return new String[] { request.getRequestURI(), request.getContextPath(), request.getServletPath(),
				request.getPathInfo(), request.getQueryString() };
	}

	/**
	 * A null value removes the attribute, so a value left by an earlier dispatch does not stay
	 * visible.
	 */
	private static void putSpecialAttributes(HttpServletRequestImpl request, String[] names, String[] values) {
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null) {
				request.attributes.put(names[i], values[i]);
			} else {
				request.attributes.remove(names[i]);
			}
		}
	}

	/**
	 * The forward attributes keep the paths of the request the client sent: a nested
	 * forward does not change them.
	 */
	private static void setForwardAttributes(HttpServletRequestImpl request) {
		if (request.attributes.containsKey(FORWARD_REQUEST_URI)) {
			return;
		}
		putSpecialAttributes(request, FORWARD_ATTRIBUTE_NAMES, currentValues(request));
	}

	private void setIncludeAttributes(HttpServletRequestImpl request, Target target) {
		putSpecialAttributes(request, INCLUDE_ATTRIBUTE_NAMES, includeValues(target));
	}

	private static void setAsyncAttributes(HttpServletRequestImpl request) {
		// Only the first asynchronous dispatch records the paths; later ones keep them.
		if (request.attributes.containsKey(AsyncContext.ASYNC_REQUEST_URI)) {
			return;
		}
		putSpecialAttributes(request, ASYNC_ATTRIBUTE_NAMES, currentValues(request));
	}

	private void changePaths(HttpServletRequestImpl request, Target target) {
		final String contextPath = context.getContextPath();
		final String requestURI = targetRequestURI();

		// A new RequestURI is assigned instead of changing the old one, so the object held by
		// DispatchState stays intact for restore.
		final RequestURI newRequestURI = new RequestURI();
		newRequestURI.parse(requestURI, contextPath);
		newRequestURI.servletPath(target.servletPath);
		newRequestURI.pathInfo(target.pathInfo);
		request.requestURI = newRequestURI;

		// Both URI buffers get the target URI. The query string buffer is replaced only when the
		// dispatch path has a query, otherwise the client's query string stays.
		request.requestHeader.getOriginalRequestURIBytes().setString(requestURI);
		request.requestHeader.getDecodedRequestURIBytes().setString(requestURI);
		if (queryString != null) {
			request.requestHeader.getQueryStringBytes().setString(queryString);
		}
	}

	/**
	 * The parameters of the query string of the dispatch path take precedence over
	 * those of the request.
	 *
	 * @return the parameters of the request before the merge, or null if nothing was merged
	 */
	private Map<String, String[]> mergeQueryParameters(HttpServletRequestImpl request) {
		// Both null and an empty query string (from a path ending in '?') leave the parameters
		// untouched and return null, so restore rebuilds nothing.
		if (queryString == null || queryString.isEmpty()) {
			return null;
		}

		// make the request parse its own parameters before they are changed
		final Map<String, String[]> current = request.getParameterMap();

		byte[] queryBytes;
		try {
			// The query string is encoded with the default HTTP charset, or the platform charset
			// if that is unsupported, and then decoded with the request's query encoding.
			queryBytes = queryString.getBytes(HttpServletRequestImpl.DEFAULT_HTTP_CHARSET);
		} catch (UnsupportedEncodingException e) {
			queryBytes = queryString.getBytes();
		}
		final RequestParameterMap dispatchParameters = new RequestParameterMap();
		RequestUtil.processQueryString(queryBytes, request.getRequestQueryEncoding(false), dispatchParameters);

		// The dispatch parameters are combined before the earlier ones; for request "a=1" and
		// dispatch query "a=2", the value "2" comes ahead of "1".
		request.parameters.clear();
		request.parameters.combine(dispatchParameters);
		request.parameters.combine(new RequestParameterMap(current));
		return current;
	}

	/**
	 * The state of the container's request before a dispatch.
	 */
	private static final class DispatchState {
		private final HttpServletRequestImpl request;
		private final RequestURI requestURI;
		private final String originalRequestURI;
		private final String decodedRequestURI;
		private final String queryString;
		private final Context context;
		private final ExecutionWrapper wrapper;
		private final DispatcherType dispatcherType;
		private final Object requestDispatcherPath;
		/**
		 * Only attributes that were present are stored; a name missing here is removed from the
		 * request on restore.
		 */
		private final Map<String, Object> specialAttributes = new HashMap<String, Object>();
		/**
		 * This field is not final because the caller sets it after the merge; null means the
		 * parameters were not changed.
		 */
		Map<String, String[]> parametersBeforeMerge;

		DispatchState(HttpServletRequestImpl request) {
			this.request = request;
			// Without a container request everything stays null and restore does nothing.
			if (request == null) {
				requestURI = null;
				originalRequestURI = null;
				decodedRequestURI = null;
				queryString = null;
				context = null;
				wrapper = null;
				dispatcherType = null;
				requestDispatcherPath = null;
				return;
			}

			requestURI = request.requestURI;
			// The buffers are copied into strings, because changePaths overwrites the same buffers
			// with setString during the dispatch.
			originalRequestURI = request.requestHeader.getOriginalRequestURIBytes().toString();
			decodedRequestURI = request.requestHeader.getDecodedRequestURIBytes().toString();
			queryString = request.requestHeader.getQueryStringBytes().toString();
			context = request.getContext();
			wrapper = request.getExecutionWrapper();
			dispatcherType = request.dispatcherType;
			requestDispatcherPath = request.requestDispatcherPath;
			for (String name : DispatchAttributes.allSpecialAttributeNames) {
				final Object value = request.attributes.get(name);
				if (value != null) {
					specialAttributes.put(name, value);
				}
			}
		}

		void restore() {
			final HttpServletRequestImpl request = this.request;
			if (request == null) {
				return;
			}

			request.requestURI = requestURI;
			request.requestHeader.getOriginalRequestURIBytes().setString(originalRequestURI);
			request.requestHeader.getDecodedRequestURIBytes().setString(decodedRequestURI);
			request.requestHeader.getQueryStringBytes().setString(queryString);
			request.setContext(context);
			request.setExecutionWrapper(wrapper);
			request.dispatcherType = dispatcherType;
			request.requestDispatcherPath = requestDispatcherPath;
			// Names the dispatch added are removed and earlier values come back, so nested
			// dispatches leave no attributes behind.
			for (String name : DispatchAttributes.allSpecialAttributeNames) {
				final Object value = specialAttributes.get(name);
				if (value != null) {
					request.attributes.put(name, value);
				} else {
					request.attributes.remove(name);
				}
			}
			// The parameters are rebuilt only when a merge happened, from the map returned by
			// mergeQueryParameters.
			if (parametersBeforeMerge != null) {
				request.parameters.clear();
				request.parameters.combine(new RequestParameterMap(parametersBeforeMerge));
			}
		}
	}

	/**
	 * The response seen by an included servlet: it can write the body, but not change
	 * the status or the headers of the response.
	 */
	private static final class IncludedHttpServletResponse extends HttpServletResponseWrapper {

		IncludedHttpServletResponse(HttpServletResponse response) {
			super(response);
		}

		/**
		 * A reset before commit is ignored so that the headers survive. After commit the call goes
		 * through, so the underlying response reports the illegal state as usual.
		 */
		@Override
		public void reset() {
			// an included servlet can not reset the headers
			if (getResponse().isCommitted()) {
				getResponse().reset();
			}
		}

		/**
		 * This and every override below have an empty body, so an included servlet's attempts to
		 * set headers, status, cookies, buffer size, locale, errors or redirects are silently
		 * dropped while the getters still reach the wrapped response.
		 */
		@Override
		public void setContentLength(int len) {
		}

		@Override
		public void setContentLengthLong(long len) {
		}

		@Override
		public void setContentType(String type) {
		}

		@Override
		public void setCharacterEncoding(String charset) {
		}

		@Override
		public void setLocale(Locale loc) {
		}

		@Override
		public void setBufferSize(int size) {
		}

		@Override
		public void addCookie(Cookie cookie) {
		}

		@Override
		public void addDateHeader(String name, long value) {
		}

		@Override
		public void addHeader(String name, String value) {
		}

		@Override
		public void addIntHeader(String name, int value) {
		}

		@Override
		public void setDateHeader(String name, long value) {
		}

		@Override
		public void setHeader(String name, String value) {
		}

		@Override
		public void setIntHeader(String name, int value) {
		}

		@Override
		public void setStatus(int sc) {
		}

		@Override
		@Deprecated
		public void setStatus(int sc, String msg) {
		}

		@Override
		public void sendError(int sc) throws IOException {
		}

		@Override
		public void sendError(int sc, String msg) throws IOException {
		}

		@Override
		public void sendRedirect(String location) throws IOException {
		}
	}
}
