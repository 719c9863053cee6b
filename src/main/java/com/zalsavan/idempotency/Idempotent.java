package com.zalsavan.idempotency;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a tool invocation as idempotent for ZalsaVan runtime purposes.
 *
 * <p>Repeat calls within the idempotency window return the stored result.
 * The window lifetime is controlled by {@link #ttlSeconds()}; the key
 * derivation by {@link #strategy()}.</p>
 *
 * <h3>Key considerations</h3>
 * <ul>
 *   <li>{@link KeyStrategy#HASH_INPUT} is the default — keyed on the
 *       invocation parameters.</li>
 *   <li>{@link KeyStrategy#EXPLICIT} delegates key derivation to an
 *       {@link IdempotencyKeySupplier}; the call is refused if none is
 *       available.</li>
 *   <li>{@link KeyStrategy#UUID} never honours a cache hit.</li>
 *   <li>{@link KeyStrategy#NONE} bypasses the store entirely.</li>
 * </ul>
 *
 * @see IdempotencyStore
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Idempotent {

    /**
     * Key-derivation strategy. Default {@link KeyStrategy#HASH_INPUT}.
     */
    KeyStrategy strategy() default KeyStrategy.HASH_INPUT;

    /**
     * Entry lifetime in seconds. Default 3600 (1 hour). Once the TTL passes,
     * a fresh call re-executes and stores again.
     */
    long ttlSeconds() default 3600L;

    /**
     * Behaviour on a cache HIT. Default {@link RetryBehavior#RETURN_CACHED}.
     */
    RetryBehavior onCacheHit() default RetryBehavior.RETURN_CACHED;

    /**
     * When true, a thrown exception is cached under the key so subsequent
     * calls replay the same failure. Default false.
     */
    boolean cacheFailures() default false;
}
