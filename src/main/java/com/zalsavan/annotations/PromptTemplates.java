package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the {@code .properties} classpath resource holding a class's prompt templates.
 *
 * @see com.zalsavan.prompt.PromptTemplateLoader
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PromptTemplates {

    /** Classpath resource path, e.g. {@code prompts/support.properties}. */
    String value();
}
