package com.zalsavan.reliability;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable snapshot of a run's state at a step boundary.
 *
 * <p>The {@code state} byte array is encoded by the run's
 * {@link DefaultResumableRun.StateCodec StateCodec} at save time and decoded
 * back into a {@code S} on resume. Bytes are stored as opaque data so any
 * codec can be paired with any backend.
 *
 * <p>{@code previousCheckpointId} is optional; {@link DefaultResumableRun}
 * always passes {@link Optional#empty()}.
 *
 * @param runId                 the run this checkpoint belongs to
 * @param stepIndex             zero-based index of the step this checkpoint
 *                              *completes*. A run that finishes step 0
 *                              saves {@code stepIndex = 0}. Resume picks up
 *                              from {@code stepIndex + 1}.
 * @param capturedAt            wall-clock instant the checkpoint was saved
 * @param state                 the encoded {@code S}; the array itself is
 *                              exposed without copying — use
 *                              {@link #stateCopy()} for a defensive copy
 * @param metadata              free-form metadata for operator tooling
 * @param previousCheckpointId  optional id of a preceding checkpoint
 */
public record Checkpoint(
        String runId,
        int stepIndex,
        Instant capturedAt,
        byte[] state,
        Map<String, Object> metadata,
        Optional<String> previousCheckpointId) {

    /**
     * Canonical constructor — enforces field invariants for callers
     * constructing checkpoints directly (test fixtures, custom backends).
     * Internal callers ({@link DefaultResumableRun}) are responsible for
     * passing already-defensive byte arrays; this constructor does not
     * copy.
     */
    public Checkpoint {
        Objects.requireNonNull(runId, "runId cannot be null");
        Objects.requireNonNull(capturedAt, "capturedAt cannot be null");
        Objects.requireNonNull(state, "state cannot be null");
        // A null previousCheckpointId becomes Optional.empty(), so callers and stores never have
        // to null-check the Optional itself.
        previousCheckpointId = Objects.requireNonNullElse(previousCheckpointId, Optional.empty());
        // Metadata is copied into an immutable map and null becomes an empty map. The state array
        // is not copied, so changes to the caller's array show through state().
        metadata = metadata != null ? Map.copyOf(metadata) : Map.of();
        if (runId.isBlank()) {
            throw new IllegalArgumentException("runId cannot be blank");
        }
        // Zero is allowed because stepIndex counts completed steps starting at zero. Only negative
        // values are rejected.
        if (stepIndex < 0) {
            throw new IllegalArgumentException("stepIndex cannot be negative: " + stepIndex);
        }
    }

    /**
     * Stable identifier for this checkpoint, formatted as
     * {@code runId + ":" + stepIndex}.
     */
    public String checkpointId() {
        // This is not unique across runs whose ids contain ':'. For example, run "a:1" at step 2
        // and run "a" at step 12 would both give "a:1:2".
        return runId + ":" + stepIndex;
    }

    /**
     * Defensive copy of the encoded state — callers that intend to mutate or
     * retain the bytes for a long lifetime should use this rather than the
     * raw {@link #state()} field.
     */
    public byte[] stateCopy() {
        // Changes made to the returned array never reach the record's state, and later changes to
        // state() never reach the copy.
        byte[] copy = new byte[state.length];
        System.arraycopy(state, 0, copy, 0, state.length);
        return copy;
    }
}
