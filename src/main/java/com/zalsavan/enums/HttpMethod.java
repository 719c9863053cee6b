package com.zalsavan.enums;

/**
 * HTTP methods for web service actions.
 */
public enum HttpMethod {
    /**
     * The order of the constants sets their ordinal values.
     */
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    HEAD,
    OPTIONS
}
