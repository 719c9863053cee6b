/*
 * Bundles one decision into an immutable record keyed by a trace id: agent, time, optional context
 * snapshot, trigger, input, policy, reasoning, action and outcome, plus metadata, tags, a
 * conversation id and a parent trace id. A Builder gathers the parts, and build fills in defaults
 * and copies the collections. Accessors wrap the optional parts in Optional, and derived queries
 * such as success, duration and confidence read through the held outcome and reasoning, answering
 * false, empty or 0.0 when that part is missing. explainWhy and summarize render the record as
 * text, and equality depends only on the trace id.
 */
package com.zalsavan.context.decision;

import com.zalsavan.context.snapshot.ContextSnapshot;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The complete decision audit record.
 *
 * <p>This is the immutable, queryable record of every AI decision.
 * Combines context snapshot, trigger, input, policy, reasoning, action, and outcome
 * into a single comprehensive record.
 *
 * <p>The core audit trail that makes AI systems legible:
 * <ul>
 *   <li>What triggered the decision?</li>
 *   <li>What context was relevant?</li>
 *   <li>What rules applied?</li>
 *   <li>How was the decision made?</li>
 *   <li>What action was taken?</li>
 *   <li>What was the outcome?</li>
 * </ul>
 */
public final class DecisionTrace {

    private final String traceId;
    private final String agentId;
    private final Instant timestamp;
    private final ContextSnapshot contextSnapshot;
    private final DecisionTrigger trigger;
    private final DecisionInput input;
    private final DecisionPolicy policy;
    private final DecisionReasoning reasoning;
    private final String action;
    private final DecisionOutcome outcome;
    private final Map<String, Object> metadata;
    private final List<String> tags;
    private final String conversationId;
    private final String parentTraceId;

    private DecisionTrace(Builder builder) {
        // A missing id gets a random UUID, so each build call on the same builder without an
        // explicit id yields a distinct trace.
        this.traceId = builder.traceId != null ? builder.traceId : UUID.randomUUID().toString();
        // agentId is the only required part; build throws NullPointerException when it was never
        // set.
        this.agentId = Objects.requireNonNull(builder.agentId, "Agent ID cannot be null");
        // Defaults to the moment build runs, not to when the builder was created.
        this.timestamp = builder.timestamp != null ? builder.timestamp : Instant.now();
        this.contextSnapshot = builder.contextSnapshot;
        this.trigger = builder.trigger;
        this.input = builder.input;
        this.policy = builder.policy;
        this.reasoning = builder.reasoning;
        this.action = builder.action;
        this.outcome = builder.outcome;
        // The builder's collections start null and are created lazily; null means nothing was
        // added and gives empty immutable copies. Copying throws on null metadata keys or values
        // and on null tag elements.
        this.metadata = builder.metadata != null ? Map.copyOf(builder.metadata) : Map.of();
        this.tags = builder.tags != null ? List.copyOf(builder.tags) : List.of();
        this.conversationId = builder.conversationId;
        this.parentTraceId = builder.parentTraceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTraceId() {
        return traceId;
    }

    public String getAgentId() {
        return agentId;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public Optional<ContextSnapshot> getContextSnapshot() {
        return Optional.ofNullable(contextSnapshot);
    }

    public Optional<DecisionTrigger> getTrigger() {
        return Optional.ofNullable(trigger);
    }

    public Optional<DecisionInput> getInput() {
        return Optional.ofNullable(input);
    }

    public Optional<DecisionPolicy> getPolicy() {
        return Optional.ofNullable(policy);
    }

    public Optional<DecisionReasoning> getReasoning() {
        return Optional.ofNullable(reasoning);
    }

    public Optional<String> getAction() {
        return Optional.ofNullable(action);
    }

    public Optional<DecisionOutcome> getOutcome() {
        return Optional.ofNullable(outcome);
    }

    /**
     * Returns the metadata map under a different name.
     */
    public Map<String, Object> getSpec() {
        return metadata;
    }

    public List<String> getTags() {
        return tags;
    }

    public Optional<String> getConversationId() {
        return Optional.ofNullable(conversationId);
    }

    public Optional<String> getParentTraceId() {
        return Optional.ofNullable(parentTraceId);
    }

    /**
     * Check if this decision was successful.
     */
    public boolean isSuccessful() {
        // False when no outcome is attached; the same holds for isFailed, so a trace without an
        // outcome is neither successful nor failed.
        return outcome != null && outcome.isSuccess();
    }

    /**
     * Check if this decision failed.
     */
    public boolean isFailed() {
        return outcome != null && outcome.isFailed();
    }

    /**
     * Check if this decision has a context snapshot.
     */
    public boolean hasContextSnapshot() {
        return contextSnapshot != null;
    }

    /**
     * Check if this decision has a parent decision.
     */
    public boolean isChildDecision() {
        return parentTraceId != null;
    }

    /**
     * Get execution duration if available.
     */
    public Optional<Duration> getExecutionDuration() {
        // Delegates to the outcome, which already returns an Optional; with no outcome the result
        // is empty.
        return outcome != null ? outcome.getExecutionTime() : Optional.empty();
    }

    /**
     * Get decision confidence score (0.0 to 1.0).
     */
    public double getConfidence() {
        // Falls back to 0.0 when reasoning is absent, whereas a reasoning built without a
        // confidence reports 1.0.
        return reasoning != null ? reasoning.getConfidence() : 0.0;
    }

    /**
     * Check if this trace has a specific tag.
     */
    public boolean hasTag(String tag) {
        // Exact, case-sensitive membership test against the copied tag list.
        return tags.contains(tag);
    }

    /**
     * Generate a human-readable explanation of this decision.
     */
    public String explainWhy() {
        // Builds a report in a fixed order of sections, each present only when its part is set;
        // the header with id, agent and time always appears.
        var sb = new StringBuilder();

        sb.append("=== Decision Trace ===\n");
        sb.append("ID: ").append(traceId).append("\n");
        sb.append("Agent: ").append(agentId).append("\n");
        sb.append("Time: ").append(timestamp).append("\n\n");

        if (trigger != null) {
            sb.append("## What triggered it\n");
            sb.append(String.format("Type: %s\n", trigger.type()));
            sb.append(String.format("Description: %s\n", trigger.description()));
            // Source is printed as it is, so a trigger without one shows "null".
            sb.append(String.format("Source: %s\n\n", trigger.source()));
        }

        if (input != null) {
            sb.append("## What was considered\n");
            sb.append(String.format("Beliefs: %d\n", input.getRelevantBeliefs().size()));
            sb.append(String.format("Entities: %d\n", input.getRelevantEntities().size()));
            if (input.getQuery() != null) {
                sb.append(String.format("Query: %s\n", input.getQuery()));
            }
            sb.append("\n");
        }

        // The policy count covers only rules, guidelines and constraints, so a policy holding just
        // applied or overridden ids is left out of the report.
        if (policy != null && policy.getPolicyCount() > 0) {
            sb.append("## What rules applied\n");
            sb.append(String.format("Rules: %d\n", policy.getRules().size()));
            sb.append(String.format("Constraints: %d\n", policy.getConstraints().size()));
            if (!policy.getAppliedRules().isEmpty()) {
                sb.append(String.format("Applied: %s\n", policy.getAppliedRules()));
            }
            sb.append("\n");
        }

        if (reasoning != null) {
            sb.append("## How the decision was made\n");
            // Embeds the reasoning's own explain text, which always includes a confidence line.
            sb.append(reasoning.explain());
            sb.append("\n");
        }

        if (action != null) {
            sb.append("## What action was taken\n");
            sb.append(action).append("\n\n");
        }

        if (outcome != null) {
            sb.append("## What happened\n");
            sb.append(String.format("Status: %s\n", outcome.getStatus()));
            if (outcome.getResult() != null) {
                sb.append(String.format("Result: %s\n", outcome.getResult()));
            }
            if (!outcome.getEffects().isEmpty()) {
                sb.append("Effects:\n");
                for (var effect : outcome.getEffects()) {
                    sb.append("  - ").append(effect).append("\n");
                }
            }
            if (outcome.hasError()) {
                sb.append(String.format("Error: %s\n", outcome.getError().get()));
            }
        }

        return sb.toString();
    }

    /**
     * Generate a brief summary (one-liner).
     */
    public String summarize() {
        // Each missing part gets a placeholder; for example, agent "agent-7" with no trigger,
        // action or outcome gives "[agent-7] unknown trigger -> no action (pending)".
        String triggerDesc = trigger != null ? trigger.description() : "unknown trigger";
        String outcomeStatus = outcome != null ? outcome.getStatus().name() : "pending";
        String actionDesc = action != null ? action : "no action";

        return String.format("[%s] %s -> %s (%s)",
            agentId, triggerDesc, actionDesc, outcomeStatus);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DecisionTrace that = (DecisionTrace) o;
        // Identity is the trace id alone, so two traces with the same id compare equal even if
        // every other field differs; hashCode uses the same single field to stay consistent with
        // equals.
        return Objects.equals(traceId, that.traceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(traceId);
    }

    @Override
    public String toString() {
        return "DecisionTrace{" +
               "traceId='" + traceId + '\'' +
               ", agentId='" + agentId + '\'' +
               ", timestamp=" + timestamp +
               ", action='" + action + '\'' +
               ", outcome=" + (outcome != null ? outcome.getStatus() : "pending") +
               '}';
    }

    /**
     * Builder for constructing DecisionTrace instances.
     */
    public static class Builder {
        /**
         * Every field starts null; build decides which nulls get defaults and which stay absent.
         */
        private String traceId;
        private String agentId;
        private Instant timestamp;
        private ContextSnapshot contextSnapshot;
        private DecisionTrigger trigger;
        private DecisionInput input;
        private DecisionPolicy policy;
        private DecisionReasoning reasoning;
        private String action;
        private DecisionOutcome outcome;
        private Map<String, Object> metadata;
        private List<String> tags;
        private String conversationId;
        private String parentTraceId;

        public Builder traceId(String traceId) {
            this.traceId = traceId;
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

        public Builder contextSnapshot(ContextSnapshot snapshot) {
            this.contextSnapshot = snapshot;
            return this;
        }

        public Builder trigger(DecisionTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder input(DecisionInput input) {
            this.input = input;
            return this;
        }

        public Builder policy(DecisionPolicy policy) {
            this.policy = policy;
            return this;
        }

        public Builder reasoning(DecisionReasoning reasoning) {
            this.reasoning = reasoning;
            return this;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder outcome(DecisionOutcome outcome) {
            this.outcome = outcome;
            return this;
        }

        /**
         * Creates the map on first use; a repeated key keeps the last value, and a null key or
         * value is accepted here but rejected when build copies the map.
         */
        public Builder metadata(String key, Object value) {
            if (this.metadata == null) {
                this.metadata = new HashMap<>();
            }
            this.metadata.put(key, value);
            return this;
        }

        /**
         * Creates the map even for a null argument, so the trace still ends up with an empty map.
         */
        public Builder metadata(Map<String, Object> metadata) {
            if (this.metadata == null) {
                this.metadata = new HashMap<>();
            }
            if (metadata != null) {
                this.metadata.putAll(metadata);
            }
            return this;
        }

        public Builder tag(String tag) {
            if (this.tags == null) {
                this.tags = new ArrayList<>();
            }
            // Null or blank tags are skipped, while tags(List) appends its elements without
            // checking them.
            if (tag != null && !tag.isBlank()) {
                this.tags.add(tag);
            }
            return this;
        }

        public Builder tags(List<String> tags) {
            if (this.tags == null) {
                this.tags = new ArrayList<>();
            }
            if (tags != null) {
                this.tags.addAll(tags);
            }
            return this;
        }

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder parentTraceId(String parentTraceId) {
            this.parentTraceId = parentTraceId;
            return this;
        }

        /**
         * Each call creates a new trace from the current builder state and snapshots its
         * collections.
         */
        public DecisionTrace build() {
            return new DecisionTrace(this);
        }
    }
}
