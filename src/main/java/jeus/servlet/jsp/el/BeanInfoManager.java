package jeus.servlet.jsp.el;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bean properties of a class, as the expression language reads them, kept per class. The managers of the classes
 * of a web application are released when the application's class loader is destroyed, so that the cache does not
 * hold on to the application's classes.
 */
public class BeanInfoManager {
	private static final Map<Class<?>, BeanInfoManager> managers = new ConcurrentHashMap<Class<?>, BeanInfoManager>();

	private final Class<?> beanClass;
	private final Map<String, PropertyDescriptor> properties = new HashMap<String, PropertyDescriptor>();

	private BeanInfoManager(Class<?> beanClass) throws IntrospectionException {
		this.beanClass = beanClass;
		BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
		PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
		if (descriptors != null) {
			for (PropertyDescriptor descriptor : descriptors) {
				properties.put(descriptor.getName(), descriptor);
			}
		}
	}

	/**
	 * The manager of the class, introspected on first use.
	 */
	public static BeanInfoManager getBeanInfoManager(Class<?> beanClass) throws IntrospectionException {
		BeanInfoManager manager = managers.get(beanClass);
		if (manager == null) {
			manager = new BeanInfoManager(beanClass);
			BeanInfoManager existing = managers.putIfAbsent(beanClass, manager);
			if (existing != null) {
				manager = existing;
			}
		}
		return manager;
	}

	public Class<?> getBeanClass() {
		return beanClass;
	}

	/**
	 * The descriptor of the named property, or null if the class has no such property.
	 */
	public PropertyDescriptor getPropertyDescriptor(String propertyName) {
		return properties.get(propertyName);
	}

	/**
	 * Drops the managers of the classes loaded by the class loader or by a class loader below it.
	 */
	public static void releaseBeanInfoManagers(ClassLoader classLoader) {
		List<Class<?>> released = new ArrayList<Class<?>>();
		for (Class<?> beanClass : managers.keySet()) {
			for (ClassLoader loader = beanClass.getClassLoader(); loader != null; loader = loader.getParent()) {
				if (loader == classLoader) {
					released.add(beanClass);
					break;
				}
			}
		}
		for (Class<?> beanClass : released) {
			managers.remove(beanClass);
			Introspector.flushFromCaches(beanClass);
		}
	}
}
