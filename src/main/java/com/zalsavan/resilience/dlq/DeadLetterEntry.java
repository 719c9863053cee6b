package com.zalsavan.resilience.dlq;

import java.time.Instant;
import java.util.Map;

/**
 * Immutable record of an operation that failed for good after its retries were exhausted.
 */
public final class DeadLetterEntry {

    private final String operationId;
    /**
     * Kept as given, with its stack trace and causes.
     */
    private final Throwable error;
    private final int attempts;
    private final Map<String, Object> metadata;
    private final Instant failedAt;

    /**
     * @param operationId id of the failed operation, used to filter the queue
     * @param error the final failure
     * @param attempts how many attempts were made
     * @param metadata request metadata (for example the agent id); null becomes empty
     * @param failedAt when the operation was given up
     */
    public DeadLetterEntry(String operationId, Throwable error, int attempts,
                           Map<String, Object> metadata, Instant failedAt) {
        // Not null-checked; a null id is stored as is.
        this.operationId = operationId;
        this.error = error;
        this.attempts = attempts;
        // Map.copyOf rejects null keys and values, which ResilienceRequest metadata never holds.
        this.metadata = metadata != null ? Map.copyOf(metadata) : Map.of();
        this.failedAt = failedAt;
    }

    public String getOperationId() {
        return operationId;
    }

    public Throwable getError() {
        return error;
    }

    public int getAttempts() {
        return attempts;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public Instant getFailedAt() {
        return failedAt;
    }

    @Override
    public String toString() {
        // Metadata is left out. The error is shown through its own toString.
        return "DeadLetterEntry[operationId=" + operationId + ", attempts=" + attempts
                + ", error=" + error + ", failedAt=" + failedAt + "]";
    }
}
