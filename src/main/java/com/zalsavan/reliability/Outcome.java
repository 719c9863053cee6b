package com.zalsavan.reliability;

import java.util.Objects;

/**
 * Result of a resumable run. Returned from {@link ResumableRun#execute},
 * {@link ResumableRun#resume}. The {@link Aborted} variant — NOT a thrown
 * exception — represents operator intervention, so callers consume the
 * outcome via {@code switch} over the four variants and the compiler enforces
 * exhaustiveness.
 *
 * <p>All variants are immutable records that participate in the sealed
 * hierarchy; permitting only one record per variant lets pattern matching
 * type-narrow cleanly.
 *
 * @param <T> result type carried by the {@link Completed} variant
 */
public sealed interface Outcome<T>
        permits Outcome.Completed, Outcome.Failed, Outcome.Aborted, Outcome.Suspended {

    /** {@code runId} stamped on every variant. */
    String runId();

    /** Run completed successfully with the final {@code result}. */
    record Completed<T>(String runId, T result) implements Outcome<T> {
        /**
         * A Completed result may be null; only runId is validated.
         */
        public Completed {
            Objects.requireNonNull(runId, "runId cannot be null");
            if (runId.isBlank()) {
                throw new IllegalArgumentException("runId cannot be blank");
            }
        }
    }

    /**
     * Run terminated with an unrecoverable failure. {@code cause} is the
     * underlying throwable when one was thrown (otherwise {@code null}).
     */
    record Failed<T>(String runId, String reason, Throwable cause) implements Outcome<T> {
        /**
         * Both runId and reason must be non-blank, so every failure carries a readable reason even
         * when cause is null.
         */
        public Failed {
            Objects.requireNonNull(runId, "runId cannot be null");
            Objects.requireNonNull(reason, "reason cannot be null");
            if (runId.isBlank()) {
                throw new IllegalArgumentException("runId cannot be blank");
            }
            if (reason.isBlank()) {
                throw new IllegalArgumentException("reason cannot be blank");
            }
            // cause may be null
        }
    }

    /**
     * Operator aborted the run (see {@link AbortReason}).
     */
    record Aborted<T>(String runId, AbortReason reason) implements Outcome<T> {
        public Aborted {
            Objects.requireNonNull(runId, "runId cannot be null");
            Objects.requireNonNull(reason, "reason cannot be null");
            if (runId.isBlank()) {
                throw new IllegalArgumentException("runId cannot be blank");
            }
        }
    }

    /**
     * Run parked at a checkpoint. Caller resumes by id once the
     * reviewer signs off.
     */
    record Suspended<T>(String runId, String checkpointId, String message)
            implements Outcome<T> {
        /**
         * checkpointId and message must be non-null but may be blank; only runId is checked for
         * blankness.
         */
        public Suspended {
            Objects.requireNonNull(runId, "runId cannot be null");
            Objects.requireNonNull(checkpointId, "checkpointId cannot be null");
            Objects.requireNonNull(message, "message cannot be null");
            if (runId.isBlank()) {
                throw new IllegalArgumentException("runId cannot be blank");
            }
        }
    }
}
