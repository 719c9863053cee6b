package com.zalsavan.annotations;

import com.zalsavan.guardrails.InputSanitizer;
import com.zalsavan.guardrails.InputValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks the string parameters of an action before it runs. On a method it applies to that
 * action; on a class, to every action without its own.
 *
 * @see com.zalsavan.guardrails.InputGuardrailEnforcer
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface InputGuardrail {

    /** Minimum length; 0 means none. */
    int minLength() default 0;

    /** Maximum length; 0 means none. */
    int maxLength() default 0;

    /** Regular expressions a value must match. */
    String[] allowPatterns() default {};

    /** Regular expressions a value must not match. */
    String[] blockPatterns() default {};

    /** Custom checks; each needs a public no-argument constructor. */
    Class<? extends InputValidator>[] validators() default {};

    /** Custom cleaners; each needs a public no-argument constructor. */
    Class<? extends InputSanitizer>[] sanitizers() default {};

    // What a failed check does; REJECT by default. Only WARN and SANITIZE let the action still
    // run.
    FailureAction onFailure() default FailureAction.REJECT;

    /** Prefix of the failure message; empty means none. */
    String errorMessage() default "";

    // Whether failed checks are logged; on by default.
    boolean logFailures() default true;

    /** What happens when a check fails. */
    enum FailureAction {
        /** Throw; the action does not run. */
        REJECT,
        /** Log and run the action with the value unchanged. */
        WARN,
        /** Run the action with a sanitised value. */
        SANITIZE,
        /** Throw an exception that asks for human review. */
        REVIEW
    }
}
