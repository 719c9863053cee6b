package com.zalsavan.utils;

import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.resilience.RetryPolicy;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for retry logic with exponential backoff.
 */
public class RetryUtils {
    private static final Logger logger = LoggerFactory.getLogger(RetryUtils.class);

    /**
     * Executes an operation with retry logic and exponential backoff.
     * 
     * @param operation The operation to execute
     * @param maxRetries Maximum number of retry attempts
     * @param initialDelay Initial delay before first retry
     * @param retryPredicate Predicate to determine if an exception should trigger retry
     * @param operationName Name of the operation for logging
     * @param <T> The return type of the operation
     * @return The result of the operation
     * @throws Exception if all retries fail
     */
    public static <T> T executeWithRetry(Callable<T> operation,
                                      int maxRetries,
                                      Duration initialDelay,
                                      Predicate<Exception> retryPredicate,
                                      String operationName) throws Exception {
        // Makes maxRetries + 1 calls in total; maxRetries 0 means one try only. initialDelay must
        // be non-null.
        int attempt = 0;
        long delayMillis = initialDelay.toMillis();
        Exception lastException = null;

        while (attempt <= maxRetries) {
            try {
                return operation.call();
            } catch (Exception e) {
                lastException = e;
                // Rethrows the original exception on the last attempt or when the predicate
                // rejects it, so callers see the real failure type.
                if (attempt == maxRetries || !retryPredicate.test(e)) {
                    throw e;
                }

                attempt++;
                // The logged count is the retry number, e.g. "attempt 1/3" comes before the second
                // call.
                logger.warn("Operation '{}' failed (attempt {}/{}). Retrying in {}ms. Error: {}",
                        operationName, attempt, maxRetries, delayMillis, e.getClass().getName());
                
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before wrapping so callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new ZalsaVanException("Retry interrupted", ie);
                }
                
                // Exponential backoff with jitter
                delayMillis = (long) (delayMillis * 2 + Math.random() * 100);
            }
        }

        // Reached only if maxRetries is negative; lastException is then null and throwing it
        // raises NullPointerException.
        throw lastException;
    }

    /**
     * Simplified retry with default retry-all predicate.
     */
    public static <T> T executeWithRetry(Callable<T> operation,
                                      int maxRetries,
                                      Duration initialDelay) throws Exception {
        // Retries every exception, including ones that will never succeed.
        return executeWithRetry(operation, maxRetries, initialDelay, e -> true, "operation");
    }

    /**
     * Executes a Callable with a RetryPolicy.
     *
     * @param operation    the work to execute
     * @param retryPolicy  policy governing retries
     * @param operationName label used in logs
     * @param <T>          result type
     * @return result of the operation
     * @throws Exception if retries are exhausted
     */
    public static <T> T executeWithRetry(Callable<T> operation,
                                         RetryPolicy retryPolicy,
                                         String operationName) throws Exception {
        Objects.requireNonNull(retryPolicy, "retryPolicy");
        int attempt = 0;
        // attempt is incremented before shouldRetry, so the policy sees 1 after the first failure.
        Duration delay = retryPolicy.getInitialBackoff();

        // Termination relies entirely on the policy; a shouldRetry that always returns true loops
        // forever.
        while (true) {
            try {
                return operation.call();
            } catch (Exception ex) {
                attempt++;
                if (!retryPolicy.shouldRetry(ex, attempt)) {
                    throw ex;
                }

                logger.warn("Operation '{}' failed (attempt {}/{}). Retrying in {} ms. Cause: {}",
                        operationName, attempt, retryPolicy.getMaxAttempts(),
                        delay.toMillis(), ex.getClass().getName());

                sleep(delay);
                // Backoff growth and any cap come from the policy, not from this class.
                delay = retryPolicy.nextDelay(delay);
            }
        }
    }

    private static void sleep(Duration delay) {
        try {
            Thread.sleep(delay.toMillis());
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new ZalsaVanException("Retry interrupted", ie);
        }
    }
}
