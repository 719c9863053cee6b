package com.zalsavan.models.agent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Represents an intention in the BDI architecture - the agent's committed plan.
 *
 * <p>An intention represents a task that the agent has committed to performing
 * to fulfill its desires, given its current beliefs.
 *
 * <h3>Example usage:</h3>
 * <pre>{@code
 * Intention intention = new Intention(
 *     "Search for recent AI breakthroughs",
 *     "Use web search and summarize top results"
 * );
 * }</pre>
 *
 * @see Agent
 * @see Desire
 */
@Data
public final class Intention {

    /**
     * The task description is always non-blank. The approach is never null but may be empty.
     */
    private final String taskDescription;
    private final String approach;

    /**
     * Creates an intention.
     *
     * @param taskDescription concrete description of the task
     * @param approach high-level approach to accomplish the task
     */
    @JsonCreator
    public Intention(
            @JsonProperty("taskDescription") String taskDescription,
            @JsonProperty("approach") String approach) {
        // A blank description is rejected just as null is, because an intention without a task
        // cannot be carried out.
        if (taskDescription == null || taskDescription.isBlank()) {
            throw new IllegalArgumentException("Intention task description cannot be null or blank");
        }
        this.taskDescription = taskDescription;
        // A null approach is stored as an empty string, so readers need no null check.
        this.approach = approach != null ? approach : "";
    }
}
