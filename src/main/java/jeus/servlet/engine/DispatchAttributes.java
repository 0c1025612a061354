/*
 * Holds the names of request attributes that the servlet API reserves for include, forward and
 * async dispatch, grouped by kind, and their union. The static initializer fills every set once
 * when the class loads. isSpecial tests a name against the union.
 */
package jeus.servlet.engine;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.AsyncContext;
import javax.servlet.RequestDispatcher;

class DispatchAttributes {
	final static Set<String> allSpecialAttributeNames = new HashSet<String>();
	final static Set<String> includeAttributeNames = new HashSet<String>();
	final static Set<String> forwardAttributeNames = new HashSet<String>();
	final static Set<String> asyncAttributeNames = new HashSet<String>();

	static {
		includeAttributeNames.add(RequestDispatcher.INCLUDE_REQUEST_URI);
		includeAttributeNames.add(RequestDispatcher.INCLUDE_CONTEXT_PATH);
		includeAttributeNames.add(RequestDispatcher.INCLUDE_SERVLET_PATH);
		includeAttributeNames.add(RequestDispatcher.INCLUDE_PATH_INFO);
		includeAttributeNames.add(RequestDispatcher.INCLUDE_QUERY_STRING);

		forwardAttributeNames.add(RequestDispatcher.FORWARD_REQUEST_URI);
		forwardAttributeNames.add(RequestDispatcher.FORWARD_CONTEXT_PATH);
		forwardAttributeNames.add(RequestDispatcher.FORWARD_SERVLET_PATH);
		forwardAttributeNames.add(RequestDispatcher.FORWARD_PATH_INFO);
		forwardAttributeNames.add(RequestDispatcher.FORWARD_QUERY_STRING);

		asyncAttributeNames.add(AsyncContext.ASYNC_REQUEST_URI);
		asyncAttributeNames.add(AsyncContext.ASYNC_CONTEXT_PATH);
		asyncAttributeNames.add(AsyncContext.ASYNC_SERVLET_PATH);
		asyncAttributeNames.add(AsyncContext.ASYNC_PATH_INFO);
		asyncAttributeNames.add(AsyncContext.ASYNC_QUERY_STRING);

		// The union is built only after the three groups are filled; running these lines earlier
		// would leave it empty.
		allSpecialAttributeNames.addAll(includeAttributeNames);
		allSpecialAttributeNames.addAll(forwardAttributeNames);
		allSpecialAttributeNames.addAll(asyncAttributeNames);
	}

	/**
	 * For example, the forward request URI name is special and an ordinary attribute name is not;
	 * a null name gives false, because HashSet.contains accepts null.
	 */
	static boolean isSpecial(String name) {
		return allSpecialAttributeNames.contains(name);
	}
}
