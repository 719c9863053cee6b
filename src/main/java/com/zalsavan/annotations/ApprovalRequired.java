package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action that runs only with a valid approval token; without one the executor throws
 * {@link com.zalsavan.exceptions.ApprovalRequiredException}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApprovalRequired {

    /** Why approval is needed; used as the exception message. */
    String reason() default "";
}
