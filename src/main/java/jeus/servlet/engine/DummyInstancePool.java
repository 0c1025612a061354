/*
 * Instance pool that keeps no instances. Each getFreeInstance call creates and initializes a new
 * servlet, and putActiveInstance destroys the servlet handed back.
 */
package jeus.servlet.engine;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.ErrorMsgManager;

/**
 * Deprecated. simply destroy after create
 */
@Deprecated
public class DummyInstancePool implements InstancePool {
	private Class servletClass;

	private ServletConfig servletConfig;

	public DummyInstancePool(Class servletClass, ServletConfig servletConfig) {
		this.servletClass = servletClass;
		this.servletConfig = servletConfig;
	}

	public Servlet getFreeInstance() throws ServletException {
		try {
			Servlet servlet = (Servlet) servletClass.newInstance();
			servlet.init(servletConfig);
			return servlet;
		} catch (Throwable t) {
			throw new ServletException(ErrorMsgManager.getLocalizedString(
					JeusMessage_WebContainer2._3233, servletClass.getName()), t);
		}
	}

	public void putActiveInstance(Servlet servlet) {
		servlet.destroy();
	}

	/**
	 * Nothing to release, because no instance is ever retained.
	 */
	public void release() {
	}
}
