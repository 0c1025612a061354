/* Stand-in for the JEUS server's annotation framework (jeus.container.annotation): a processor that a
 * ClassAnnotationReader hands a class and its members to. */
package jeus.container.annotation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jeus.deploy.ValidationException;

public interface AnnotationProcessor {
    /** Called once with the class being read, before any other call. */
    void initialize(Class cls);

    /** The class itself (its class-level annotations). */
    void processClass(Class cls) throws ValidationException;

    /** Each field declared by the class and, when superclasses are read, by its superclasses. */
    void processField(Field field) throws ValidationException;

    /** Each constructor declared by the class. */
    void processConstructor(Constructor constructor) throws ValidationException;

    /** Each method declared by the class and, when superclasses are read, by its superclasses. */
    void processMethod(Method method) throws ValidationException;

    /** Called once after all the calls above. */
    void processFinished() throws ValidationException;
}
