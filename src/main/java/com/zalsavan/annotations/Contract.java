package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Design-by-contract clauses of an action, read into a
 * {@link com.zalsavan.metadata.ContractSpec}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Contract {

    /** Expressions that must hold before the action runs. */
    String[] preconditions() default {};

    /** Expressions that must hold after the action ran. */
    String[] postconditions() default {};

    /** Expressions that must hold before and after. */
    String[] invariants() default {};

    /** Master toggle for contract validation. */
    boolean validate() default true;

    /** Whether a violation fails the action rather than being logged. */
    boolean strict() default true;

    /** Custom violation message; empty means the generated one. */
    String message() default "";
}
