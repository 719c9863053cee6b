package com.zalsavan.resilience;

/**
 * Recovery applied by {@link ResilienceExecutor} once an operation has failed for good.
 *
 * @param <T> result type of the operation
 */
public interface FallbackStrategy<T> {

    /** Returns true when this strategy can recover from {@code e}. */
    boolean supports(Exception e);

    /** Produces the replacement result for a failure {@link #supports(Exception) supported} here. */
    T fallback(Exception e) throws Exception;
}
