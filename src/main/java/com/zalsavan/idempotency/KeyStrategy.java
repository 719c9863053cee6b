package com.zalsavan.idempotency;

/**
 * Idempotency-key derivation strategies for {@link Idempotent}.
 */
public enum KeyStrategy {

    /**
     * Key derived from the invocation parameters via
     * {@link IdempotencyKey#derive(KeyStrategy, java.util.Map, String)}.
     * This is the default.
     */
    HASH_INPUT,

    /**
     * Delegate to {@link IdempotencyKeySupplier#idempotencyKeyFor(java.util.Map)}
     * on the tool. The call is refused if no supplier is available.
     */
    EXPLICIT,

    /**
     * Cache hits are never honoured — every invocation re-executes.
     */
    UUID,

    /**
     * Disable the store for this method despite being annotated; the tool
     * always re-executes.
     */
    NONE
}
