package com.zalsavan.capabilities;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Opt-in marker annotation for classes that should be indexed as agent capabilities.
 * Annotate implementation classes to enable discovery via tooling.
 *
 * Retention: RUNTIME — visible reflectively via Class.getAnnotation.
 * Target: TYPE — class-level only.
 * Inherited: not inherited — subclasses must annotate explicitly.
 * {@code @Documented}: included in Javadoc of annotated classes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Capability {
}
