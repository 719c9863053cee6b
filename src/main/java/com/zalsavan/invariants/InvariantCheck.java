package com.zalsavan.invariants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action class or method whose preconditions, postconditions, and state invariants
 * should be verified.
 *
 * @see InvariantViolationException
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface InvariantCheck {

    /**
     * Whether to check invariants with strict mode enabled.
     * In strict mode, any violation throws an exception immediately.
     * In non-strict mode, violations are logged but execution continues.
     *
     * @return true for strict checking (default)
     */
    boolean strict() default true;

    /**
     * Whether to check preconditions.
     *
     * @return true to check preconditions (default)
     */
    boolean checkPreconditions() default true;

    /**
     * Whether to check postconditions.
     *
     * @return true to check postconditions (default)
     */
    boolean checkPostconditions() default true;

    /**
     * Whether to check invariants on action start and completion.
     *
     * @return true to check invariants (default)
     */
    boolean checkInvariants() default true;

    /**
     * Whether to check state invariants.
     *
     * @return true to check state invariants (default)
     */
    boolean checkStateInvariants() default true;
}
