package com.zalsavan.communication;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Wrapper for messages that require acknowledgment.
 * Contains correlation information and timeout settings for reliable delivery tracking.
 *
 * <p>Use this class when sending messages that require confirmation of receipt.
 * The correlation ID is embedded in the message spec by {@link #toMessageWithCorrelation()}.</p>
 */
public class AcknowledgedMessage {
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
    /**
     * A default of 0 means no retries unless the builder sets them.
     */
    private static final int DEFAULT_MAX_RETRIES = 0;

    private final String correlationId;
    private final AgentMessage message;
    private final Duration timeout;
    private final int maxRetries;
    private final Instant createdAt;
    private final Instant expiresAt;
    private final Map<String, Object> ackSpec;

    private AcknowledgedMessage(Builder builder) {
        // A correlation id is generated when none is supplied, so every wrapper can be tracked.
        this.correlationId = builder.correlationId != null
                ? builder.correlationId
                : UUID.randomUUID().toString();
        this.message = builder.message;
        this.timeout = builder.timeout != null ? builder.timeout : DEFAULT_TIMEOUT;
        this.maxRetries = builder.maxRetries;
        this.createdAt = Instant.now();
        // The expiry time is fixed at construction, so the timeout counts from when build() runs,
        // not from when the message is sent.
        this.expiresAt = createdAt.plus(timeout);
        // The spec is copied into an immutable map, so later builder edits do not leak into it.
        // Map.copyOf rejects null keys and values, so an addSpec with null fails here.
        this.ackSpec = Map.copyOf(builder.ackSpec);
    }

    /**
     * Get the correlation ID for tracking this message.
     */
    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * Get the wrapped message.
     */
    public AgentMessage getMessage() {
        return message;
    }

    /**
     * Get the acknowledgment timeout.
     */
    public Duration getTimeout() {
        return timeout;
    }

    /**
     * Get the maximum number of retries if acknowledgment fails.
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Get the time when this wrapper was created.
     */
    public Instant getCreatedAt() {
        return createdAt;
    }

    /**
     * Get the time when this message expires if no acknowledgment received.
     */
    public Instant getExpiresAt() {
        return expiresAt;
    }

    /**
     * Get additional acknowledgment specification parameters.
     */
    public Map<String, Object> getAckSpec() {
        return ackSpec;
    }

    /**
     * Check if this message has expired.
     */
    public boolean isExpired() {
        // The message counts as expired only once now is strictly after expiresAt.
        return Instant.now().isAfter(expiresAt);
    }

    /**
     * Get remaining time before expiration.
     */
    public Duration getRemainingTime() {
        Duration remaining = Duration.between(Instant.now(), expiresAt);
        // The remaining time is clamped to zero, so callers never get a negative wait.
        return remaining.isNegative() ? Duration.ZERO : remaining;
    }

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create an acknowledged message with default settings.
     */
    public static AcknowledgedMessage of(AgentMessage message) {
        return builder().message(message).build();
    }

    /**
     * Create an acknowledged message with specified timeout.
     */
    public static AcknowledgedMessage of(AgentMessage message, Duration timeout) {
        return builder().message(message).timeout(timeout).build();
    }

    /**
     * Convert to an AgentMessage with correlation ID embedded in spec.
     * This is the format used when actually sending the message.
     */
    public AgentMessage toMessageWithCorrelation() {
        // Each withSpec call returns a new copy and leaves the wrapped message unchanged. The
        // ackTimeout value is in milliseconds, for example 30000 for the default.
        return message.withSpec("correlationId", correlationId)
                .withSpec("requiresAck", true)
                .withSpec("ackTimeout", timeout.toMillis());
    }

    @Override
    public String toString() {
        return String.format("AcknowledgedMessage[correlationId=%s, timeout=%s, maxRetries=%d, expired=%s]",
                correlationId, timeout, maxRetries, isExpired());
    }

    /**
     * Builder for AcknowledgedMessage.
     */
    public static class Builder {
        private String correlationId;
        private AgentMessage message;
        private Duration timeout;
        private int maxRetries = DEFAULT_MAX_RETRIES;
        private final Map<String, Object> ackSpec = new HashMap<>();

        public Builder correlationId(String correlationId) {
            this.correlationId = correlationId;
            return this;
        }

        public Builder message(AgentMessage message) {
            this.message = message;
            return this;
        }

        public Builder timeout(Duration timeout) {
            // Null is allowed here and means the default 30-second timeout is used; zero or
            // negative values are rejected.
            if (timeout != null && (timeout.isNegative() || timeout.isZero())) {
                throw new IllegalArgumentException("Timeout must be positive");
            }
            this.timeout = timeout;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            if (maxRetries < 0) {
                throw new IllegalArgumentException("maxRetries must be non-negative");
            }
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder addSpec(String key, Object value) {
            ackSpec.put(key, value);
            return this;
        }

        public AcknowledgedMessage build() {
            // The message is required because toMessageWithCorrelation dereferences it.
            if (message == null) {
                throw new IllegalStateException("Message must be set");
            }
            return new AcknowledgedMessage(this);
        }
    }
}
