package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Memory traits of a role, exported with it. For the store an agent gets, see
 * {@link MemorySpec}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Memory {

    /** Whether the role's memory outlives the process. */
    boolean persistent() default false;

    /** Whether the memory is shared with other agents. */
    boolean shared() default false;
}
