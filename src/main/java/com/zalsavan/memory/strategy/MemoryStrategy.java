package com.zalsavan.memory.strategy;

import com.zalsavan.context.assembler.TokenEstimator;

import java.util.List;
import java.util.Map;

/**
 * Interface for managing conversation memory within token budgets.
 *
 * <p>Implementations apply different strategies to reduce conversation history
 * while preserving important context. Strategies receive the full history and
 * a token budget, returning an optimized subset.
 *
 * <p><b>Thread-safety:</b> Implementations should be stateless and thread-safe,
 * as the same strategy instance may be used by multiple agents concurrently.
 *
 * <p>Example implementation:
 * <pre>{@code
 * public class MyStrategy implements MemoryStrategy {
 *     public List<Map<String, Object>> apply(List<Map<String, Object>> history, TokenBudget budget) {
 *         // Apply strategy logic
 *         return prunedHistory;
 *     }
 *
 *     public String getName() { return "MyStrategy"; }
 *
 *     public String getDescription() { return "My custom strategy"; }
 * }
 * }</pre>
 */
public interface MemoryStrategy {

    /**
     * Apply the memory strategy to reduce conversation history.
     *
     * <p>This method takes the full conversation history and a token budget,
     * returning an optimized subset that fits within the budget. Implementations
     * should preserve recent messages where possible and apply compression
     * strategies for older messages.
     *
     * @param history the full conversation history
     * @param budget the token budget constraints (must not be null)
     * @return a new list with reduced history that fits within budget
     */
    List<Map<String, Object>> apply(List<Map<String, Object>> history, TokenBudget budget);

    /**
     * Get the name of this strategy for identification and logging.
     *
     * @return the strategy name (e.g., "SlidingWindow", "Hybrid")
     */
    String getName();

    /**
     * Get a description of what this strategy does.
     *
     * @return human-readable description
     */
    String getDescription();

    /**
     * Estimate the token count for a list of messages.
     *
     * <p>This is a convenience method that uses {@link TokenEstimator} to
     * calculate the total tokens in the history.
     *
     * @param history the history to estimate
     * @return estimated token count
     */
    default int estimateTokens(List<Map<String, Object>> history) {
        // Sums the per-message estimates; an empty list gives 0, and a null list throws.
        return history.stream()
                .mapToInt(this::estimateTokens)
                .sum();
    }

    /**
     * Estimate the token count for a single message.
     *
     * @param message the message to estimate
     * @return estimated token count
     */
    default int estimateTokens(Map<String, Object> message) {
        // Only the content field is counted, so role and any other keys add no tokens.
        Object content = message.get("content");
        if (content == null) {
            // A message with no content, such as a bare tool call, counts as zero tokens.
            return 0;
        }
        // Non-string content is estimated from its toString text.
        return TokenEstimator.estimate(content.toString());
    }
}
