package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retry, timeout, circuit-breaker and rate-limit policy of an action, or of every action of a
 * class. A method-level annotation wins over the class-level one; the class-level one is
 * inherited by subclasses.
 *
 * <pre>{@code
 * @Resilience(timeout = 5000, retry = @Resilience.Retry(maxAttempts = 3))
 * }</pre>
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Resilience {

    /** Call timeout in milliseconds; 0 means none. */
    int timeout() default 0;

    /** Bulkhead capacity; 0 means unbounded. */
    int maxConcurrent() default 0;

    // The default @Retry has maxAttempts 0, so retries stay off unless set.
    Retry retry() default @Retry;

    // Off by default through enabled = false, whatever the thresholds say.
    CircuitBreaker circuitBreaker() default @CircuitBreaker;

    // Off by default through enabled = false.
    RateLimit rateLimit() default @RateLimit;

    /** Retry with exponential backoff. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface Retry {

        /** Total attempts; 0 means no retry. */
        int maxAttempts() default 0;

        // Wait before the first retry. With multiplier 2.0 the waits run 1000, 2000, 4000 ms and
        // grow until capped by maxBackoffMs.
        long backoffMs() default 1000;

        /** Backoff growth per attempt; 1.0 keeps it constant. */
        double multiplier() default 2.0;

        // Cap on one wait: at the defaults the sixth wait would be 32000 ms and is cut to 30000.
        long maxBackoffMs() default 30_000;

        /** Whether the backoff is randomised. */
        boolean jitter() default true;

        /** Only these failures are retried; empty means all. */
        Class<? extends Throwable>[] retryOn() default {};

        /** These failures are never retried. */
        Class<? extends Throwable>[] noRetryOn() default {};
    }

    /** Opens the circuit after repeated failures. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface CircuitBreaker {

        // Must be true before failureThreshold or failureRateThreshold can open the circuit.
        boolean enabled() default false;

        /** Failures that open the circuit. */
        int failureThreshold() default 5;

        /** Failure rate in percent (0-100) that opens the circuit. */
        int failureRateThreshold() default 50;
    }

    /** Caps the number of calls per time window. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface RateLimit {

        // The defaults allow 100 calls per 60-second window, about 1.67 per second.
        boolean enabled() default false;

        int maxRequests() default 100;

        // Window length in milliseconds; 60_000 is one minute.
        long windowMs() default 60_000;
    }
}
