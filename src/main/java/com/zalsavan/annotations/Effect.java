package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An effect an action has on the agent's beliefs: the fact it sets and the value it gives it.
 * Used only as a member value, see {@link com.zalsavan.metadata.ContractConfig#effects()}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Effect {

    /** The fact (belief key) the action changes. */
    String fact();

    /** The value the fact takes. */
    String value() default "true";
}
