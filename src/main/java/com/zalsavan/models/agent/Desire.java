package com.zalsavan.models.agent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zalsavan.enums.agent.Priority;

/**
 * Represents a desire in the BDI (Belief-Desire-Intention) architecture.
 *
 * <p>A desire is a goal or objective that an agent wants to achieve.
 * Desires drive the agent's intentions and determine what tasks to perform.
 *
 * <h3>Example usage:</h3>
 * <pre>{@code
 * Desire desire = new Desire(
 *     "Find and summarize relevant research papers",
 *     Priority.HIGH,
 *     "User needs information for their presentation"
 * );
 *
 * // Check priority
 * if (desire.priority().getValue() > Priority.MEDIUM.getValue()) {
 *     // Handle high-priority desire first
 * }
 * }</pre>
 *
 * @see Intention
 * @see Agent
 */
public record Desire(
    @JsonProperty("objective") String objective,
    @JsonProperty("priority") Priority priority,
    @JsonProperty("rationale") String rationale
) implements Comparable<Desire> {

    @JsonCreator
    public Desire(
            @JsonProperty("objective") String objective,
            @JsonProperty("priority") Priority priority,
            @JsonProperty("rationale") String rationale) {
        // Both the objective and the priority are required. compareTo and the conflict checks
        // dereference them without any null check.
        if (objective == null || objective.isBlank()) {
            throw new IllegalArgumentException("Desire objective cannot be null or blank");
        }
        if (priority == null) {
            throw new IllegalArgumentException("Desire priority cannot be null");
        }
        this.objective = objective;
        this.priority = priority;
        // A null rationale is stored as an empty string, which lets MERGE_RATIONALE call isEmpty
        // on it safely.
        this.rationale = rationale != null ? rationale : "";
    }

    /**
     * Compares desires by priority (higher priority first).
     *
     * @param other the other desire to compare
     * @return negative if this has higher priority, positive if lower
     */
    @Override
    public int compareTo(Desire other) {
        // The arguments are reversed so that an ascending sort puts the higher priority value
        // first. Desires with equal priority compare as 0, so their order is not changed.
        return Integer.compare(other.priority.getValue(), this.priority.getValue());
    }
}
