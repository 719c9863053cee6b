package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a hook run before the named action. The method takes an
 * {@link com.zalsavan.actions.ActionParams} and may edit its mutable map; the edited map
 * becomes the action's parameters. Hooks are found on the class and its superclasses.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeActionSpec {

    /** The name of the action this hook precedes. */
    String value();
}
