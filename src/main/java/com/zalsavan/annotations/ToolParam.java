package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter of a {@link Tool} method for the LLM.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ToolParam {

    /** Exposed name; blank means the reflected parameter name (needs {@code -parameters}). */
    String name() default "";

    /**
     * Shown to the LLM. Use required = false with defaultValue to supply a value when the
     * parameter is omitted.
     */
    String description() default "";

    /** Whether the LLM must supply the value; an unannotated parameter is required. */
    boolean required() default true;

    /** Value used when an optional parameter is omitted; empty means none. */
    String defaultValue() default "";
}
