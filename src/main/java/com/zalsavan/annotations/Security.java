package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Security policy of an action, or of every action of a class; exported with a role. A
 * method-level annotation wins over the class-level one. Declaring it makes access checks fail
 * closed and requires a security enforcer that honours it.
 *
 * @see com.zalsavan.security.AccessDeclaration
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Security {

    /** Whether the actions need human approval. */
    boolean approvalRequired() default false;

    // No auditing by default. Even with every member at its default, declaring the annotation
    // makes access checks fail closed.
    AuditLevel audit() default AuditLevel.NONE;

    /** Whether parameters and results are sensitive and must be masked. */
    boolean sensitive() default false;

    /** How much of the activity is audited. */
    enum AuditLevel {
        /**
         * Ordered from least to most of the activity audited.
         */
        NONE, BASIC, FULL
    }
}
