package com.zalsavan.agents.validation;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One issue surfaced by a structural {@link Validator}. Returned (as a
 * list) by every {@code Validator} invocation and collected into a
 * {@link ValidationReport}.
 *
 * @param severity ERROR makes {@link ValidationReport#throwIfErrors()} raise;
 *                 WARNING + INFO do not
 * @param code stable identifier (e.g., {@code "AGENT-V008"})
 * @param message human-readable description
 * @param location where in the Agent definition the issue surfaces
 * @param fix optional human-readable remediation hint
 * @param context arbitrary structured detail (validator-specific scalars or
 *                small maps of strings)
 */
public record ValidationIssue(
        Severity severity,
        String code,
        String message,
        Location location,
        Optional<String> fix,
        Map<String, Object> context
) {

    /**
     * Severity, code and message are mandatory; code must also be non-blank, e.g. "  " is
     * rejected.
     */
    public ValidationIssue {
        Objects.requireNonNull(severity, "severity cannot be null");
        Objects.requireNonNull(code, "code cannot be null");
        Objects.requireNonNull(message, "message cannot be null");
        if (code.isBlank()) throw new IllegalArgumentException("code cannot be blank");
        // A null location means an agent-wide issue rather than a missing one.
        location = java.util.Objects.requireNonNullElse(location, Location.agentWide());
        fix = java.util.Objects.requireNonNullElse(fix, Optional.empty());
        // Map.copyOf rejects null keys or values, so context maps must not contain nulls.
        context = context != null ? Map.copyOf(context) : Map.of();
    }

    public static Builder error(String code, String message) {
        return new Builder(Severity.ERROR, code, message);
    }

    public static Builder warning(String code, String message) {
        return new Builder(Severity.WARNING, code, message);
    }

    public static Builder info(String code, String message) {
        return new Builder(Severity.INFO, code, message);
    }

    public static final class Builder {
        private final Severity severity;
        private final String code;
        private final String message;
        private Location location = Location.agentWide();
        /**
         * Kept as a plain String until build(), which wraps it with Optional.ofNullable so an
         * unset fix becomes empty.
         */
        private String fix;
        private Map<String, Object> context = Map.of();

        private Builder(Severity severity, String code, String message) {
            this.severity = severity;
            this.code = code;
            this.message = message;
        }

        /**
         * Passing null here is allowed; the record constructor turns it back into an agent-wide
         * location.
         */
        public Builder location(Location v) { this.location = v; return this; }
        public Builder fix(String v) { this.fix = v; return this; }
        public Builder context(Map<String, Object> v) { this.context = v; return this; }

        /**
         * All validation happens in the record constructor, so a bad code or null message surfaces
         * here, not when the builder is created.
         */
        public ValidationIssue build() {
            return new ValidationIssue(severity, code, message, location, Optional.ofNullable(fix), context);
        }
    }
}
