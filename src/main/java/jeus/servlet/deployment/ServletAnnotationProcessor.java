/*
 * Reads @WebServlet, @WebFilter and @WebListener from a scanned class into fields exposed through
 * getters; only processClass does any work. Each annotation kind is taken once per instance: after
 * its name is set, later classes with that annotation are ignored. The three share className,
 * description and, for servlet and filter, asyncSupported and urlPatterns, so on a class with
 * several annotations the values are overwritten in the order servlet, filter, listener.
 * getMemberType is a separate static helper for resolving field or property types.
 */
package jeus.servlet.deployment;

import java.beans.IntrospectionException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;

import jeus.container.annotation.AnnotationProcessor;
import jeus.container.util.IntrospectionUtil;
import jeus.deploy.InvalidAnnotationException;

public class ServletAnnotationProcessor implements AnnotationProcessor {
	private String description;
	private String className;
	private String servletName;

	private int loadOnStartup = -1;
	private boolean asyncSupported;

	private WebInitParam[] servletInitParams;
	private String filterName;
	private String[] servletNames;

	private String[] urlPatterns;

	private DispatcherType[] dispatcherTypes;
	private WebInitParam[] filterInitParams;

	private String listenerName;

	public ServletAnnotationProcessor() {
	}

	/**
	 * Returns the type of the field or property.
	 *
	 * @param member a field or property method
	 */
	@SuppressWarnings("rawtypes")
	public static Class getMemberType(Member member) {
		// Fields give their declared type; methods are resolved as bean property accessors through
		// IntrospectionUtil, and any other member kind is rejected with IllegalArgumentException.
		if (member instanceof Field) {
			return ((Field) member).getType();
		} else if (member instanceof Method) {
			try {
				return IntrospectionUtil.getPropertyType((Method) member);
			} catch (IntrospectionException e) {
				throw new IllegalArgumentException(member + " is not property method", e);
			}
		} else {
			throw new IllegalArgumentException(member + " is not field nor method");
		}
	}

	@Override
	public void initialize(Class cls) {
		// Does Nothing
	}

	@SuppressWarnings("deprecation")
	@Override
	public void processClass(Class cls) throws InvalidAnnotationException {
		Annotation annotation;
		// an annotation is skipped if its name is already set
		if ((annotation = cls.getAnnotation(WebServlet.class)) != null && servletName == null) {
			WebServlet ann = (WebServlet) annotation;
			// When value and urlPatterns are both set, urlPatterns wins, e.g. value {"/a"} and
			// urlPatterns {"/b"} give ["/b"]; both branches set loadOnStartup and init params the
			// same way.
			if (ann.value() != null && ann.value().length > 0) {
				urlPatterns = ann.value();
				if (ann.urlPatterns() != null && ann.urlPatterns().length > 0) {
					// both value and urlPatterns have at least one element;
					// ignore what is described in value
					urlPatterns = ann.urlPatterns();
				}
				loadOnStartup = ann.loadOnStartup();
				servletInitParams = ann.initParams();
			} else {
				urlPatterns = ann.urlPatterns();
				loadOnStartup = ann.loadOnStartup();
				servletInitParams = ann.initParams();
			}

			// An empty name falls back to the fully qualified class name.
			if (ann.name() != null && !ann.name().equals("")) {
				servletName = ann.name();
			} else {
				servletName = cls.getName();
			}

			className = cls.getName();

			asyncSupported = ann.asyncSupported();

			description = ann.description();
		}

		if ((annotation = cls.getAnnotation(WebFilter.class)) != null && filterName == null) {
			WebFilter ann = (WebFilter) annotation;

			// Only null is checked here, not length, so an empty value array takes this branch,
			// but the result is the same as the other branch.
			if (ann.value() != null) {
				urlPatterns = ann.value();
				if (ann.urlPatterns() != null && ann.urlPatterns().length > 0) {
					// both value and urlPatterns have at least one element;
					// ignore what is described in value
					urlPatterns = ann.urlPatterns();
				}
				servletNames = ann.servletNames();
				filterInitParams = ann.initParams();
				dispatcherTypes = ann.dispatcherTypes();
			} else {
				urlPatterns = ann.urlPatterns();
				servletNames = ann.servletNames();
				filterInitParams = ann.initParams();
				dispatcherTypes = ann.dispatcherTypes();
			}

			if (ann.filterName() != null && !ann.filterName().equals("")) {
				filterName = ann.filterName();
			} else {
				filterName = cls.getName();
			}

			// className, asyncSupported and description overwrite any values set by @WebServlet on
			// the same class.
			className = cls.getName();

			asyncSupported = ann.asyncSupported();

			description = ann.description();
		}

		if ((annotation = cls.getAnnotation(WebListener.class)) != null && listenerName == null) {
			WebListener ann = (WebListener) annotation;
			// The listener name is always the class name, and the annotation's value becomes the
			// description.
			listenerName = cls.getName();
			className = cls.getName();
			description = ann.value();
		}
	}

	@Override
	public void processField(Field field) throws InvalidAnnotationException {
		// Does Nothing
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void processConstructor(Constructor constructor) throws InvalidAnnotationException {
		// Does Nothing
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void processMethod(Method method) throws InvalidAnnotationException {
		// Does Nothing
	}

	@Override
	public void processFinished() {
	}

	public static boolean isNullOrEmpty(String name) {
		// Whitespace-only strings count as empty, e.g. "  " returns true.
		return name == null || name.trim().equals("");
	}

	// for WebServlet

	public String getClassName() {
		return className;
	}

	public String getDescription() {
		return description;
	}

	public int getLoadOnStartup() {
		return loadOnStartup;
	}

	public String getServletName() {
		return servletName;
	}

	public String getFilterName() {
		return filterName;
	}

	public String getListenerName() {
		return listenerName;
	}

	// for WebServlet and WebFilter
	public List<String> getUrlPatterns() {
		// urlPatterns is null until a servlet or filter is processed; an empty list is returned
		// instead of null.
		if (urlPatterns == null) {
			return Collections.emptyList();
		}

		return Arrays.asList(urlPatterns);
	}

	// for WebFilter

	public DispatcherType[] getDispatcherTypes() {
		// Null until a @WebFilter is processed.
		return dispatcherTypes;
	}

	public List<String> getServletNames() {
		if (servletNames == null) {
			return Collections.emptyList();
		}

		return Arrays.asList(servletNames);
	}

	public WebInitParam[] getServletInitParameters() {
		// Returns the annotation's own array, or null if no @WebServlet was processed.
		return servletInitParams;
	}

	public WebInitParam[] getFilterInitParameters() {
		return filterInitParams;
	}

	public boolean isAsyncSupported() {
		return asyncSupported;
	}
}
