package com.zalsavan.prompt;

import java.util.Map;
import java.util.Set;

/**
 * Interface for prompt templates
 */
public interface PromptTemplate {
    
    /**
     * Get the template name
     */
    String getName();
    
    /**
     * Get the template content
     */
    String getContent();
    
    /**
     * Render the template with given variables
     */
    String render(Map<String, Object> variables);
    
    /**
     * Render the template with no variables
     */
    default String render() {
        return render(Map.of());
    }
    
    /**
     * Get all variables used by this template
     */
    Set<String> getVariables();
    
    /**
     * Get the prompt specification
     */
    PromptSpec getSpec();
    
    /**
     * Check if all required variables are provided
     */
    default boolean hasAllVariables(Map<String, Object> variables) {
        // Extra variables are allowed; only the required names must be present as keys.
        return variables.keySet().containsAll(getSpec().requiredVariables());
    }
    
    /**
     * Validate variables and throw if missing required ones
     */
    default void validateVariables(Map<String, Object> variables) {
        Set<String> required = getSpec().requiredVariables();
        for (String var : required) {
            // Checks key presence only, so a key mapped to null still counts as supplied.
            if (!variables.containsKey(var)) {
                throw new PromptException("Missing required variable: " + var);
            }
        }
    }
}
