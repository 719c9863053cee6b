package com.zalsavan.models.agent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * A strategic approach an agent may take, listed in its system prompt.
 *
 * <h3>Example usage:</h3>
 * <pre>{@code
 * Plan plan = new Plan("Escalation", "For unresolved complaints",
 *     "Summarise the case and hand it to a human supervisor");
 * }</pre>
 */
@Data
public final class Plan {

    private final String name;
    private final String description;
    private final String approach;

    /**
     * @param name plan name; required
     * @param description when the plan applies; null becomes empty
     * @param approach how it is carried out; null becomes empty
     */
    @JsonCreator
    public Plan(
            @JsonProperty("name") String name,
            @JsonProperty("description") String description,
            @JsonProperty("approach") String approach) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Plan name cannot be null or blank");
        }
        this.name = name;
        // The prompt builder calls isBlank on both without a null check.
        this.description = description != null ? description : "";
        this.approach = approach != null ? approach : "";
    }
}
