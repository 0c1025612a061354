/*
 * Contract for the object that runs a mapped servlet or resource. Besides the two execute methods,
 * it exposes the servlet's name and class, whether it supports async, its security domain, policy
 * ID and login config. It also offers hooks that record successful and failed requests in
 * statistics.
 */
package jeus.servlet.engine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.deployment.descriptor.LoginConfig;

public interface ExecutionWrapper {
	/**
	 * Keys under which the request instance, the response instance and the async-supported flag
	 * are stored as attributes.
	 */
	String REQUEST_INSTANCE_ATTR_NAME = "jeus.servlet.engine.request_instance";
	String RESPONSE_INSTANCE_ATTR_NAME = "jeus.servlet.engine.response_instance";
	String ASYNC_SUPPORTED_ATTR = "jeus.servlet.async.supported";
	
	String getName();
	String getClassName();

	boolean isResourceServlet();

	void execute(ServletRequest request, ServletResponse response) throws ServletException, IOException;

	void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException;

	ServletManager getServletManager();

	boolean isAsyncSupported();

	String getSecurityDomain();

	String getSecurityPolicyID();

	LoginConfig getLoginConfig();

	boolean isMandatory(HttpServletRequest request);

	void updateUnsuccessfulRequestStatistic();

	/**
	 * The caller measures the elapsed time and passes it in.
	 */
	void updateSuccessfulRequestStatistic(long elapsedTime);
}
