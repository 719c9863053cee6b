/*
 * Runs a callable through a circuit-breaker gate, then up to a configured number of attempts, each
 * optionally bounded by a timeout, sleeping between failed attempts with a delay that grows by a
 * multiplier. When every attempt fails it returns the fallback supplier's value or rethrows the
 * last exception. The breaker state (failure count, last failure time, open flag) sits in plain
 * instance fields shared by every execute, isHealthy and reset call on one instance. The breaker
 * logic runs only when the threshold is above zero. Instances come from
 * ResilienceStrategy.Builder.build.
 */
package com.zalsavan.spi;

import com.zalsavan.exceptions.ZalsaVanException;

import java.time.Duration;
import java.util.function.Supplier;

/**
 * Composite resilience strategy with retry, circuit breaker, timeout, and fallback.
 */
class CompositeResilienceStrategy implements ResilienceStrategy {

    private final int maxRetries;
    private final Duration retryDelay;
    private final double retryMultiplier;
    private final int circuitBreakerThreshold;
    private final Duration circuitBreakerResetTimeout;
    private final Duration timeout;
    private final Supplier<?> fallback;

    private int failureCount = 0;
    private long lastFailureTime = 0;
    private boolean circuitOpen = false;

    CompositeResilienceStrategy(int maxRetries,
                               Duration retryDelay,
                               double retryMultiplier,
                               int circuitBreakerThreshold,
                               Duration circuitBreakerResetTimeout,
                               Duration timeout,
                               Supplier<?> fallback) {
        this.maxRetries = maxRetries;
        this.retryDelay = retryDelay;
        this.retryMultiplier = retryMultiplier;
        this.circuitBreakerThreshold = circuitBreakerThreshold;
        this.circuitBreakerResetTimeout = circuitBreakerResetTimeout;
        this.timeout = timeout;
        this.fallback = fallback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(java.util.concurrent.Callable<T> operation) throws Exception {
        // Check circuit breaker
        if (circuitBreakerThreshold > 0 && circuitOpen) {
            // While less than the reset timeout has passed since the last recorded failure, no
            // attempt is made. For example, with a 30 s timeout and a failure 10 s ago, the call
            // returns the fallback or throws. Once the window has passed, the breaker closes and
            // the counter restarts before the attempts run.
            if (System.currentTimeMillis() - lastFailureTime < circuitBreakerResetTimeout.toMillis()) {
                if (fallback != null) {
                    return (T) fallback.get();
                }
                throw new ZalsaVanException("Circuit breaker is open");
            }
            // Reset circuit breaker
            circuitOpen = false;
            failureCount = 0;
        }

        Exception lastException = null;
        // maxRetries counts total attempts, not extra ones, and zero or a negative value still
        // gives one attempt.
        int attempts = maxRetries > 0 ? maxRetries : 1;
        Duration currentDelay = retryDelay;

        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                T result;
                if (timeout != null) {
                    result = executeWithTimeout(operation, timeout);
                } else {
                    result = operation.call();
                }

                // Reset on success
                if (circuitBreakerThreshold > 0) {
                    // A success clears the count, so the threshold measures failures since the
                    // last success, counted across calls.
                    failureCount = 0;
                }

                return result;
            } catch (Exception e) {
                lastException = e;

                if (circuitBreakerThreshold > 0) {
                    failureCount++;
                    lastFailureTime = System.currentTimeMillis();

                    // Each failed attempt counts, not each call. With a threshold of 2 and 3
                    // attempts, the breaker opens after the second attempt, but this call keeps
                    // retrying because the open flag is read only on entry.
                    if (failureCount >= circuitBreakerThreshold) {
                        circuitOpen = true;
                    }
                }

                // Don't retry on last attempt
                if (attempt < attempts - 1) {
                    // With a 500 ms delay and multiplier 2.0 over 3 attempts, it sleeps 500 ms and
                    // then 1000 ms, with no sleep after the final attempt.
                    Thread.sleep(currentDelay.toMillis());
                    // The product is truncated to whole milliseconds, for example 333 ms × 1.5
                    // gives 499 ms.
                    currentDelay = Duration.ofMillis((long)(currentDelay.toMillis() * retryMultiplier));
                }
            }
        }

        // All attempts failed
        if (fallback != null) {
            return (T) fallback.get();
        }

        // This is non-null here because the loop runs at least once and leaves only by returning
        // or by catching.
        throw lastException;
    }

    /**
     * Runs the operation on CompletableFuture's default async executor. Checked exceptions are
     * wrapped in ZalsaVanException because a Supplier cannot throw them, so on this path callers
     * see the wrapper rather than the original checked exception. Runtime exceptions are unwrapped
     * from the ExecutionException and rethrown as they are.
     */
    private <T> T executeWithTimeout(java.util.concurrent.Callable<T> operation, Duration timeout) throws Exception {
        java.util.concurrent.CompletableFuture<T> future = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return operation.call();
            } catch (Exception e) {
                throw new ZalsaVanException(e.getMessage(), e);
            }
        });

        try {
            return future.get(timeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            future.cancel(true);
            throw new ZalsaVanException("Operation timed out after " + timeout.toMillis() + "ms", e);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    @Override
    public String name() {
        return "CompositeStrategy";
    }

    @Override
    public boolean isHealthy() {
        // Reads only the flag, so a breaker whose reset window has passed still reports unhealthy
        // until the next execute closes it.
        return !circuitOpen;
    }

    @Override
    public void reset() {
        // Clearing all three fields lets the next execute run attempts at once instead of waiting
        // out the window.
        circuitOpen = false;
        failureCount = 0;
        lastFailureTime = 0;
    }
}
