package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A good or bad usage example of a tool, read into a
 * {@link com.zalsavan.metadata.ToolExampleSpec} and shown to the LLM.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ToolExample {

    /**
     * Optional summary. Only input is mandatory for an example.
     */
    String description() default "";

    /** The example call input. */
    String input();

    /**
     * May stay empty, as for a negative example whose fault whyBad explains.
     */
    String output() default "";

    /** Marks a bad example, one the LLM should avoid. */
    boolean negative() default false;

    /** Why a negative example is bad. */
    String whyBad() default "";
}
