package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a role field as state shown in the role prompt and exports.
 *
 * @see com.zalsavan.roles.metadata.RoleSpecExtractor
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {

    /** State name; empty means the field name. */
    String name() default "";

    /**
     * Free text. Unlike name, no fallback is documented when it is empty.
     */
    String description() default "";

    /** Key of a {@link PromptTemplates} template that renders the state; empty means none. */
    String template() default "";

    /** Conditions the state must always satisfy. */
    String[] invariants() default {};
}
