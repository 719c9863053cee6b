/*
 * Immutable record of how one acknowledgment wait ended. It is built only through static
 * factories, each of which fixes the status, stamps the receive time as the moment of creation,
 * and fills in attempts, reason and reply message to suit that status. Readers query the status
 * through boolean shortcuts, get a latency derived from the two timestamps, and see the nullable
 * fields wrapped in Optional. Every field is final, so an instance never changes after a factory
 * returns.
 */
package com.zalsavan.communication;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * Result of waiting for an acknowledgment.
 * Contains status, timing, and any error information.
 */
public class AckResult {

    public enum Status {
        /** Acknowledgment received successfully. */
        ACKNOWLEDGED,
        /** Negative acknowledgment received (rejection). */
        NEGATIVE_ACK,
        /** Timeout - no acknowledgment received within timeout period. */
        TIMEOUT,
        /** Error occurred during acknowledgment processing. */
        ERROR
    }

    private final String correlationId;
    private final Status status;
    private final Instant sentAt;
    private final Instant receivedAt;
    /**
     * Only timeout and the four-argument acknowledged factory take a caller count; the other
     * factories record a single attempt.
     */
    private final int attempts;
    private final String errorReason;
    private final AgentMessage ackMessage;

    /**
     * Private so that status, reason and reply message are always combined by one of the factories
     * below.
     */
    private AckResult(String correlationId, Status status, Instant sentAt,
                      Instant receivedAt, int attempts, String errorReason,
                      AgentMessage ackMessage) {
        this.correlationId = correlationId;
        this.status = status;
        this.sentAt = sentAt;
        this.receivedAt = receivedAt;
        this.attempts = attempts;
        this.errorReason = errorReason;
        this.ackMessage = ackMessage;
    }

    /**
     * Create a successful acknowledgment result.
     */
    public static AckResult acknowledged(String correlationId, Instant sentAt,
                                          AgentMessage ackMessage) {
        // receivedAt is the creation time, so latency covers the span until the result was built,
        // not any transport timestamp.
        return new AckResult(correlationId, Status.ACKNOWLEDGED, sentAt,
                Instant.now(), 1, null, ackMessage);
    }

    /**
     * Create a successful acknowledgment result with attempt count.
     */
    public static AckResult acknowledged(String correlationId, Instant sentAt,
                                          int attempts, AgentMessage ackMessage) {
        return new AckResult(correlationId, Status.ACKNOWLEDGED, sentAt,
                Instant.now(), attempts, null, ackMessage);
    }

    /**
     * Create a negative acknowledgment result.
     */
    public static AckResult negativeAck(String correlationId, Instant sentAt,
                                         String reason, AgentMessage nackMessage) {
        return new AckResult(correlationId, Status.NEGATIVE_ACK, sentAt,
                Instant.now(), 1, reason, nackMessage);
    }

    /**
     * Create a timeout result.
     */
    public static AckResult timeout(String correlationId, Instant sentAt, int attempts) {
        // Timeout results carry a fixed reason and never a reply message.
        return new AckResult(correlationId, Status.TIMEOUT, sentAt,
                Instant.now(), attempts, "Acknowledgment timeout", null);
    }

    /**
     * Create an error result.
     */
    public static AckResult error(String correlationId, Instant sentAt, String reason) {
        return new AckResult(correlationId, Status.ERROR, sentAt,
                Instant.now(), 1, reason, null);
    }

    // Getters

    public String getCorrelationId() {
        return correlationId;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isAcknowledged() {
        return status == Status.ACKNOWLEDGED;
    }

    public boolean isNegativeAck() {
        return status == Status.NEGATIVE_ACK;
    }

    public boolean isTimedOut() {
        return status == Status.TIMEOUT;
    }

    public boolean isError() {
        return status == Status.ERROR;
    }

    public Instant getSentAt() {
        return sentAt;
    }

    public Instant getReceivedAt() {
        return receivedAt;
    }

    public Duration getLatency() {
        // Example: sentAt at 12:00:00.000 and a result built at 12:00:00.250 give 250 ms; a null
        // sentAt yields zero instead of throwing.
        if (sentAt != null && receivedAt != null) {
            return Duration.between(sentAt, receivedAt);
        }
        return Duration.ZERO;
    }

    public int getAttempts() {
        return attempts;
    }

    public Optional<String> getErrorReason() {
        // Empty for acknowledged results, because their factories pass a null reason.
        return Optional.ofNullable(errorReason);
    }

    public Optional<AgentMessage> getAckMessage() {
        return Optional.ofNullable(ackMessage);
    }

    @Override
    public String toString() {
        // The reason suffix appears only when a reason exists, as in "..., attempts=3,
        // reason=Acknowledgment timeout]".
        return String.format("AckResult[correlationId=%s, status=%s, latency=%dms, attempts=%d%s]",
                correlationId, status, getLatency().toMillis(), attempts,
                errorReason != null ? ", reason=" + errorReason : "");
    }
}
