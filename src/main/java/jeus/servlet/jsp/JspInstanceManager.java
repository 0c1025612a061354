/*
 * Creates and releases the objects Jasper asks for. Every newInstance overload ends in
 * newInstance(Object), which runs the context's naming environment steps on the object: it rebinds
 * the class's naming entries into the context's environment, resolves injections except the
 * web-excluded types, then invokes PostConstruct callbacks. destroyInstance invokes the PreDestroy
 * callbacks.
 */
package jeus.servlet.jsp;

import java.lang.reflect.InvocationTargetException;

import javax.naming.NamingException;

import jeus.container.namingenv.NamingEnvManager;
import jeus.servlet.engine.Context;
import jeus.servlet.loader.ContainerManagedInstanceReloader;

import org.apache.tomcat.InstanceManager;

/**
 * The instance manager that Jasper's generated code uses for tag handlers: instances get the context's resource
 * injections and their PostConstruct callbacks, and their PreDestroy callbacks when they are released -- as the
 * engine does for its servlets, filters and listeners.
 */
public class JspInstanceManager implements InstanceManager {
	private final Context context;

	public JspInstanceManager(Context context) {
		this.context = context;
	}

	@Override
	public Object newInstance(Class<?> clazz) throws IllegalAccessException, InvocationTargetException,
			NamingException, InstantiationException, IllegalArgumentException, NoSuchMethodException,
			SecurityException {
		// Needs a public no-argument constructor; without one getConstructor throws
		// NoSuchMethodException.
		Object instance = clazz.getConstructor().newInstance();
		newInstance(instance);
		return instance;
	}

	@Override
	public Object newInstance(String className) throws IllegalAccessException, InvocationTargetException,
			NamingException, InstantiationException, ClassNotFoundException, IllegalArgumentException,
			NoSuchMethodException, SecurityException {
		// A bare class name is resolved with the context's class loader.
		return newInstance(className, context.getClassLoader());
	}

	@Override
	public Object newInstance(String fqcn, ClassLoader classLoader) throws IllegalAccessException,
			InvocationTargetException, NamingException, InstantiationException, ClassNotFoundException,
			IllegalArgumentException, NoSuchMethodException, SecurityException {
		// Passing false loads the class without initializing it, so static initializers run at
		// construction instead.
		return newInstance(Class.forName(fqcn, false, classLoader));
	}

	@Override
	public void newInstance(Object o) throws IllegalAccessException, InvocationTargetException, NamingException {
		Class<?> clazz = o.getClass();
		NamingEnvManager namingEnvManager = context.getNamingEnvManager();
		// Order matters: entries are rebound before injections are resolved from them, and
		// PostConstruct sees the injected fields.
		try {
			namingEnvManager.rebindClassEntries(clazz, context.getEnvContext());
			namingEnvManager.resolveInjections(clazz, o, ContainerManagedInstanceReloader.webExcludedInjectionTypes);
			namingEnvManager.invokePostConstructCallbacks(clazz, o);
		} catch (Throwable t) {
			throw new InvocationTargetException(t);
		}
	}

	@Override
	public void destroyInstance(Object o) throws IllegalAccessException, InvocationTargetException {
		try {
			context.getNamingEnvManager().invokePreDestroyCallbacks(o.getClass(), o);
		} catch (Throwable t) {
			throw new InvocationTargetException(t);
		}
	}
}
