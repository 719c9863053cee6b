package com.zalsavan.prompt.strategy;

import java.util.List;
import java.util.Optional;

/**
 * A prompt enhanced with one or more thinking strategies.
 * Contains the constructed system prompt and metadata about the enhancement.
 */
public class EnhancedPrompt {
    
    /**
     * Fields are never null-checked; toString, getCombinedPrompt and getEstimatedOverhead assume
     * non-null strings.
     */
    private final String systemPrompt;
    private final String userMessage;
    private final List<PromptStrategy> strategies;
    private final PromptEnhancer.OutputFormat outputFormat;
    
    public EnhancedPrompt(
            String systemPrompt, 
            String userMessage,
            List<PromptStrategy> strategies,
            PromptEnhancer.OutputFormat outputFormat) {
        this.systemPrompt = systemPrompt;
        this.userMessage = userMessage;
        this.strategies = strategies;
        this.outputFormat = outputFormat;
    }
    
    /**
     * Gets the enhanced system prompt.
     */
    public String getSystemPrompt() {
        return systemPrompt;
    }
    
    /**
     * Gets the user message (may be enhanced or original).
     */
    public String getUserMessage() {
        return userMessage;
    }

    /**
     * Gets the enhanced system prompt as an {@link Optional}.
     *
     * @return Optional containing the system prompt
     */
    public Optional<String> getSystemPromptOptional() {
        // Optional.of throws when systemPrompt is null, unlike getOutputFormat, which allows a
        // null value.
        return Optional.of(systemPrompt);
    }

    /**
     * Gets the applied strategies.
     */
    public List<PromptStrategy> getStrategies() {
        return strategies;
    }
    
    /**
     * Gets the expected output format.
     */
    public Optional<PromptEnhancer.OutputFormat> getOutputFormat() {
        // outputFormat may be null, so this getter wraps it with ofNullable.
        return Optional.ofNullable(outputFormat);
    }
    
    /**
     * Checks if any applied strategy requires multiple passes.
     */
    public boolean requiresMultiPass() {
        // A null strategies list would throw here and in the other checks that follow.
        return strategies.stream().anyMatch(PromptStrategy::isMultiPass);
    }
    
    /**
     * Checks if any applied strategy requires post-processing.
     */
    public boolean requiresPostProcessing() {
        return strategies.stream().anyMatch(PromptStrategy::requiresPostProcessing);
    }
    
    /**
     * Checks if the response should include a confidence score.
     */
    public boolean expectsConfidenceScore() {
        return strategies.contains(PromptStrategy.CONFIDENCE_WEIGHTED);
    }
    
    /**
     * Checks if the response should include structured thinking phases.
     */
    public boolean expectsStructuredThinking() {
        return strategies.contains(PromptStrategy.STRUCTURED_THINKING);
    }
    
    /**
     * Checks if the response should include verification questions.
     */
    public boolean expectsVerification() {
        return strategies.contains(PromptStrategy.CHAIN_OF_VERIFICATION);
    }
    
    /**
     * Combines system and user prompts into full prompt text.
     * Useful for single-prompt APIs.
     */
    public String getCombinedPrompt() {
        // Uses the same "---" divider style as the role prompt sections.
        return systemPrompt + "\n\n---\n\n" + userMessage;
    }
    
    /**
     * Gets estimated token overhead from enhancements.
     * This is a rough estimate based on prompt length.
     */
    public int getEstimatedOverhead() {
        // Rough estimate: 4 chars per token average
        return systemPrompt.length() / 4;
    }
    
    @Override
    public String toString() {
        // Only lengths are shown, so the prompt text never appears in logs.
        return String.format(
            "EnhancedPrompt{strategies=%s, systemLength=%d, userLength=%d}",
            strategies, systemPrompt.length(), userMessage.length());
    }
}
