package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wraps each call of an action in a trace span.
 *
 * @see com.zalsavan.resilience.TracedResolver
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Traced {

    /** Span name; blank means {@code ClassSimpleName.actionName}. */
    String operationName() default "";

    /** Whether the call parameters are recorded on the span. */
    boolean includeArgs() default false;

    /** Whether the result is recorded on the span. */
    boolean includeResult() default false;
}
