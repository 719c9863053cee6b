package com.zalsavan.annotations;

/**
 * Whether retries of a {@link Tool} are safe, as declared by {@link Tool#idempotencyHint()}.
 */
public enum IdempotencyHint {

    /** Nothing is declared. */
    NONE,

    /** The tool is idempotent by nature; a retry cannot duplicate its effect. */
    IDEMPOTENT,

    /** Every call must run under idempotency-key protection. */
    REQUIRED
}
