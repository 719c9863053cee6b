package com.zalsavan.agents.validation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Aggregated result of running validators against an Agent definition.
 * {@link #throwIfErrors()} is the fail-fast surface. Calling code that wants
 * to inspect the report without throwing can read {@link #errors()},
 * {@link #warnings()}, {@link #infos()} directly.
 */
public record ValidationReport(
        List<ValidationIssue> errors,
        List<ValidationIssue> warnings,
        List<ValidationIssue> infos,
        Duration checkDuration
) {

    /**
     * Lists are copied defensively; a null list becomes empty, but checkDuration has no default
     * and must be supplied.
     */
    public ValidationReport {
        errors = errors != null ? List.copyOf(errors) : List.of();
        warnings = warnings != null ? List.copyOf(warnings) : List.of();
        infos = infos != null ? List.copyOf(infos) : List.of();
        Objects.requireNonNull(checkDuration, "checkDuration cannot be null");
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * Throw {@link AgentValidationException} if there is at least one ERROR
     * in the report. WARNINGs and INFOs do not raise.
     */
    public void throwIfErrors() {
        // Warnings and infos never raise, however many there are.
        if (hasErrors()) {
            throw new AgentValidationException(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<ValidationIssue> errors = new java.util.ArrayList<>();
        private final List<ValidationIssue> warnings = new java.util.ArrayList<>();
        private final List<ValidationIssue> infos = new java.util.ArrayList<>();
        /**
         * Starts at zero so a report built without timing still passes the non-null check.
         */
        private Duration checkDuration = Duration.ZERO;

        private Builder() {}

        public Builder add(ValidationIssue issue) {
            // Issues are routed by severity, preserving insertion order within each bucket.
            switch (issue.severity()) {
                case ERROR -> errors.add(issue);
                case WARNING -> warnings.add(issue);
                case INFO -> infos.add(issue);
                default -> { }
            }
            return this;
        }

        public Builder addAll(List<ValidationIssue> issues) {
            // A null list throws NullPointerException; a null element throws when severity() is
            // read.
            for (ValidationIssue i : issues) add(i);
            return this;
        }

        public Builder checkDuration(Duration v) { this.checkDuration = v; return this; }

        public ValidationReport build() {
            return new ValidationReport(errors, warnings, infos, checkDuration);
        }
    }
}
