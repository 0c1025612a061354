package jeus.servlet.engine;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * A pool of servlet instances, used for servlets that implement SingleThreadModel.
 */
public interface InstancePool {
	/**
	 * Returns an instance that no other request is using, creating one if needed.
	 */
	Servlet getFreeInstance() throws ServletException;

	/**
	 * Gives back an instance obtained by {@link #getFreeInstance()}.
	 */
	void putActiveInstance(Servlet servlet);

	/**
	 * Destroys the pooled instances.
	 */
	void release();
}
