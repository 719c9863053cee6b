package com.zalsavan.enums;

/**
 * Authentication types for external services.
 */
public enum AuthType {
    /** No authentication required */
    NO_AUTH,

    /** Bearer token authentication */
    BEARER,

    /** Basic HTTP authentication */
    BASIC,

    /** API key authentication */
    API_KEY
}
