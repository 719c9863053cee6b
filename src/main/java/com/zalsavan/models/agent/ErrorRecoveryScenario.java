package com.zalsavan.models.agent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Represents an error recovery scenario for an agent.
 *
 * <p>Defines how an agent should handle specific error types.
 *
 * <h3>Example usage:</h3>
 * <pre>{@code
 * ErrorRecoveryScenario scenario = new ErrorRecoveryScenario(
 *     "APIRateLimitError",
 *     "Wait 60 seconds and retry with exponential backoff"
 * );
 * }</pre>
 *
 * @see Agent
 */
@Data
public final class ErrorRecoveryScenario {

    private final String errorType;
    private final String strategy;

    /**
     * Creates an error recovery scenario.
     *
     * @param errorType type/name of the error
     * @param strategy recovery strategy description
     */
    @JsonCreator
    public ErrorRecoveryScenario(
            @JsonProperty("errorType") String errorType,
            @JsonProperty("strategy") String strategy) {
        // Both fields are required. A blank value is rejected in the same way as null.
        if (errorType == null || errorType.isBlank()) {
            throw new IllegalArgumentException("Error type cannot be null or blank");
        }
        if (strategy == null || strategy.isBlank()) {
            throw new IllegalArgumentException("Recovery strategy cannot be null or blank");
        }
        this.errorType = errorType;
        this.strategy = strategy;
    }
}
