/*
 * Immutable record of how a decision's execution turned out: a status, result text, effects, an
 * optional error, metrics, a completion time, and an optional duration and feedback. Instances
 * come from a Builder, usually started through a factory that presets the status. build() fills in
 * defaults (UNKNOWN status, the current time) and copies the effects and metrics into unmodifiable
 * collections. The getters for error, execution time and feedback wrap their nullable fields in
 * Optional.
 */
package com.zalsavan.context.decision;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents the outcome of a decision's execution.
 * Captures what happened, whether it succeeded, and any errors
 * or feedback.
 *
 * Use static factory methods to create instances:
 * <pre>
 * DecisionOutcome outcome = DecisionOutcome.success()
 *     .result("Laptop purchased successfully")
 *     .effect("Budget reduced by $1500")
 *     .effect("Inventory increased by 1")
 *     .metric("total_cost", 1500)
 *     .build();
 * </pre>
 */
public final class DecisionOutcome {

    /**
     * Outcome status enumeration.
     */
    public enum OutcomeStatus {
        /**
         * Only SUCCESS and FAILED have dedicated checks (isSuccess, isFailed); the other values
         * are read through getStatus.
         */
        SUCCESS,
        FAILED,
        PARTIAL,
        PENDING,
        CANCELLED,
        TIMEOUT,
        UNKNOWN
    }

    /**
     * Error information for failed outcomes.
     */
    public record OutcomeError(
        String code,
        String message,
        String details,
        boolean recoverable
    ) {
        /**
         * A null code is rejected and a null message becomes an empty string; details may stay
         * null.
         */
        public OutcomeError {
            Objects.requireNonNull(code, "Error code cannot be null");
            message = message != null ? message : "";
        }

        /**
         * Creates a non-recoverable error with no details.
         */
        public static OutcomeError of(String code, String message) {
            return new OutcomeError(code, message, null, false);
        }

        /**
         * Same as of, but with recoverable set to true.
         */
        public static OutcomeError recoverable(String code, String message) {
            return new OutcomeError(code, message, null, true);
        }
    }

    private final OutcomeStatus status;
    private final String result;
    private final List<String> effects;
    private final OutcomeError error;
    private final Map<String, Object> metrics;
    private final Instant completedAt;
    private final Duration executionTime;
    private final String feedback;

    private DecisionOutcome(Builder builder) {
        // A missing status becomes UNKNOWN, so getStatus never returns null. For example,
        // builder().build() has status UNKNOWN.
        this.status = builder.status != null ? builder.status : OutcomeStatus.UNKNOWN;
        this.result = builder.result;
        // List.copyOf throws on null elements. effect() skips nulls, but effects(List) does not,
        // so a null element fails here.
        this.effects = List.copyOf(builder.effects);
        this.error = builder.error;
        // Map.copyOf rejects null values, so metric("k", null) is accepted by the builder but
        // makes build() throw NullPointerException.
        this.metrics = Map.copyOf(builder.metrics);
        // Without an explicit time, this records the moment build() runs, not when the builder was
        // created.
        this.completedAt = builder.completedAt != null ? builder.completedAt : Instant.now();
        this.executionTime = builder.executionTime;
        this.feedback = builder.feedback;
    }

    // Static factory methods

    public static Builder success() {
        // Each factory returns a fresh builder whose status can still be changed with status().
        return new Builder().status(OutcomeStatus.SUCCESS);
    }

    public static Builder failure() {
        return new Builder().status(OutcomeStatus.FAILED);
    }

    public static Builder partial() {
        return new Builder().status(OutcomeStatus.PARTIAL);
    }

    public static Builder pending() {
        return new Builder().status(OutcomeStatus.PENDING);
    }

    public static Builder builder() {
        return new Builder();
    }

    // Getters

    public OutcomeStatus getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    public List<String> getEffects() {
        return effects;
    }

    public Optional<OutcomeError> getError() {
        return Optional.ofNullable(error);
    }

    public Map<String, Object> getMetrics() {
        return metrics;
    }

    public Instant getCompletedAt() {
        return completedAt;
    }

    public Optional<Duration> getExecutionTime() {
        return Optional.ofNullable(executionTime);
    }

    public Optional<String> getFeedback() {
        return Optional.ofNullable(feedback);
    }

    // Convenience methods

    public boolean isSuccess() {
        return status == OutcomeStatus.SUCCESS;
    }

    public boolean isFailed() {
        return status == OutcomeStatus.FAILED;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean hasEffects() {
        return !effects.isEmpty();
    }

    public Optional<Object> getMetric(String key) {
        return Optional.ofNullable(metrics.get(key));
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getMetric(String key, Class<T> type) {
        // Type matching is exact on the runtime class. A metric stored as 1500 is an Integer after
        // autoboxing, so Integer.class returns it while Long.class returns empty.
        return getMetric(key)
            .filter(type::isInstance)
            .map(v -> (T) v);
    }

    @Override
    public String toString() {
        // Metrics, feedback and execution time are left out of this text.
        return "DecisionOutcome{" +
            "status=" + status +
            ", result='" + result + '\'' +
            ", effects=" + effects.size() +
            ", hasError=" + hasError() +
            ", completedAt=" + completedAt +
            '}';
    }

    /**
     * Builder for DecisionOutcome.
     */
    public static class Builder {
        /**
         * Every field is optional; build() supplies the defaults for status and completion time.
         */
        private OutcomeStatus status;
        private String result;
        private final List<String> effects = new ArrayList<>();
        private OutcomeError error;
        private final Map<String, Object> metrics = new HashMap<>();
        private Instant completedAt;
        private Duration executionTime;
        private String feedback;

        public Builder status(OutcomeStatus status) {
            this.status = status;
            return this;
        }

        public Builder result(String result) {
            this.result = result;
            return this;
        }

        public Builder effect(String effect) {
            // Null and blank effects are dropped here, but effects(List) adds every element as
            // given.
            if (effect != null && !effect.isBlank()) {
                this.effects.add(effect);
            }
            return this;
        }

        public Builder effects(List<String> effects) {
            if (effects != null) {
                this.effects.addAll(effects);
            }
            return this;
        }

        public Builder error(OutcomeError error) {
            // Setting an error does not change the status; a success() builder given an error
            // still builds with SUCCESS.
            this.error = error;
            return this;
        }

        public Builder error(String code, String message) {
            // Builds a non-recoverable error immediately, so a null code throws here rather than
            // at build().
            return error(OutcomeError.of(code, message));
        }

        public Builder metric(String key, Object value) {
            // A repeated key keeps the last value.
            this.metrics.put(key, value);
            return this;
        }

        public Builder metrics(Map<String, Object> metrics) {
            if (metrics != null) {
                this.metrics.putAll(metrics);
            }
            return this;
        }

        public Builder completedAt(Instant completedAt) {
            this.completedAt = completedAt;
            return this;
        }

        public Builder executionTime(Duration executionTime) {
            this.executionTime = executionTime;
            return this;
        }

        public Builder feedback(String feedback) {
            this.feedback = feedback;
            return this;
        }

        public DecisionOutcome build() {
            return new DecisionOutcome(this);
        }
    }
}
