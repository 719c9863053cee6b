package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameterless agent method run in a lifecycle phase.
 *
 * @see com.zalsavan.agents.lifecycle.LifecycleManager
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Lifecycle {

    /**
     * Mandatory, as there is no default phase; order, required, timeout and async then apply
     * within that phase.
     */
    Phase phase();

    /** Methods of one phase run in ascending order. */
    int order() default 0;

    /** Whether a failure aborts the phase instead of being logged. */
    boolean required() default false;

    /** Timeout in milliseconds; 0 or less means none. */
    int timeout() default 0;

    /** Whether the method runs in the background without being awaited. */
    boolean async() default false;

    /**
     * Free text only; it does not affect when or how the method runs.
     */
    String description() default "";

    /** The lifecycle phases. */
    enum Phase {
        /** While the agent initialises. */
        INIT,
        /** When the agent starts. */
        START,
        /** When the agent stops. */
        STOP,
        /** After an error. */
        ERROR
    }
}
