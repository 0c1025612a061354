/*
 * Reloads a listener by class name through ContainerManagedInstanceReloader, adding no init or
 * destroy steps for its instances.
 */
package jeus.servlet.loader;

import javax.servlet.ServletException;

public final class ListenerReloader extends ContainerManagedInstanceReloader {
	public ListenerReloader(ContextLoader parent, String className) {
		super(parent, className);
		this.contextLoader = parent;
	}

	@Override
	protected final void doInitInstance(Object obj) throws ServletException {
	}

	@Override
	protected final void doDestroyInstance() {
	}
}
