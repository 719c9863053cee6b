package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Counts the calls, failures and latency of an action.
 *
 * @see com.zalsavan.resilience.MeteredResolver
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Metered {

    /** Meter name; blank means {@code ClassSimpleName.actionName}. */
    String name() default "";
}
