package com.zalsavan.memory.strategy;

import com.zalsavan.memory.MemoryStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memory implementation with managed token budgets.
 *
 * <p>This class extends the basic conversation memory concept to include
 * token management capabilities. It tracks message history and applies
 * token budget constraints when retrieving messages for LLM context.
 *
 * <p>Key features:
 * <ul>
 *   <li>Automatic token budget enforcement</li>
 *   <li>Configurable memory strategies (sliding window, summary, hybrid)</li>
 *   <li>Statistics tracking for debugging</li>
 *   <li>Lazy optimization (only when needed)</li>
 * </ul>
 *
 * <p>Example:
 * <pre>{@code
 * ManagedConversationMemory memory = ManagedConversationMemory.builder()
 *     .tokenBudget(TokenBudget.builder().build())
 *     .strategy(SlidingWindowStrategy.builder().build())
 *     .build();
 *
 * memory.addMessage("user", "Hello!");
 * memory.addMessage("assistant", "Hi there!");
 *
 * // Get optimized history for LLM context
 * List<Map<String, Object>> messages = memory.getHistory();
 * }</pre>
 */
public class ManagedConversationMemory implements MemoryStore {

    private static final Logger logger = LoggerFactory.getLogger(ManagedConversationMemory.class);

    private final MemoryStrategy strategy;
    private final TokenBudget budget;
    private final boolean autoOptimize;
    /**
     * A percentage of the history budget; addMessage triggers optimization once the raw estimate
     * goes above it.
     */
    private final int optimizeThreshold;

    // Internal storage
    private final List<Map<String, Object>> rawHistory;
    /**
     * Null until the first optimize or prune, and reset to null by clear; getHistory and getStats
     * check for that.
     */
    private List<Map<String, Object>> optimizedHistory;
    private boolean needsOptimization;

    // Agent info
    private String agentId;

    // Statistics
    private int optimizationCount;
    /**
     * Counts every message ever added, so unlike the raw history it is not reset by clear.
     */
    private int totalMessagesProcessed;

    private ManagedConversationMemory(Builder builder) {
        this.strategy = builder.strategy;
        this.budget = builder.budget;
        this.autoOptimize = builder.autoOptimize;
        this.optimizeThreshold = builder.optimizeThreshold;

        // A copy-on-write list lets strategies and copies iterate rawHistory while messages are
        // added. The other fields are not synchronized.
        this.rawHistory = new CopyOnWriteArrayList<>();
        this.needsOptimization = false;
        this.optimizationCount = 0;
        this.totalMessagesProcessed = 0;
    }

    /**
     * Create a new builder for ManagedConversationMemory.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void init(String agentId) {
        this.agentId = agentId;
        logger.debug("Initialized managed memory for agent: {}", agentId);
    }

    @Override
    public void addMessage(String role, String content) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", role);
        message.put("content", content);
        addMessage(message);
    }

    @Override
    public void addMessage(Map<String, Object> message) {
        rawHistory.add(message);
        totalMessagesProcessed++;
        // Marked dirty even when auto-optimization runs, since optimize below clears the flag
        // again.
        needsOptimization = true;

        // Example: with a history budget of 1000 and threshold 80, optimization runs once raw
        // tokens exceed 800. Otherwise it waits until the next getHistory.
        if (autoOptimize && shouldOptimize()) {
            optimize();
        }

        logger.trace("Added message (role={}), history size: {}",
                message.get("role"), rawHistory.size());
    }

    @Override
    public List<Map<String, Object>> getHistory() {
        if (needsOptimization || optimizedHistory == null) {
            optimize();
        }
        // Returns a copy so callers cannot change the cached optimized list.
        return new ArrayList<>(optimizedHistory);
    }

    @Override
    public List<Map<String, Object>> getRecentHistory(int limit) {
        List<Map<String, Object>> history = getHistory();
        // A limit at or above the size returns the whole history.
        if (history.size() <= limit) {
            return history;
        }
        // This is a view backed by the fresh copy from getHistory, so the cache is unaffected. A
        // negative limit makes subList throw.
        return history.subList(history.size() - limit, history.size());
    }

    @Override
    public void clear() {
        rawHistory.clear();
        optimizedHistory = null;
        // After clear, the next getHistory sees a null cache and runs the strategy on the empty
        // list.
        needsOptimization = false;
        logger.debug("Cleared managed memory for agent: {}", agentId);
    }

    @Override
    public void prune(int maxTokens) {
        // Apply the strategy with a temporary budget limited to maxTokens
        TokenBudget tempBudget = TokenBudget.withHistoryLimit(maxTokens);
        // The result is cached as the optimized history until the next added message marks it
        // dirty. A later getHistory then optimizes against the normal budget and discards this
        // tighter result.
        optimizedHistory = strategy.apply(rawHistory, tempBudget);
        needsOptimization = false;
        optimizationCount++;
    }

    /**
     * Force optimization of the history based on budget.
     */
    public void optimize() {
        // Always works from the full raw history, so repeated optimizations never compound earlier
        // pruning.
        optimizedHistory = strategy.apply(rawHistory, budget);
        needsOptimization = false;
        optimizationCount++;
        logger.debug("Optimized history: {} raw -> {} optimized messages",
                rawHistory.size(), optimizedHistory.size());
    }

    /**
     * Get the raw (unoptimized) history.
     *
     * @return copy of raw history
     */
    public List<Map<String, Object>> getRawHistory() {
        return new ArrayList<>(rawHistory);
    }

    /**
     * Get the memory strategy.
     *
     * @return the strategy
     */
    public MemoryStrategy getStrategy() {
        return strategy;
    }

    /**
     * Get the token budget.
     *
     * @return the budget
     */
    public TokenBudget getBudget() {
        return budget;
    }

    /**
     * Get memory statistics.
     *
     * @return current statistics
     */
    public MemoryStats getStats() {
        int rawTokens = strategy.estimateTokens(rawHistory);
        // Before any optimization, the optimized figures mirror the raw ones, giving a ratio of
        // 1.0 and zero tokens saved.
        int optimizedTokens = optimizedHistory != null
                ? strategy.estimateTokens(optimizedHistory)
                : rawTokens;

        return new MemoryStats(
                rawHistory.size(),
                optimizedHistory != null ? optimizedHistory.size() : rawHistory.size(),
                rawTokens,
                optimizedTokens,
                optimizationCount,
                totalMessagesProcessed,
                strategy.getName()
        );
    }

    /**
     * Check if optimization should be triggered.
     */
    private boolean shouldOptimize() {
        int estimatedTokens = strategy.estimateTokens(rawHistory);
        // Integer arithmetic multiplies before dividing, so 1000 * 80 / 100 gives exactly 800. The
        // product can overflow int for very large budgets.
        return estimatedTokens > budget.getHistoryBudget() * optimizeThreshold / 100;
    }

    /**
     * Memory statistics record.
     *
     * @param rawMessageCount total messages in raw history
     * @param optimizedMessageCount messages after optimization
     * @param rawTokenEstimate token estimate for raw history
     * @param optimizedTokenEstimate token estimate for optimized history
     * @param optimizationCount number of optimizations performed
     * @param totalMessagesProcessed total messages added
     * @param strategyName name of the strategy used
     */
    public record MemoryStats(
            int rawMessageCount,
            int optimizedMessageCount,
            int rawTokenEstimate,
            int optimizedTokenEstimate,
            int optimizationCount,
            int totalMessagesProcessed,
            String strategyName
    ) {
        /**
         * Get compression ratio (optimized/raw).
         */
        public double compressionRatio() {
            // Avoids division by zero on an empty history and reports "no compression".
            if (rawTokenEstimate == 0) return 1.0;
            return (double) optimizedTokenEstimate / rawTokenEstimate;
        }

        /**
         * Get tokens saved by optimization.
         */
        public int tokensSaved() {
            // Can be negative if the optimized history is estimated larger than the raw one.
            return rawTokenEstimate - optimizedTokenEstimate;
        }
    }

    /**
     * Builder for ManagedConversationMemory.
     */
    public static class Builder {
        private MemoryStrategy strategy = SlidingWindowStrategy.builder().build();
        private TokenBudget budget = TokenBudget.builder().build();
        private boolean autoOptimize = true;
        private int optimizeThreshold = 80; // Percentage of budget

        /**
         * Set the memory strategy.
         *
         * @param strategy the strategy to use
         * @return this builder
         */
        public Builder strategy(MemoryStrategy strategy) {
            this.strategy = strategy;
            return this;
        }

        /**
         * Set the token budget.
         *
         * @param budget the budget configuration
         * @return this builder
         */
        public Builder tokenBudget(TokenBudget budget) {
            this.budget = budget;
            return this;
        }

        /**
         * Enable or disable automatic optimization.
         *
         * @param autoOptimize true to auto-optimize (default: true)
         * @return this builder
         */
        public Builder autoOptimize(boolean autoOptimize) {
            this.autoOptimize = autoOptimize;
            return this;
        }

        /**
         * Set the optimization threshold as percentage of budget.
         *
         * @param percentage percentage (0-100, default: 80)
         * @return this builder
         */
        public Builder optimizeThreshold(int percentage) {
            this.optimizeThreshold = percentage;
            return this;
        }

        /**
         * Build the ManagedConversationMemory.
         *
         * @return a new memory instance
         */
        public ManagedConversationMemory build() {
            return new ManagedConversationMemory(this);
        }
    }
}
