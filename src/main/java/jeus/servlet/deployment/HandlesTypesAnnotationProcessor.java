/*
 * Collects the classes named in @HandlesTypes annotations found on classes, fields and methods
 * passed in by the annotation scanner; constructors are ignored. Results build up in a single set
 * across all calls, so duplicates collapse, and getHandlesTypes returns that same set.
 */
package jeus.servlet.deployment;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.servlet.annotation.HandlesTypes;

import jeus.container.annotation.AnnotationProcessor;
import jeus.deploy.ValidationException;
import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public class HandlesTypesAnnotationProcessor implements AnnotationProcessor {
	private final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

	/**
	 * A class listed by several annotations appears once; the set is never cleared, so one
	 * instance gathers results from every processed element.
	 */
	private final Collection<Class> handlesTypes = new HashSet<Class>();

	@Override
	public void initialize(Class cls) {
		// Does Nothing
	}

	@Override
	public void processClass(Class cls) throws ValidationException {
		addHandleTypeClasses(cls);
	}

	private void addHandleTypeClasses(AnnotatedElement annotatedElement) {
		try {
			Annotation annotation;
			if ((annotation = annotatedElement.getAnnotation(HandlesTypes.class)) != null) {
				HandlesTypes ann = (HandlesTypes) annotation;
				handlesTypes.addAll(Arrays.asList(ann.value()));
			}
		} catch (Throwable th) {
			// A failure while reading the annotation, for example a referenced class that cannot
			// be loaded, is only logged, so scanning continues with the next element.
			if (logger.isLoggable(JeusMessage_WebContainer2._3923_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3923_LEVEL, JeusMessage_WebContainer2._3923,
						annotatedElement.toString(), th);
			}
		}
	}

	@Override
	public void processField(Field field) throws ValidationException {
		addHandleTypeClasses(field);
	}

	@Override
	public void processConstructor(Constructor constructor) throws ValidationException {
		// Does Nothing
	}

	@Override
	public void processMethod(Method method) throws ValidationException {
		addHandleTypeClasses(method);
	}

	@Override
	public void processFinished() throws ValidationException {
		// Does Nothing
	}

	public Collection<Class> getHandlesTypes() {
		// Returns the internal set itself, so later processing calls change what the caller holds.
		return handlesTypes;
	}
}
