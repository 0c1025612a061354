/*
 * Stand-in for the JEUS server's class utilities (jeus.util.ClassUtil): reflection helpers used by the
 * containers when they read annotations of components.
 */
package jeus.util;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reflection helpers.
 */
public final class ClassUtil {

    /**
     * Collects the annotations of the given type that are declared on a class and on its superclasses.
     * The walk goes up from {@code cls} and stops before {@code stopClass} (which is not examined), or at
     * {@code Object}. The list is ordered from the topmost superclass down to {@code cls}, so the last element
     * is the annotation declared closest to {@code cls}.
     *
     * @param cls             the class to start from
     * @param annotationClass the annotation type to look for
     * @param stopClass       the superclass where the walk stops (exclusive); may be {@code null}
     * @return the annotations found, possibly empty, never {@code null}
     */
    public static <A extends Annotation> List<A> getAllAnnotations(Class<?> cls, Class<A> annotationClass,
                                                                   Class<?> stopClass) {
        List<A> annotations = new ArrayList<A>();
        for (Class<?> c = cls; c != null && c != Object.class && c != stopClass; c = c.getSuperclass()) {
            A annotation = c.getDeclaredAnnotation(annotationClass);
            if (annotation != null) {
                annotations.add(annotation);
            }
        }
        Collections.reverse(annotations);
        return annotations;
    }
}
