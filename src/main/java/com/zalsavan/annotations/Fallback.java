package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the method of the same role that answers an action when the action itself fails.
 *
 * @see com.zalsavan.resilience.FallbackResolver
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Fallback {

    /** Name of the fallback method on the role. */
    String value();

    /** Failures the fallback covers; empty means any. */
    Class<? extends Throwable>[] on() default {};
}
