package com.zalsavan.llm;

/**
 * Interface for LLM specification sources.
 * <p>
 * Implemented by any type that can provide LLM resolution information
 * (model name, temperature) for config-based factory resolution.
 * <p>
 * This interface lets LLMResolver work with any LLM spec source
 * without tight coupling to specific classes.
 */
public interface LLMSpecSource {

    /**
     * Gets the model identifier (e.g., "anthropic/claude-sonnet-4-6").
     *
     * @return model identifier
     */
    String model();

    /**
     * Gets the temperature override for LLM generation.
     *
     * @return temperature value, null to use default
     */
    Float temperature();

    /**
     * Checks if this spec has a temperature override.
     *
     * @return true if temperature is set
     */
    default boolean hasTemperature() {
        // Implementations that override this should stay consistent with temperature(), since
        // callers may check either.
        return temperature() != null;
    }
}
