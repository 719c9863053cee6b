/*
 * Coarse error classes; the SLF4J publisher logs TRANSIENT, RESOURCE and EXTERNAL at warn level.
 */
package com.zalsavan.observability.errors;

public enum ErrorCategory {
    TRANSIENT,
    PERMANENT,
    SECURITY,
    CONFIG,
    RESOURCE,
    LOGIC,
    EXTERNAL,
    INTERNAL,
    UNKNOWN
}
