/*
 * Holds one agent's captured context as a value that cannot change after construction: beliefs,
 * desires, intentions, entities, variables, metadata and conversation counters. A mutable Builder
 * collects the parts, and build() hands the builder to the private constructor. The constructor
 * supplies a random ID, the current time and the MANUAL trigger where none was set, and copies
 * every collection into an unmodifiable one. Query methods read those copies, and diff passes this
 * snapshot as the earlier state to SnapshotDiff.compute. Equality and hashing depend on the
 * snapshot ID alone.
 */
package com.zalsavan.context.snapshot;

import com.zalsavan.context.entity.Entity;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Immutable snapshot of agent context at a specific point in time.
 *
 * A ContextSnapshot captures the complete state of an agent's context including:
 * - BDI state (beliefs, desires, intentions)
 * - Active entities
 * - Runtime variables
 * - Metadata and timestamps
 *
 * Snapshots are useful for:
 * - Checkpointing during long-running tasks
 * - Rollback capabilities
 * - Context comparison and debugging
 * - Persistence and recovery
 *
 * Example usage:
 * <pre>{@code
 * ContextSnapshot snapshot = ContextSnapshot.builder()
 *     .agentId("agent-1")
 *     .trigger(SnapshotTrigger.PRE_DECISION)
 *     .belief(Belief.builder()...build())
 *     .desire(Desire.builder()...build())
 *     .variable("progress", 0.75)
 *     .build();
 *
 * // Later...
 * ContextSnapshot current = ContextSnapshot.builder()...build();
 * SnapshotDiff diff = snapshot.diff(current);
 * }</pre>
 *
 * @see SnapshotDiff
 */
public final class ContextSnapshot {

    private final String snapshotId;
    private final String agentId;
    private final Instant timestamp;
    private final SnapshotTrigger trigger;

    // BDI state
    private final List<Belief> beliefs;
    private final List<Desire> desires;
    private final List<Intention> intentions;

    // Entity state
    private final List<Entity> entities;

    // Runtime state
    private final Map<String, Object> variables;
    private final Map<String, Object> metadata;

    // Conversation state
    private final String conversationId;
    private final int messageCount;

    private ContextSnapshot(Builder builder) {
        // A fresh random UUID is drawn on each build. Two builds from one builder without an
        // explicit ID therefore give snapshots that are not equal, while with an explicit ID they
        // are equal whatever their contents.
        this.snapshotId = builder.snapshotId != null ? builder.snapshotId : UUID.randomUUID().toString();
        // If agentId was never set, build fails here with a NullPointerException carrying this
        // message, before any collection is copied.
        this.agentId = Objects.requireNonNull(builder.agentId, "Agent ID cannot be null");
        // The default timestamp is the moment of build, not of builder creation, and it feeds the
        // elapsed Duration that SnapshotDiff.compute derives.
        this.timestamp = builder.timestamp != null ? builder.timestamp : Instant.now();
        this.trigger = builder.trigger != null ? builder.trigger : SnapshotTrigger.MANUAL;

        // List.copyOf produces unmodifiable lists, so the getters can return these fields directly
        // and later builder calls cannot reach a built snapshot. It throws on null elements: the
        // single-item adders drop nulls, but a list containing null passed to beliefs(...) or
        // another bulk adder makes build fail.
        this.beliefs = List.copyOf(builder.beliefs);
        this.desires = List.copyOf(builder.desires);
        this.intentions = List.copyOf(builder.intentions);
        this.entities = List.copyOf(builder.entities);

        // Map.copyOf rejects null keys and values, so a variable or metadata call with a null key
        // or value makes build throw. As a result, no stored value is ever null.
        this.variables = Map.copyOf(builder.variables);
        this.metadata = Map.copyOf(builder.metadata);

        this.conversationId = builder.conversationId;
        // messageCount is taken as given, 0 when never set, with no range check; conversationId
        // may stay null.
        this.messageCount = builder.messageCount;
    }

    // ====  ==========================================================
    // Factory Methods
    // ====  ==========================================================

    /**
     * Creates a new builder for ContextSnapshot.
     */
    public static Builder builder() {
        return new Builder();
    }

    // ====  ==========================================================
    // Getters
    // ====  ==========================================================

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getAgentId() {
        return agentId;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public SnapshotTrigger getTrigger() {
        return trigger;
    }

    public List<Belief> getBeliefs() {
        return beliefs;
    }

    public List<Desire> getDesires() {
        return desires;
    }

    public List<Intention> getIntentions() {
        return intentions;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    /**
     * Returns the metadata map under this name; it is unmodifiable, so callers cannot alter it.
     */
    public Map<String, Object> getSpec() {
        return metadata;
    }

    public String getConversationId() {
        return conversationId;
    }

    public int getMessageCount() {
        return messageCount;
    }

    // ====  ==========================================================
    // Query Methods
    // ====  ==========================================================

    /**
     * Gets a variable value by name.
     */
    public Optional<Object> getVariable(String name) {
        // Because build refuses null values, an empty result here always means the name is absent.
        return Optional.ofNullable(variables.get(name));
    }

    /**
     * Gets a typed variable value.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getVariable(String name, Class<T> type) {
        // A value of another type yields empty instead of a ClassCastException. For example,
        // progress stored as 0.75 is a Double, so asking with Integer.class gives empty, while
        // Double.class or Number.class returns it.
        return getVariable(name)
            .filter(type::isInstance)
            .map(type::cast);
    }

    /**
     * Gets beliefs from a specific source.
     */
    public List<Belief> getBeliefsBySource(String sourceId) {
        // Matches each belief's source by equals, keeping insertion order; the list from
        // Stream.toList is unmodifiable.
        return beliefs.stream()
            .filter(b -> b.getSource().equals(sourceId))
            .toList();
    }

    /**
     * Gets high-confidence beliefs.
     */
    public List<Belief> getHighConfidenceBeliefs() {
        return beliefs.stream()
            .filter(Belief::isHighConfidence)
            .toList();
    }

    /**
     * Gets expired beliefs count.
     */
    public int getExpiredBeliefsCount() {
        // The stream count is a long, narrowed to int; it cannot exceed the list size.
        return (int) beliefs.stream()
            .filter(Belief::isExpired)
            .count();
    }

    // ====  ==========================================================
    // Comparison Methods
    // ====  ==========================================================

    /**
     * Computes the difference between this snapshot and another.
     *
     * This snapshot is treated as the earlier state and the other one as the later state.
     *
     * @param other the snapshot to compare against, treated as the later state
     * @return the computed difference
     */
    public SnapshotDiff diff(ContextSnapshot other) {
        // other is the later state. A snapshot taken earlier than this one gives a negative
        // timeElapsed, and a null other throws a NullPointerException inside compute.
        return SnapshotDiff.compute(this, other);
    }

    /**
     * Checks if this snapshot contains any entities.
     */
    public boolean hasEntities() {
        return !entities.isEmpty();
    }

    /**
     * Checks if this snapshot contains any beliefs.
     */
    public boolean hasBeliefs() {
        return !beliefs.isEmpty();
    }

    /**
     * Checks if this snapshot contains any intentions.
     */
    public boolean hasIntentions() {
        return !intentions.isEmpty();
    }

    /**
     * Gets the total BDI element count.
     */
    public int getBDICount() {
        // Sums the three list sizes, so 2 beliefs, 1 desire and 0 intentions give 3; entities are
        // not counted.
        return beliefs.size() + desires.size() + intentions.size();
    }

    // ====  ==========================================================
    // Utility Methods
    // ====  ==========================================================

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContextSnapshot that = (ContextSnapshot) o;
        // Only snapshotId is compared, so hashCode must stay in step by hashing that same field.
        return Objects.equals(snapshotId, that.snapshotId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(snapshotId);
    }

    @Override
    public String toString() {
        // Prints list sizes rather than contents, and leaves out variables, metadata and
        // conversation fields entirely.
        return "ContextSnapshot{" +
            "snapshotId='" + snapshotId + '\'' +
            ", agentId='" + agentId + '\'' +
            ", timestamp=" + timestamp +
            ", trigger=" + trigger +
            ", beliefs=" + beliefs.size() +
            ", desires=" + desires.size() +
            ", intentions=" + intentions.size() +
            ", entities=" + entities.size() +
            '}';
    }

    // ====  ==========================================================
    // Builder
    // ====  ==========================================================

    /**
     * Builder for ContextSnapshot.
     */
    public static class Builder {
        /**
         * The builder is mutable and reusable: build does not clear it, so repeated build calls
         * carry every item added so far.
         */
        private String snapshotId;
        private String agentId;
        private Instant timestamp;
        private SnapshotTrigger trigger;

        /**
         * These lists start empty and only grow. Both the single-item and bulk methods append, so
         * calling beliefs twice keeps both batches and duplicates are kept.
         */
        private final List<Belief> beliefs = new ArrayList<>();
        private final List<Desire> desires = new ArrayList<>();
        private final List<Intention> intentions = new ArrayList<>();
        private final List<Entity> entities = new ArrayList<>();

        private final Map<String, Object> variables = new HashMap<>();
        private final Map<String, Object> metadata = new HashMap<>();

        private String conversationId;
        private int messageCount;

        public Builder snapshotId(String snapshotId) {
            this.snapshotId = snapshotId;
            return this;
        }

        public Builder agentId(String agentId) {
            this.agentId = agentId;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder trigger(SnapshotTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /**
         * A null argument is ignored here and in the other single-item adders, leaving the builder
         * unchanged.
         */
        public Builder belief(Belief belief) {
            if (belief != null) {
                this.beliefs.add(belief);
            }
            return this;
        }

        public Builder beliefs(List<Belief> beliefs) {
            if (beliefs != null) {
                this.beliefs.addAll(beliefs);
            }
            return this;
        }

        public Builder desire(Desire desire) {
            if (desire != null) {
                this.desires.add(desire);
            }
            return this;
        }

        public Builder desires(List<Desire> desires) {
            if (desires != null) {
                this.desires.addAll(desires);
            }
            return this;
        }

        public Builder intention(Intention intention) {
            if (intention != null) {
                this.intentions.add(intention);
            }
            return this;
        }

        public Builder intentions(List<Intention> intentions) {
            if (intentions != null) {
                this.intentions.addAll(intentions);
            }
            return this;
        }

        public Builder entity(Entity entity) {
            if (entity != null) {
                this.entities.add(entity);
            }
            return this;
        }

        public Builder entities(List<Entity> entities) {
            if (entities != null) {
                this.entities.addAll(entities);
            }
            return this;
        }

        public Builder variable(String key, Object value) {
            // A repeated key overwrites the earlier value; null is accepted here but rejected
            // later by build.
            this.variables.put(key, value);
            return this;
        }

        public Builder variables(Map<String, Object> variables) {
            if (variables != null) {
                this.variables.putAll(variables);
            }
            return this;
        }

        public Builder metadata(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }

        /**
         * putAll merges into existing entries, and the passed map wins on clashing keys; a null
         * map is ignored.
         */
        public Builder metadata(Map<String, Object> metadata) {
            if (metadata != null) {
                this.metadata.putAll(metadata);
            }
            return this;
        }

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder messageCount(int messageCount) {
            this.messageCount = messageCount;
            return this;
        }

        public ContextSnapshot build() {
            // Each call constructs a new snapshot from the builder's current state, copying the
            // collections at that moment.
            return new ContextSnapshot(this);
        }
    }
}
