package com.zalsavan.idempotency;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Snapshot of a prior {@code @Idempotent}-guarded call.
 *
 * <p>An entry is EITHER a success snapshot (the tool return value) OR a failure
 * snapshot (class + message of the thrown exception). Exactly one of
 * {@link #result} / {@link #failure} is populated by construction.</p>
 *
 * <p>The success value must be JSON-serialisable if the store implementation
 * serialises it (e.g. {@link PostgresIdempotencyStore} writes to a TEXT
 * column).</p>
 */
public record IdempotencyEntry(
        Optional<Object> result,
        Optional<IdempotencyEntry.FailureSnapshot> failure,
        Instant storedAt,
        String firstAttemptId) {

    /** Canonical constructor. Enforces "exactly one of result/failure" invariant. */
    public IdempotencyEntry {
        Objects.requireNonNull(result, "result Optional cannot be null");
        Objects.requireNonNull(failure, "failure Optional cannot be null");
        Objects.requireNonNull(storedAt, "storedAt cannot be null");
        Objects.requireNonNull(firstAttemptId, "firstAttemptId cannot be null");
        // Rejects both the both-present and the neither-present case; the message's "both" flag
        // tells them apart.
        if (result.isPresent() == failure.isPresent()) {
            throw new IllegalArgumentException(
                    "exactly one of result / failure must be set; got both=" + (result.isPresent() && failure.isPresent()));
        }
    }

    /** @return true when this entry snapshots a failed call. */
    public boolean isFailure() {
        return failure.isPresent();
    }

    /** @return true when this entry snapshots a successful call. */
    public boolean isSuccess() {
        return result.isPresent();
    }

    /**
     * Factory for a success entry.
     *
     * @param result        the tool return value
     * @param firstAttemptId identifier of the attempt that produced the result
     */
    public static IdempotencyEntry forSuccess(Object result, String firstAttemptId) {
        // Null is refused here, so callers with a null return must substitute a value before
        // calling.
        return new IdempotencyEntry(
                Optional.of(Objects.requireNonNull(result, "result cannot be null")),
                Optional.empty(),
                Instant.now(),
                firstAttemptId);
    }

    /** Factory for a failure entry. */
    public static IdempotencyEntry forFailure(Throwable t, String firstAttemptId) {
        // A null exception message becomes "" because FailureSnapshot forbids a null message.
        Objects.requireNonNull(t, "throwable cannot be null");
        return new IdempotencyEntry(
                Optional.empty(),
                Optional.of(new FailureSnapshot(t.getClass().getName(),
                                                t.getMessage() == null ? "" : t.getMessage())),
                Instant.now(),
                firstAttemptId);
    }

    /** Captures the class + message of a prior failure. */
    public record FailureSnapshot(String exceptionClass, String message) {
        public FailureSnapshot {
            Objects.requireNonNull(exceptionClass, "exceptionClass cannot be null");
            Objects.requireNonNull(message, "message cannot be null");
        }
    }
}
