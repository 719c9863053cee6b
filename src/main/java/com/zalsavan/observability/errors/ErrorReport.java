/*
 * Immutable structured error report with a builder. The compact constructor rejects nulls for the
 * id, timestamp, fingerprint, errorClass, category and stack digest. It sets the other fields to
 * empty values and copies the collections, so readers never see null. The Builder pre-fills a
 * random UUID, the current time and the UNKNOWN category. Callers must set fingerprint, errorClass
 * and stackTraceDigest before build(), or the constructor throws.
 */
package com.zalsavan.observability.errors;

import com.zalsavan.observability.events.EventContext;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record ErrorReport(
        String reportId,
        Instant timestamp,
        String fingerprint,
        String errorClass,
        String errorCode,
        String message,
        List<CauseInfo> causeChain,
        ErrorCategory category,
        boolean retryable,
        Optional<Duration> suggestedRetryDelay,
        String stackTraceDigest,
        Optional<String> fullStackTrace,
        Optional<EventContext> context,
        Optional<String> recoveryAction,
        int recoveryAttempts,
        Map<String, Object> attributes,
        List<String> relatedEventIds
) {
    public ErrorReport {
        Objects.requireNonNull(reportId, "reportId cannot be null");
        Objects.requireNonNull(timestamp, "timestamp cannot be null");
        Objects.requireNonNull(fingerprint, "fingerprint cannot be null");
        Objects.requireNonNull(errorClass, "errorClass cannot be null");
        Objects.requireNonNull(category, "category cannot be null");
        Objects.requireNonNull(stackTraceDigest, "stackTraceDigest cannot be null");
        // The collections are copied into unmodifiable lists and maps; List.copyOf and Map.copyOf
        // throw on null elements, keys or values, so an attributes map that holds a null value
        // fails here.
        causeChain = causeChain != null ? List.copyOf(causeChain) : List.of();
        attributes = attributes != null ? Map.copyOf(attributes) : Map.of();
        relatedEventIds = relatedEventIds != null ? List.copyOf(relatedEventIds) : List.of();
        // A null Optional is replaced by Optional.empty(), so none of the four Optional components
        // is ever null.
        suggestedRetryDelay = Objects.requireNonNullElse(suggestedRetryDelay, Optional.empty());
        fullStackTrace = Objects.requireNonNullElse(fullStackTrace, Optional.empty());
        context = Objects.requireNonNullElse(context, Optional.empty());
        recoveryAction = Objects.requireNonNullElse(recoveryAction, Optional.empty());
        // Zero is allowed; only negative attempt counts are rejected.
        if (recoveryAttempts < 0) {
            throw new IllegalArgumentException("recoveryAttempts cannot be negative: " + recoveryAttempts);
        }
        // A null code or message becomes an empty string, so a serialised report shows "" rather
        // than null.
        errorCode = errorCode != null ? errorCode : "";
        message = message != null ? message : "";
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        /**
         * Each builder gets a fresh random id and the time the builder was created, not the time
         * build() is called.
         */
        private String reportId = UUID.randomUUID().toString();
        private Instant timestamp = Instant.now();
        private String fingerprint;
        private String errorClass;
        private String errorCode;
        private String message;
        private List<CauseInfo> causeChain = List.of();
        /**
         * The category defaults to UNKNOWN, so build() passes the category check unless a caller
         * explicitly sets null.
         */
        private ErrorCategory category = ErrorCategory.UNKNOWN;
        private boolean retryable;
        private Optional<Duration> suggestedRetryDelay = Optional.empty();
        private String stackTraceDigest;
        private Optional<String> fullStackTrace = Optional.empty();
        private Optional<EventContext> context = Optional.empty();
        private Optional<String> recoveryAction = Optional.empty();
        private int recoveryAttempts;
        private Map<String, Object> attributes = Map.of();
        private List<String> relatedEventIds = List.of();

        /**
         * The constructor is private, so builders come only from ErrorReport.builder().
         */
        private Builder() {}

        public Builder reportId(String v) { this.reportId = v; return this; }
        public Builder timestamp(Instant v) { this.timestamp = v; return this; }
        public Builder fingerprint(String v) { this.fingerprint = v; return this; }
        public Builder errorClass(String v) { this.errorClass = v; return this; }
        public Builder errorCode(String v) { this.errorCode = v; return this; }
        public Builder message(String v) { this.message = v; return this; }
        public Builder causeChain(List<CauseInfo> v) { this.causeChain = v; return this; }
        public Builder category(ErrorCategory v) { this.category = v; return this; }
        public Builder retryable(boolean v) { this.retryable = v; return this; }
        /**
         * The Optional-valued setters take a plain value and wrap it with Optional.ofNullable, so
         * passing null clears the field.
         */
        public Builder suggestedRetryDelay(Duration v) { this.suggestedRetryDelay = Optional.ofNullable(v); return this; }
        public Builder stackTraceDigest(String v) { this.stackTraceDigest = v; return this; }
        public Builder fullStackTrace(String v) { this.fullStackTrace = Optional.ofNullable(v); return this; }
        public Builder context(EventContext v) { this.context = Optional.ofNullable(v); return this; }
        public Builder recoveryAction(String v) { this.recoveryAction = Optional.ofNullable(v); return this; }
        public Builder recoveryAttempts(int v) { this.recoveryAttempts = v; return this; }
        /**
         * The collection setters store the caller's object as given; the record constructor makes
         * the copy when build() runs.
         */
        public Builder attributes(Map<String, Object> v) { this.attributes = v; return this; }
        public Builder relatedEventIds(List<String> v) { this.relatedEventIds = v; return this; }

        public ErrorReport build() {
            // All validation happens in the record constructor, so build() can throw
            // NullPointerException or IllegalArgumentException. Fields are not reset afterwards,
            // so calling build() twice gives two reports with the same reportId and timestamp.
            return new ErrorReport(reportId, timestamp, fingerprint, errorClass, errorCode,
                    message, causeChain, category, retryable, suggestedRetryDelay,
                    stackTraceDigest, fullStackTrace, context, recoveryAction, recoveryAttempts,
                    attributes, relatedEventIds);
        }
    }
}
