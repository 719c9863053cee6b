package com.zalsavan.idempotency;

import com.zalsavan.exceptions.ZalsaVanException;

import java.util.Objects;

/**
 * Raised by {@link IdempotencyResolver} when a {@link RetryBehavior#FAIL_FAST}
 * cache hit is encountered, a replayed failure is re-thrown from the cache,
 * or the store / key derivation is unusable.
 *
 * <p>The typed {@link #getConflict()} value lets callers distinguish these
 * cases.</p>
 */
public class IdempotencyException extends ZalsaVanException {

    private final String key;
    private final IdempotencyConflict conflict;

    public IdempotencyException(String key, IdempotencyConflict conflict, String message) {
        this(key, conflict, message, null);
    }

    public IdempotencyException(String key, IdempotencyConflict conflict, String message, Throwable cause) {
        // The third argument's meaning is defined by ZalsaVanException.
        super(message, cause, false);
        this.key = Objects.requireNonNull(key, "key cannot be null");
        this.conflict = Objects.requireNonNull(conflict, "conflict cannot be null");
    }

    public String getKey() {
        return key;
    }

    public IdempotencyConflict getConflict() {
        return conflict;
    }

    @Override
    public String getErrorCode() {
        // Example: KEY_COLLISION_DIFFERENT_INPUT gives
        // "ZALSAVAN-IDEMPOTENCY-KEY-COLLISION-DIFFERENT-INPUT".
        return "ZALSAVAN-IDEMPOTENCY-" + conflict.name().replace('_', '-');
    }

    /** The kind of idempotency conflict that triggered the exception. */
    public enum IdempotencyConflict {
        /** A {@link RetryBehavior#FAIL_FAST} cache hit or a replayed cached failure. */
        FAIL_FAST_HIT,
        /** Two different inputs produced the same key. */
        KEY_COLLISION_DIFFERENT_INPUT,
        /** The store or the key derivation could not be used. */
        STORE_UNAVAILABLE
    }
}
