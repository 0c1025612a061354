/* Stand-in for the JEUS server's annotation framework (jeus.container.annotation): reads a class and hands it, its
 * constructors, fields and methods to each registered processor. With superclasses, the fields and methods of the
 * superclasses (up to Object) are handed too, superclass first, as resource injection and lifecycle callbacks of
 * superclasses apply to the class. The class-level annotations are the class's own. */
package jeus.container.annotation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jeus.deploy.ValidationException;

public class ClassAnnotationReader {
    private final Class clazz;
    private final List<AnnotationProcessor> processors = new ArrayList<AnnotationProcessor>();

    public ClassAnnotationReader(Class clazz) {
        this.clazz = clazz;
    }

    public void addAnnotationProcessor(AnnotationProcessor processor) {
        if (processor != null) {
            processors.add(processor);
        }
    }

    /**
     * Hands the class to the processors.
     *
     * @param includeSuperClasses whether the members of the superclasses are handed too
     * @return the classes read: the class, then its superclasses when they are read
     */
    public List<Class> process(boolean includeSuperClasses) throws ValidationException {
        List<Class> hierarchy = new ArrayList<Class>();
        hierarchy.add(clazz);
        if (includeSuperClasses) {
            for (Class c = clazz.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(c);
            }
        }
        if (processors.isEmpty()) {
            return hierarchy;
        }

        for (AnnotationProcessor processor : processors) {
            processor.initialize(clazz);
        }
        for (AnnotationProcessor processor : processors) {
            processor.processClass(clazz);
        }

        List<Class> superFirst = new ArrayList<Class>(hierarchy);
        Collections.reverse(superFirst);
        for (Class c : superFirst) {
            Field[] fields;
            Method[] methods;
            try {
                fields = c.getDeclaredFields();
                methods = c.getDeclaredMethods();
            } catch (LinkageError e) {
                throw new ValidationException("cannot read the members of " + c.getName() + ": " + e, e);
            }
            for (Field field : fields) {
                for (AnnotationProcessor processor : processors) {
                    processor.processField(field);
                }
            }
            if (c == clazz) {
                for (Constructor constructor : c.getDeclaredConstructors()) {
                    for (AnnotationProcessor processor : processors) {
                        processor.processConstructor(constructor);
                    }
                }
            }
            for (Method method : methods) {
                if (method.isSynthetic() || method.isBridge()) {
                    continue;
                }
                for (AnnotationProcessor processor : processors) {
                    processor.processMethod(method);
                }
            }
        }

        for (AnnotationProcessor processor : processors) {
            processor.processFinished();
        }
        return hierarchy;
    }
}
