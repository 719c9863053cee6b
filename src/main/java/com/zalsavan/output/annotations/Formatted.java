package com.zalsavan.output.annotations;

import com.zalsavan.output.OutputFormat;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating the preferred output format for a class.
 * 
 * <p>Use this annotation on POJOs that should be serialized in a specific format:
 * <pre>{@code
 * @Formatted(OutputFormat.TOON)
 * public class SimpleResponse {
 *     private String text;
 *     private int code;
 *     private boolean success;
 * }
 * }</pre>
 * 
 * @see OutputFormat
 * @see com.zalsavan.output.OutputSerializerRegistry
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Formatted {
    
    /**
     * The preferred output format for this class.
     * Defaults to JSON.
     * 
     * @return the preferred output format
     */
    OutputFormat value() default OutputFormat.JSON;
}
