package com.zalsavan.memory.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hybrid memory strategy that combines summarization with sliding window.
 *
 * <p>This strategy first summarizes older messages to create a condensed
 * context, then applies a sliding window to keep recent messages verbatim.
 *
 * <p>Algorithm:
 * <ol>
 *   <li>Keep last N messages verbatim (recent context)</li>
 *   <li>Summarize older messages into a condensed form</li>
 *   <li>If still over budget, apply additional pruning</li>
 * </ol>
 */
public class HybridStrategy implements MemoryStrategy {

    private static final Logger logger = LoggerFactory.getLogger(HybridStrategy.class);

    private final int recentWindowSize;
    private final SummaryStrategy summaryStrategy;
    private final SlidingWindowStrategy slidingWindowStrategy;
    /**
     * Stored for the builder's defaults; apply itself never reads it, so system handling comes
     * from the delegate strategies.
     */
    private final boolean preserveSystemPrompt;
    /**
     * Summarization is chosen only when the non-system message count reaches this value and also
     * exceeds recentWindowSize; below it the sliding window handles everything.
     */
    private final int summarizeThreshold;

    private HybridStrategy(Builder builder) {
        this.recentWindowSize = builder.recentWindowSize;
        this.summaryStrategy = builder.summaryStrategy;
        this.slidingWindowStrategy = builder.slidingWindowStrategy;
        this.preserveSystemPrompt = builder.preserveSystemPrompt;
        this.summarizeThreshold = builder.summarizeThreshold;
    }

    /**
     * Create a new builder for HybridStrategy.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<Map<String, Object>> apply(List<Map<String, Object>> history, TokenBudget budget) {
        // A null or empty history yields a new empty list, never null.
        if (history == null || history.isEmpty()) {
            return new ArrayList<>();
        }

        // Only the history share of the budget is compared; the budget argument must be non-null.
        int maxTokens = budget.getHistoryBudget();
        int currentTokens = estimateTokens(history);

        // If within budget, return as-is
        if (currentTokens <= maxTokens) {
            logger.debug("History within budget: {} <= {} tokens", currentTokens, maxTokens);
            // A copy is returned so callers can modify the result without touching the input list.
            return new ArrayList<>(history);
        }

        logger.debug("Applying hybrid strategy: {} tokens -> {} max", currentTokens, maxTokens);

        // Count non-system messages
        long conversationCount = history.stream()
                .filter(msg -> !"system".equals(msg.get("role")))
                .count();

        // If history is small enough, just use sliding window
        if (conversationCount <= recentWindowSize || conversationCount < summarizeThreshold) {
            logger.debug("Using sliding window (conversation count {} <= window {})",
                    conversationCount, recentWindowSize);
            // Either condition selects the window. With the defaults (window 6, threshold 8), a
            // history of 7 conversation messages is windowed, and summarization starts at 8.
            return slidingWindowStrategy.apply(history, budget);
        }

        // Use summary strategy for large histories
        logger.debug("Using summary strategy for {} messages", conversationCount);
        // The full history, system messages included, goes to the summary strategy, which decides
        // what it condenses.
        List<Map<String, Object>> summarized = summaryStrategy.apply(history, budget);

        // Check if still over budget after summarization
        int summarizedTokens = estimateTokens(summarized);
        if (summarizedTokens > maxTokens) {
            logger.debug("Summary still over budget, applying sliding window");
            // The window runs on the summarized list, not the raw one, so any summary message it
            // keeps stays in the output.
            return slidingWindowStrategy.apply(summarized, budget);
        }

        return summarized;
    }

    @Override
    public String getName() {
        return "Hybrid";
    }

    @Override
    public String getDescription() {
        return "Combines summarization for old messages with sliding window for recent ones";
    }

    /**
     * Builder for HybridStrategy.
     */
    public static class Builder {
        /**
         * Also passed as keepRecentMessages to the default summary strategy, so both settings move
         * together.
         */
        private int recentWindowSize = 6;
        private SummaryStrategy summaryStrategy;
        private SlidingWindowStrategy slidingWindowStrategy;
        private boolean preserveSystemPrompt = true;
        private int summarizeThreshold = 8;

        /**
         * Set the number of recent messages to keep verbatim.
         *
         * @param size the window size (default: 6)
         * @return this builder
         */
        public Builder recentWindowSize(int size) {
            this.recentWindowSize = size;
            return this;
        }

        /**
         * Set the summary strategy to use for old messages.
         *
         * @param strategy the summary strategy
         * @return this builder
         */
        public Builder summaryStrategy(SummaryStrategy strategy) {
            this.summaryStrategy = strategy;
            return this;
        }

        /**
         * Set the sliding window strategy for fallback.
         *
         * @param strategy the sliding window strategy
         * @return this builder
         */
        public Builder slidingWindowStrategy(SlidingWindowStrategy strategy) {
            this.slidingWindowStrategy = strategy;
            return this;
        }

        /**
         * Set whether to preserve system prompts.
         *
         * @param preserve true to preserve (default: true)
         * @return this builder
         */
        public Builder preserveSystemPrompt(boolean preserve) {
            this.preserveSystemPrompt = preserve;
            return this;
        }

        /**
         * Set the minimum message count to trigger summarization.
         *
         * @param threshold the threshold (default: 8)
         * @return this builder
         */
        public Builder summarizeThreshold(int threshold) {
            this.summarizeThreshold = threshold;
            return this;
        }

        /**
         * Build the HybridStrategy.
         *
         * @return a new HybridStrategy instance
         */
        public HybridStrategy build() {
            // Create defaults if not provided
            if (slidingWindowStrategy == null) {
                slidingWindowStrategy = SlidingWindowStrategy.builder()
                        .preserveSystemPrompt(preserveSystemPrompt)
                        .build();
            }
            if (summaryStrategy == null) {
                summaryStrategy = SummaryStrategy.builder()
                        .keepRecentMessages(recentWindowSize)
                        .preserveSystemPrompt(preserveSystemPrompt)
                        .build();
            }
            return new HybridStrategy(this);
        }
    }
}
