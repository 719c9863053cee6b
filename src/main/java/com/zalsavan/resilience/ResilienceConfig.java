package com.zalsavan.resilience;

/**
 * Role-level default resilience policy, applied to an action that carries no {@code @Resilience}
 * annotation on its method or class.
 *
 * @param retry     retry policy; null means a single attempt
 * @param timeoutMs per-attempt timeout in milliseconds; 0 or less means none
 */
public record ResilienceConfig(RetryPolicy retry, int timeoutMs) {

    /** No retry and no timeout: actions run directly. */
    public static final ResilienceConfig NONE = new ResilienceConfig(null, 0);

    /** True when this config adds neither retry nor timeout. */
    public boolean isEmpty() {
        // Either a retry or a positive timeout alone makes the config non-empty.
        return retry == null && timeoutMs <= 0;
    }
}
