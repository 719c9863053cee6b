package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A custom HTTP header sent with every web-service or MCP request. A header with an empty key
 * or value is skipped.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Header {

    // Header name; an empty name makes the header skipped.
    String key();

    // Header value; an empty value skips it as well.
    String value();
}
