package com.zalsavan.accountability;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Filter criteria for retrieving {@link AgentLiabilityRecord} instances
 * from a {@link LiabilitySink}.
 *
 * <p>All fields are optional — an unconstrained {@link #all()} query
 * returns every record the sink holds, subject to an optional limit.
 * Time window is half-open: {@code [from, to)}. Instances are
 * immutable.
 *
 * @param agentId          if present, include only records emitted by this agent
 * @param liabilityAtLeast if present, include only records whose liability
 *                         class is at or above this threshold
 * @param from             if present, include only records at or after
 *                         this instant (inclusive)
 * @param to               if present, include only records strictly before
 *                         this instant (exclusive)
 * @param correlationId    if present, include only records with this
 *                         correlation id — useful for tracing a single
 *                         tool-call chain
 * @param limit            maximum records to return; 0 means unbounded
 */
public record AuditQuery(
        Optional<String> agentId,
        Optional<LiabilityClass> liabilityAtLeast,
        Optional<Instant> from,
        Optional<Instant> to,
        Optional<String> correlationId,
        int limit
) {
    public AuditQuery {
        agentId = Objects.requireNonNullElse(agentId, Optional.empty());
        liabilityAtLeast = Objects.requireNonNullElse(liabilityAtLeast, Optional.empty());
        from = Objects.requireNonNullElse(from, Optional.empty());
        to = Objects.requireNonNullElse(to, Optional.empty());
        correlationId = Objects.requireNonNullElse(correlationId, Optional.empty());
        // Equal from and to are accepted, which gives an empty half-open window that matches no
        // record.
        if (from.isPresent() && to.isPresent() && to.get().isBefore(from.get())) {
            throw new IllegalArgumentException(
                    "to (" + to.get() + ") cannot precede from (" + from.get() + ")");
        }
        // limit == 0 is the "unbounded" sentinel. Negative limits are not
        // rejected here; sinks decide how to treat them.
    }

    public static AuditQuery all() {
        return new AuditQuery(Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), 0);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns {@code true} if {@code rec} matches every non-empty
     * filter on this query. A default {@link #all()} query matches
     * every record. Exposed publicly so custom {@link LiabilitySink}
     * implementations can reuse the canonical predicate logic.
     */
    public boolean matches(AgentLiabilityRecord rec) {
        Objects.requireNonNull(rec, "rec cannot be null");
        // Matching is case-sensitive and exact, with no trimming or normalisation of the agent id.
        if (agentId.isPresent() && !agentId.get().equals(rec.agentId())) {
            return false;
        }
        // This relies on the declaration order of LiabilityClass, so reordering its constants
        // changes which records pass this threshold.
        if (liabilityAtLeast.isPresent()
                && rec.liability().ordinal() < liabilityAtLeast.get().ordinal()) {
            return false;
        }
        if (from.isPresent() && rec.invokedAt().isBefore(from.get())) {
            return false;
        }
        // The upper bound is exclusive: a record stamped exactly at to is rejected.
        if (to.isPresent() && !rec.invokedAt().isBefore(to.get())) {
            return false;
        }
        if (correlationId.isPresent() && !correlationId.get().equals(rec.correlationId())) {
            return false;
        }
        return true;
    }

    public static final class Builder {
        private Optional<String> agentId = Optional.empty();
        private Optional<LiabilityClass> liabilityAtLeast = Optional.empty();
        private Optional<Instant> from = Optional.empty();
        private Optional<Instant> to = Optional.empty();
        private Optional<String> correlationId = Optional.empty();
        private int limit = 0;

        private Builder() {}

        /**
         * Passing null clears a filter that was set earlier, because the value becomes an empty
         * Optional.
         */
        public Builder agentId(String v) { this.agentId = Optional.ofNullable(v); return this; }
        public Builder liabilityAtLeast(LiabilityClass v) { this.liabilityAtLeast = Optional.ofNullable(v); return this; }
        public Builder from(Instant v) { this.from = Optional.ofNullable(v); return this; }
        public Builder to(Instant v) { this.to = Optional.ofNullable(v); return this; }
        public Builder correlationId(String v) { this.correlationId = Optional.ofNullable(v); return this; }
        public Builder limit(int v) { this.limit = v; return this; }

        /**
         * The from/to order check runs only here, when the AuditQuery is built, not inside the
         * individual setters.
         */
        public AuditQuery build() {
            return new AuditQuery(agentId, liabilityAtLeast, from, to, correlationId, limit);
        }
    }
}
