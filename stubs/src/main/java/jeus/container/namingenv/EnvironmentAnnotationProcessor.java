/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): reads the environment annotations of
 * a class into a naming environment: @Resource on fields and setters (injection targets, under the name the
 * annotation gives or the default class-name/member-name), @PostConstruct and @PreDestroy methods. */
package jeus.container.namingenv;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import jeus.container.annotation.AnnotationProcessor;
import jeus.container.util.IntrospectionUtil;
import jeus.deploy.InvalidAnnotationException;
import jeus.deploy.ValidationException;

public class EnvironmentAnnotationProcessor implements AnnotationProcessor {
    private final NamingEnvironment environment;

    public EnvironmentAnnotationProcessor(NamingEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public void initialize(Class cls) {
    }

    @Override
    public void processClass(Class cls) throws ValidationException {
    }

    @Override
    public void processField(Field field) throws ValidationException {
        Resource resource = field.getAnnotation(Resource.class);
        if (resource == null) {
            return;
        }
        if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
            throw new InvalidAnnotationException("@Resource is not allowed on the static or final field " + field);
        }
        String className = field.getDeclaringClass().getName();
        String name = resource.name().length() > 0 ? resource.name() : className + "/" + field.getName();
        environment.addInjectionTarget(new NamingEnvironment.InjectionTarget(className, field.getName(), name));
    }

    @Override
    public void processConstructor(Constructor constructor) throws ValidationException {
    }

    @Override
    public void processMethod(Method method) throws ValidationException {
        String className = method.getDeclaringClass().getName();
        Resource resource = method.getAnnotation(Resource.class);
        if (resource != null) {
            String property;
            try {
                property = IntrospectionUtil.getPropertyName(method);
            } catch (java.beans.IntrospectionException e) {
                throw new InvalidAnnotationException("@Resource is allowed on setter methods only: " + method, e);
            }
            if (!method.getName().startsWith("set") || Modifier.isStatic(method.getModifiers())) {
                throw new InvalidAnnotationException("@Resource is allowed on setter methods only: " + method);
            }
            String name = resource.name().length() > 0 ? resource.name() : className + "/" + property;
            environment.addInjectionTarget(new NamingEnvironment.InjectionTarget(className, property, name));
        }
        if (method.isAnnotationPresent(PostConstruct.class)) {
            checkCallback(method, "@PostConstruct");
            environment.addPostConstructMethod(className, method.getName());
        }
        if (method.isAnnotationPresent(PreDestroy.class)) {
            checkCallback(method, "@PreDestroy");
            environment.addPreDestroyMethod(className, method.getName());
        }
    }

    private static void checkCallback(Method method, String annotation) throws InvalidAnnotationException {
        if (method.getParameterTypes().length != 0 || Modifier.isStatic(method.getModifiers())) {
            throw new InvalidAnnotationException(annotation + " method must be a non-static method without parameters: "
                    + method);
        }
    }

    @Override
    public void processFinished() throws ValidationException {
    }
}
