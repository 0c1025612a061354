package jeus.servlet.jsp.el;

import java.beans.Introspector;

/**
 * The bean information kept for the expression language. The engine keeps none of its own (the EL implementation
 * introspects through {@link Introspector}); what the JDK's introspector caches is released when a web application's
 * class loader is destroyed, so that it does not hold on to the application's classes.
 */
public class BeanInfoManager {

	/**
	 * Drops the bean information that the introspector keeps, among it that of the classes of the class loader.
	 */
	public static void releaseBeanInfoManagers(ClassLoader classLoader) {
		// flushCaches clears the whole introspector cache, for every class loader, not only this
		// one.
		Introspector.flushCaches();
	}
}
