/* Stand-in for the JEUS server's container utilities (jeus.container.util): JavaBeans property helpers and reflective
 * calls of component methods. */
package jeus.container.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class IntrospectionUtil {
    /**
     * The type of the JavaBeans property a setter or getter method stands for.
     */
    public static Class getPropertyType(Method method) throws IntrospectionException {
        String name = method.getName();
        Class[] params = method.getParameterTypes();
        if (name.startsWith("set") && name.length() > 3 && params.length == 1 && method.getReturnType() == void.class) {
            return params[0];
        }
        if (name.startsWith("get") && name.length() > 3 && params.length == 0 && method.getReturnType() != void.class) {
            return method.getReturnType();
        }
        if (name.startsWith("is") && name.length() > 2 && params.length == 0
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return method.getReturnType();
        }
        throw new IntrospectionException(method + " is not a property method");
    }

    /**
     * The name of the JavaBeans property a setter or getter method stands for.
     */
    public static String getPropertyName(Method method) throws IntrospectionException {
        getPropertyType(method);
        String name = method.getName();
        return Introspector.decapitalize(name.startsWith("is") ? name.substring(2) : name.substring(3));
    }

    /**
     * Calls the method on the target; what the method throws is thrown as it is, not wrapped in an
     * InvocationTargetException.
     */
    public static Object invoke(Method method, Object target, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }
}
