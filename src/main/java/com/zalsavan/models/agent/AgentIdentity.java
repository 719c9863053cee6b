package com.zalsavan.models.agent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * A personality trait of an agent, listed in its system prompt.
 *
 * <h3>Example usage:</h3>
 * <pre>{@code
 * AgentIdentity trait = new AgentIdentity("Patient", "Explains again without complaint");
 * }</pre>
 */
@Data
public final class AgentIdentity {

    private final String name;
    private final String description;

    /**
     * @param name trait name; required
     * @param description what the trait means; null becomes empty
     */
    @JsonCreator
    public AgentIdentity(
            @JsonProperty("name") String name,
            @JsonProperty("description") String description) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Identity name cannot be null or blank");
        }
        this.name = name;
        this.description = description != null ? description : "";
    }
}
