package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a hook run after the named action. The method takes an
 * {@link com.zalsavan.actions.ActionParams}, optionally followed by the action result; a
 * non-null return value replaces the result.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterActionSpec {

    /** The name of the action this hook follows. */
    String value();
}
