package com.zalsavan.spi;

import com.zalsavan.exceptions.ZalsaVanException;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Strategy for handling failures and transient errors in operations.
 *
 * <p>Resilience strategies implement patterns like retry with backoff,
 * circuit breaker, timeout, and fallback.</p>
 */
public interface ResilienceStrategy {

    /**
     * Executes a callable operation with resilience strategy applied.
     *
     * <p>Implementations should apply retry, timeout, or circuit breaker
     * patterns as configured.</p>
     *
     * @param <T> the result type
     * @param operation the operation to execute
     * @return the operation result
     * @throws Exception if the operation fails after all retries/attempts
     */
    <T> T execute(Callable<T> operation) throws Exception;

    /**
     * Executes an operation that returns a value, wrapping checked exceptions
     * in a {@link ZalsaVanException}.
     *
     * @param <T> the result type
     * @param operation the operation to execute
     * @return the operation result
     */
    default <T> T executeUnchecked(Supplier<T> operation) {
        try {
            // The Supplier is adapted to a Callable, so retries, timeout and fallback apply the
            // same way.
            return execute(operation::get);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ZalsaVanException("Resilience strategy execution failed", e);
        }
    }

    /**
     * Executes an operation that returns no value.
     *
     * @param operation the operation to execute
     * @throws Exception if the operation fails after all retries/attempts
     */
    default void execute(Runnable operation) throws Exception {
        // Returns null as the result, so a configured fallback's value is discarded here.
        execute(() -> {
            operation.run();
            return null;
        });
    }

    /**
     * Chains this strategy with another strategy.
     *
     * @param after the strategy to combine with this one
     * @return a composed strategy
     */
    default ResilienceStrategy andThen(ResilienceStrategy after) {
        return new ComposedResilienceStrategy(this, after);
    }

    /**
     * Returns the name of this strategy for diagnostics and logging.
     *
     * @return strategy name
     */
    default String name() {
        return getClass().getSimpleName();
    }

    /**
     * Checks if this strategy is healthy and operational.
     *
     * <p>Implementations may return false if they are in a failed state
     * (e.g., circuit breaker is open). Default implementation always returns true.</p>
     *
     * @return true if the strategy is healthy
     */
    default boolean isHealthy() {
        return true;
    }

    /**
     * Resets the internal state of this strategy.
     *
     * <p>Default implementation is a no-op.</p>
     */
    default void reset() {
        // No-op by default
    }

    /**
     * Returns a builder for creating resilience strategies.
     *
     * @return a new builder instance
     */
    static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a no-op strategy that executes operations directly.
     *
     * @return a no-op strategy
     */
    static ResilienceStrategy noOp() {
        return new ResilienceStrategy() {
            @Override
            public <T> T execute(Callable<T> operation) throws Exception {
                return operation.call();
            }

            @Override
            public String name() {
                return "NoOp";
            }
        };
    }

    /**
     * Builder for creating resilience strategies with desired configurations.
     */
    class Builder {
        /**
         * With the defaults (no retries, no breaker, no timeout, no fallback), build() runs the
         * operation once and rethrows its failure.
         */
        private int maxRetries = 0;
        private Duration retryDelay = Duration.ofMillis(500);
        private double retryMultiplier = 2.0;
        /**
         * A threshold of 0 or less disables the circuit breaker entirely.
         */
        private int circuitBreakerThreshold = 0;
        /**
         * The reset timeout only matters once circuitBreaker sets a positive threshold.
         */
        private Duration circuitBreakerResetTimeout = Duration.ofSeconds(30);
        /**
         * A null timeout runs the operation on the calling thread; a non-null one runs each
         * attempt asynchronously.
         */
        private Duration timeout = null;
        private Supplier<?> fallback = null;

        /**
         * Configures retry behavior.
         *
         * @param maxRetries maximum number of attempts
         * @param initialDelay initial delay between retries
         * @return this builder
         */
        public Builder retry(int maxRetries, Duration initialDelay) {
            // This overload keeps the current multiplier, which is 2.0 unless set earlier.
            this.maxRetries = maxRetries;
            this.retryDelay = initialDelay;
            return this;
        }

        /**
         * Configures retry with exponential backoff.
         *
         * @param maxRetries maximum number of attempts
         * @param initialDelay initial delay between retries
         * @param multiplier multiplier for each successive delay (e.g., 2.0 doubles delay)
         * @return this builder
         */
        public Builder retry(int maxRetries, Duration initialDelay, double multiplier) {
            this.maxRetries = maxRetries;
            this.retryDelay = initialDelay;
            this.retryMultiplier = multiplier;
            return this;
        }

        /**
         * Configures circuit breaker behavior.
         *
         * @param failureThreshold number of failures before opening the circuit
         * @param resetTimeout time to wait before attempting to close the circuit
         * @return this builder
         */
        public Builder circuitBreaker(int failureThreshold, Duration resetTimeout) {
            this.circuitBreakerThreshold = failureThreshold;
            this.circuitBreakerResetTimeout = resetTimeout;
            return this;
        }

        /**
         * Configures timeout for each operation attempt.
         *
         * @param timeout maximum duration for an operation
         * @return this builder
         */
        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Configures a fallback value to return on failure.
         *
         * @param <T> the fallback type
         * @param fallback supplier of the fallback value
         * @return this builder
         */
        public <T> Builder fallback(Supplier<T> fallback) {
            // The fallback is used both when the circuit is open and after all attempts fail, and
            // its value is cast unchecked to the caller's result type.
            this.fallback = fallback;
            return this;
        }

        /**
         * Builds the configured resilience strategy.
         *
         * @return a new resilience strategy
         */
        public ResilienceStrategy build() {
            return new CompositeResilienceStrategy(
                    maxRetries,
                    retryDelay,
                    retryMultiplier,
                    circuitBreakerThreshold,
                    circuitBreakerResetTimeout,
                    timeout,
                    fallback
            );
        }
    }
}
