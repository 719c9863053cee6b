/*
 * Defines the closed set of progress events a run emits, each an immutable record carrying the
 * instant it happened. Every compact constructor rejects a null instant and null required fields,
 * and the step-based events reject negative indices, so invalid events fail at creation with
 * NullPointerException or IllegalArgumentException rather than reaching subscribers. Because the
 * interface is sealed, a switch over Progress must cover all eight records to compile without a
 * default branch.
 */
package com.zalsavan.reliability;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Sealed progress-event hierarchy emitted by a running {@link ResumableRun}.
 *
 * <p>Heartbeats are expected at least once per the configured
 * {@link RunConfig#progressTimeout()} interval.
 */
public sealed interface Progress
        permits Progress.Heartbeat, Progress.StepStarted, Progress.StepCompleted,
                Progress.CostUpdate, Progress.CheckpointSaved, Progress.RunCompleted,
                Progress.RunFailed, Progress.RunAborted {

    /** Event wall-clock instant. */
    Instant at();

    /** Liveness signal — emit at least once per progressTimeout. */
    record Heartbeat(Instant at, String currentStep) implements Progress {
        /**
         * Only null is rejected, so an empty currentStep string is accepted as a valid step label.
         */
        public Heartbeat {
            Objects.requireNonNull(at, "at cannot be null");
            Objects.requireNonNull(currentStep, "currentStep cannot be null");
        }
    }

    /** Emitted when a step begins execution. */
    record StepStarted(Instant at, int stepIndex, String stepName) implements Progress {
        public StepStarted {
            Objects.requireNonNull(at, "at cannot be null");
            Objects.requireNonNull(stepName, "stepName cannot be null");
            // Zero passes and only negatives throw, so zero-based indexing works; for example a
            // stepIndex of -1 raises IllegalArgumentException with the value in the message.
            if (stepIndex < 0) {
                throw new IllegalArgumentException(
                        "stepIndex cannot be negative: " + stepIndex);
            }
        }
    }

    /** Emitted when a step finishes execution; {@code took} is the wall-clock duration. */
    record StepCompleted(Instant at, int stepIndex, String stepName, Duration took)
            implements Progress {
        public StepCompleted {
            Objects.requireNonNull(at, "at cannot be null");
            Objects.requireNonNull(stepName, "stepName cannot be null");
            Objects.requireNonNull(took, "took cannot be null");
            if (stepIndex < 0) {
                throw new IllegalArgumentException(
                        "stepIndex cannot be negative: " + stepIndex);
            }
            // Duration.ZERO is not negative, so a step that completes in the same instant it
            // started is accepted.
            if (took.isNegative()) {
                throw new IllegalArgumentException(
                        "took cannot be negative: " + took);
            }
        }
    }

    /** Cost telemetry — emitted whenever the meter advances. */
    record CostUpdate(Instant at, BigDecimal spentUSD, Optional<BigDecimal> remainingUSD)
            implements Progress {
        /**
         * After this constructor remainingUSD is never null, so consumers can call isPresent
         * directly; spentUSD has no sign check and any non-null amount is kept.
         */
        public CostUpdate {
            Objects.requireNonNull(at, "at cannot be null");
            Objects.requireNonNull(spentUSD, "spentUSD cannot be null");
            // null Optional → empty
            remainingUSD = Objects.requireNonNullElse(remainingUSD, Optional.empty());
        }
    }

    /** Emitted after a {@link Checkpoint} has been written to {@link CheckpointStore}. */
    record CheckpointSaved(Instant at, String checkpointId, int stepIndex) implements Progress {
        public CheckpointSaved {
            Objects.requireNonNull(at, "at cannot be null");
            Objects.requireNonNull(checkpointId, "checkpointId cannot be null");
            // Only the index range is checked here; checkpointId may be any non-null string,
            // including an empty one.
            if (stepIndex < 0) {
                throw new IllegalArgumentException(
                        "stepIndex cannot be negative: " + stepIndex);
            }
        }
    }

    /** Run-level terminal success event. */
    record RunCompleted(Instant at, int totalSteps, Duration totalDuration)
            implements Progress {
        public RunCompleted {
            Objects.requireNonNull(at, "at cannot be null");
            Objects.requireNonNull(totalDuration, "totalDuration cannot be null");
            // A totalSteps of zero is accepted, so a run with no steps can still report
            // completion; totalDuration gets only a null check.
            if (totalSteps < 0) {
                throw new IllegalArgumentException(
                        "totalSteps cannot be negative: " + totalSteps);
            }
        }
    }

    /** Run-level terminal failure event. */
    record RunFailed(Instant at, int stepIndex, String reason) implements Progress {
        public RunFailed {
            Objects.requireNonNull(at, "at cannot be null");
            Objects.requireNonNull(reason, "reason cannot be null");
            // Uses the same non-negative rule as the step events, so a failure must name a step
            // index of zero or more.
            if (stepIndex < 0) {
                throw new IllegalArgumentException(
                        "stepIndex cannot be negative: " + stepIndex);
            }
        }
    }

    /** Run-level abort event. */
    record RunAborted(Instant at, AbortReason reason) implements Progress {
        /**
         * Unlike RunFailed, an abort carries no step index; only the instant and the reason are
         * required.
         */
        public RunAborted {
            Objects.requireNonNull(at, "at cannot be null");
            Objects.requireNonNull(reason, "reason cannot be null");
        }
    }
}
