/*
 * Holds what is needed to run one operation under resilience controls: an id, the callable, a
 * retry policy, an optional fallback, metadata, and bulkhead, rate-limit and timeout settings.
 * Values are gathered in the mutable nested builder and copied into final fields by the private
 * constructor when build() is called. Each feature is switched on by its own builder method, while
 * its numeric settings keep their defaults until overridden, whether the feature is on or not.
 */
package com.zalsavan.resilience;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Immutable request for resilient execution of an operation.
 *
 * <p>Built via {@link #builder()} with a mix of required fields (operation ID,
 * callable) and optional defaults (retry policy, fallback strategy, metadata).
 */
public final class ResilienceRequest<T> {

    private final String operationId;
    private final Callable<T> operation;
    private final RetryPolicy retryPolicy;
    private final FallbackStrategy<T> fallbackStrategy;
    private final Map<String, Object> metadata;
    private final boolean bulkheadEnabled;
    private final int maxConcurrent;
    private final boolean rateLimitEnabled;
    private final int rateLimitMaxRequests;
    private final int rateLimitWindowMs;
    private final int timeoutMs;

    private ResilienceRequest(Builder<T> builder) {
        // A missing id or callable throws NullPointerException naming the field; the retry policy
        // only fails here if retryPolicy(null) was set, since the builder starts with a default
        // policy.
        this.operationId = Objects.requireNonNull(builder.operationId, "operationId");
        this.operation = Objects.requireNonNull(builder.operation, "operation");
        this.retryPolicy = Objects.requireNonNull(builder.retryPolicy, "retryPolicy");
        // Left unchecked, so the fallback may be null when none was configured.
        this.fallbackStrategy = builder.fallbackStrategy;
        // Map.copyOf gives an unmodifiable snapshot, so later builder calls do not change a built
        // request; it rejects null keys and values, which the builder's metadata methods already
        // drop.
        this.metadata = Map.copyOf(builder.metadata);
        this.bulkheadEnabled = builder.bulkheadEnabled;
        this.maxConcurrent = builder.maxConcurrent;
        this.rateLimitEnabled = builder.rateLimitEnabled;
        this.rateLimitMaxRequests = builder.rateLimitMaxRequests;
        this.rateLimitWindowMs = builder.rateLimitWindowMs;
        this.timeoutMs = builder.timeoutMs;
    }

    public String getOperationId() {
        return operationId;
    }

    public Callable<T> getOperation() {
        return operation;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public FallbackStrategy<T> getFallbackStrategy() {
        return fallbackStrategy;
    }

    /**
     * Returns the metadata snapshot; attempts to modify it throw UnsupportedOperationException.
     */
    public Map<String, Object> getSpec() {
        return metadata;
    }

    public boolean isBulkheadEnabled() {
        return bulkheadEnabled;
    }

    public int getMaxConcurrent() {
        return maxConcurrent;
    }

    public boolean isRateLimitEnabled() {
        return rateLimitEnabled;
    }

    public int getRateLimitMaxRequests() {
        return rateLimitMaxRequests;
    }

    public int getRateLimitWindowMs() {
        return rateLimitWindowMs;
    }

    public boolean isTimeoutEnabled() {
        // Only a positive value enables the timeout: with the default 0, or with timeout(-5), this
        // returns false while getTimeoutMs still returns the stored number.
        return timeoutMs > 0;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    /** Creates a new builder: {@code ResilienceRequest.builder()}. */
    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Builder for {@link ResilienceRequest}.
     *
     * <p>Metadata can be added one entry at a time or as a whole map;
     * null keys and values are skipped.
     */
    public static final class Builder<T> {
        private String operationId;
        private Callable<T> operation;
        private RetryPolicy retryPolicy = RetryPolicy.defaultPolicy();
        private FallbackStrategy<T> fallbackStrategy;
        private final Map<String, Object> metadata = new HashMap<>();

        private boolean bulkheadEnabled = false;
        /**
         * Used when bulkhead() is called without a limit.
         */
        private int maxConcurrent = 10;

        private boolean rateLimitEnabled = false;
        private int rateLimitMaxRequests = 100;
        /**
         * Defaults to 100 requests per 60,000 ms window, used when rateLimit() is called without
         * arguments.
         */
        private int rateLimitWindowMs = 60_000;

        private int timeoutMs = 0;

        private Builder() {}

        public Builder<T> operationId(String operationId) {
            this.operationId = operationId;
            return this;
        }

        public Builder<T> operation(Callable<T> operation) {
            this.operation = operation;
            return this;
        }

        public Builder<T> retryPolicy(RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
            return this;
        }

        public Builder<T> fallbackStrategy(FallbackStrategy<T> fallbackStrategy) {
            this.fallbackStrategy = fallbackStrategy;
            return this;
        }

        public Builder<T> metadata(String key, Object value) {
            if (key != null && value != null) {
                // Entries with a null key or value are silently dropped; a repeated key replaces
                // the earlier value, so the last call wins.
                this.metadata.put(key, value);
            }
            return this;
        }

        public Builder<T> metadata(Map<String, Object> metadata) {
            if (metadata != null) {
                // Each entry goes through the single-entry method so the same null filtering
                // applies, and entries merge with any added before.
                metadata.forEach(this::metadata);
            }
            return this;
        }

        // ── Bulkhead ──

        public Builder<T> bulkhead(int maxConcurrent) {
            this.bulkheadEnabled = true;
            // The limit is stored without a range check, so zero or negative values pass through
            // unchanged.
            this.maxConcurrent = maxConcurrent;
            return this;
        }

        public Builder<T> bulkhead() {
            this.bulkheadEnabled = true;
            return this;
        }

        public Builder<T> noBulkhead() {
            // Only the flag is cleared; maxConcurrent is kept, so a later bulkhead() reuses the
            // last limit.
            this.bulkheadEnabled = false;
            return this;
        }

        // ── Rate Limiter ──

        public Builder<T> rateLimit(int maxRequests, int windowMs) {
            this.rateLimitEnabled = true;
            this.rateLimitMaxRequests = maxRequests;
            // Neither value is range-checked.
            this.rateLimitWindowMs = windowMs;
            return this;
        }

        public Builder<T> rateLimit() {
            this.rateLimitEnabled = true;
            return this;
        }

        /**
         * Clears only the flag; the request count and window are kept for a later rateLimit().
         */
        public Builder<T> noRateLimit() {
            this.rateLimitEnabled = false;
            return this;
        }

        // ── Timeout ──

        public Builder<T> timeout(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public ResilienceRequest<T> build() {
            // The builder can be reused; each call produces a request with its own metadata copy.
            return new ResilienceRequest<>(this);
        }
    }
}
