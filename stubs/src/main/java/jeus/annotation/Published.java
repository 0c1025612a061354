/*
 * Stand-in for the JEUS server's API marker (jeus.annotation.Published), which marks the classes and interfaces
 * that JEUS publishes to applications as supported API.
 */
package jeus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type as published API of JEUS.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface Published {
}
