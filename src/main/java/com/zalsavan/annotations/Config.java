package com.zalsavan.annotations;

import com.zalsavan.rag.DocumentFormat;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The configuration file of an {@link AgentSpec} or {@link RoleSpec} class, read by
 * {@link ClassConfig}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Config {

    /** The file path, relative to the configuration base directory; blank means no file. */
    String path() default "";

    /** JSON, YAML, or AUTO to choose by extension. */
    DocumentFormat format() default DocumentFormat.AUTO;

    /** A {@code $...} selector, e.g. {@code $document[1]}; blank means the single document. */
    String select() default "";
}
