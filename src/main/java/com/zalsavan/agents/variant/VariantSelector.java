package com.zalsavan.agents.variant;

import com.zalsavan.enums.AgentVariant;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Intelligent variant selector for automatic variant choice.
 * <p>
 * Combines multiple signals to select the optimal agent variant:
 * <ul>
 *   <li>Task complexity analysis</li>
 *   <li>Historical success rates</li>
 *   <li>Budget constraints</li>
 *   <li>User preferences</li>
 * </ul>
 *
 * <p>Example usage:
 * <pre>{@code
 * VariantSelector selector = VariantSelector.builder()
 *     .withDailyLimit(100_000)
 *     .withPreference(VariantPreference.BALANCED)
 *     .build();
 *
 * // Select variant for a task
 * SelectionResult result = selector.select("Implement async logger");
 * System.out.println("Selected: " + result.variant());
 * System.out.println("Reason: " + result.reasoning());
 *
 * // Record outcome for learning
 * selector.recordSuccess(result.variant(), 1500);
 * }</pre>
 */
public class VariantSelector {

    /**
     * Never null after construction: a builder without an analyzer gets a new
     * TaskComplexityAnalyzer.
     */
    private final TaskComplexityAnalyzer complexityAnalyzer;
    /**
     * May be null, in which case select() skips the budget step and getRemainingBudget() returns
     * -1.
     */
    private final TokenBudget budget;
    private final VariantPreference preference;
    /**
     * Holds one entry per concrete variant and none for AUTO, so lookups by AUTO return null.
     */
    private final Map<AgentVariant, VariantStats> stats;
    private final boolean learningEnabled;

    private VariantSelector(Builder builder) {
        this.complexityAnalyzer = builder.complexityAnalyzer != null
            ? builder.complexityAnalyzer
            : new TaskComplexityAnalyzer();
        this.budget = builder.budget;
        this.preference = builder.preference;
        // A concurrent map, because recordSuccess and recordFailure may run alongside select();
        // the entries' counters are atomic as well.
        this.stats = new ConcurrentHashMap<>();
        this.learningEnabled = builder.learningEnabled;

        // Initialize stats for all variants
        for (AgentVariant v : AgentVariant.values()) {
            // AUTO is never tracked, because recordSuccess and recordFailure return early for it.
            if (v != AgentVariant.AUTO) {
                stats.put(v, new VariantStats());
            }
        }
    }

    /**
     * Creates a new builder for VariantSelector.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a default selector with balanced preferences.
     *
     * @return a new VariantSelector with default settings
     */
    public static VariantSelector defaults() {
        return builder().build();
    }

    /**
     * Selects the optimal variant for a task.
     *
     * @param taskDescription the task to analyze
     * @return the selection result with reasoning
     */
    public SelectionResult select(String taskDescription) {
        return select(taskDescription, null);
    }

    /**
     * Selects the optimal variant for a task with optional context.
     *
     * @param taskDescription the task to analyze
     * @param explicitOverride explicit variant if @Variant annotation present
     * @return the selection result with reasoning
     */
    public SelectionResult select(String taskDescription, AgentVariant explicitOverride) {
        // 1. Check for explicit override (from @Variant annotation)
        if (explicitOverride != null && explicitOverride != AgentVariant.AUTO) {
            // A confidence of 1.0 is fixed here; the other results carry the complexity score
            // instead.
            return new SelectionResult(
                explicitOverride,
                SelectionReason.ANNOTATION_OVERRIDE,
                1.0,
                "Explicit @Variant annotation"
            );
        }

        // 2. Analyze task complexity
        TaskComplexityAnalyzer.ComplexityResult complexity = complexityAnalyzer.analyze(taskDescription);
        AgentVariant complexitySuggested = complexityAnalyzer.suggestVariant(complexity);

        // 3. Check budget constraints
        if (budget != null && !budget.canAfford(complexitySuggested)) {
            // This may return the suggested variant unchanged when MINI is the suggestion, since
            // MINI is never downgraded further. The reason is still BUDGET_CONSTRAINT.
            AgentVariant downgraded = downgradeForBudget(complexitySuggested);
            return new SelectionResult(
                downgraded,
                SelectionReason.BUDGET_CONSTRAINT,
                complexity.score(),
                "Budget limit requires " + downgraded
            );
        }

        // 4. Apply user preference
        if (preference != null && preference != VariantPreference.BALANCED) {
            AgentVariant preferred = applyPreference(complexitySuggested, preference);
            // A preference that cannot move the variant, such as QUALITY on HIGH, falls through to
            // learning rather than returning USER_PREFERENCE.
            if (preferred != complexitySuggested && (budget == null || budget.canAfford(preferred))) {
                return new SelectionResult(
                    preferred,
                    SelectionReason.USER_PREFERENCE,
                    complexity.score(),
                    preference.getDescription()
                );
            }
        }

        // 5. Apply learned patterns (if enabled and have history)
        if (learningEnabled && hasSignificantHistory()) {
            AgentVariant learned = applyLearning(complexitySuggested, complexity);
            if (learned != complexitySuggested && (budget == null || budget.canAfford(learned))) {
                return new SelectionResult(
                    learned,
                    SelectionReason.LEARNED_PATTERN,
                    complexity.score(),
                    "Historical performance suggests " + learned
                );
            }
        }

        // Default to complexity-based suggestion
        return new SelectionResult(
            complexitySuggested,
            SelectionReason.COMPLEXITY_ANALYSIS,
            complexity.score(),
            complexity.reasoning()
        );
    }

    /**
     * Records a successful task completion.
     *
     * @param variant the variant used
     * @param tokensUsed tokens consumed
     */
    public void recordSuccess(AgentVariant variant, int tokensUsed) {
        // AUTO results are ignored, so they update neither the stats nor the budget.
        if (variant == AgentVariant.AUTO) return;

        VariantStats variantStats = stats.get(variant);
        if (variantStats != null) {
            variantStats.recordSuccess(tokensUsed);
        }

        if (budget != null) {
            // The budget is charged even when the variant has no stats entry.
            budget.consume(tokensUsed);
        }
    }

    /**
     * Records a failed task completion.
     *
     * @param variant the variant used
     * @param tokensUsed tokens consumed before failure
     */
    public void recordFailure(AgentVariant variant, int tokensUsed) {
        if (variant == AgentVariant.AUTO) return;

        VariantStats variantStats = stats.get(variant);
        if (variantStats != null) {
            variantStats.recordFailure(tokensUsed);
        }

        // Failed calls also count against the budget.
        if (budget != null) {
            budget.consume(tokensUsed);
        }
    }

    /**
     * Gets statistics for a variant.
     *
     * @param variant the variant to query
     * @return variant statistics
     */
    public VariantStats getStats(AgentVariant variant) {
        // Returns null for AUTO, which is never tracked.
        return stats.get(variant);
    }

    /**
     * Gets all statistics.
     *
     * @return map of variant to statistics
     */
    public Map<AgentVariant, VariantStats> getAllStats() {
        // Returns a shallow copy: the map can be changed freely, but the VariantStats values are
        // the live counters.
        return new HashMap<>(stats);
    }

    /**
     * Gets remaining budget (if configured).
     *
     * @return remaining tokens, or -1 if no budget set
     */
    public long getRemainingBudget() {
        return budget != null ? budget.getRemaining() : -1;
    }

    /**
     * Resets all statistics.
     */
    public void resetStats() {
        // Clears only the per-variant counters; the budget's consumed tokens are kept.
        stats.values().forEach(VariantStats::reset);
    }

    // --- Private Helpers ---

    private AgentVariant downgradeForBudget(AgentVariant suggested) {
        // Downgrade based on estimated cost
        if (suggested == AgentVariant.HIGH && !budget.canAfford(AgentVariant.HIGH)) {
            // Check if MEDIUM is affordable
            if (budget.canAfford(AgentVariant.MEDIUM)) {
                return AgentVariant.MEDIUM;
            }
            return AgentVariant.MINI;
        }
        if (suggested == AgentVariant.MEDIUM && !budget.canAfford(AgentVariant.MEDIUM)) {
            return AgentVariant.MINI;
        }
        return suggested;
    }

    /**
     * SPEED and COST behave the same, both stepping one tier down.
     */
    private AgentVariant applyPreference(AgentVariant suggested, VariantPreference pref) {
        return switch (pref) {
            case QUALITY -> upgradeVariant(suggested);
            case SPEED -> downgradeVariant(suggested);
            case COST -> downgradeVariant(suggested);
            case BALANCED -> suggested;
        };
    }

    /**
     * Saturates at HIGH. AUTO maps to MEDIUM, the same tier VariantSpec uses for AUTO.
     */
    private AgentVariant upgradeVariant(AgentVariant variant) {
        return switch (variant) {
            case MINI -> AgentVariant.MEDIUM;
            case MEDIUM -> AgentVariant.HIGH;
            case HIGH -> AgentVariant.HIGH;
            case AUTO -> AgentVariant.MEDIUM;
        };
    }

    /**
     * Saturates at MINI. AUTO maps to MEDIUM, not MINI.
     */
    private AgentVariant downgradeVariant(AgentVariant variant) {
        return switch (variant) {
            case MINI -> AgentVariant.MINI;
            case MEDIUM -> AgentVariant.MINI;
            case HIGH -> AgentVariant.MEDIUM;
            case AUTO -> AgentVariant.MEDIUM;
        };
    }

    /**
     * Sums calls across every variant, so 10 calls on MINI alone enable learning for HIGH
     * suggestions too; applyLearning then checks the suggested variant's own count.
     */
    private boolean hasSignificantHistory() {
        int totalCalls = stats.values().stream()
            .mapToInt(s -> s.getTotalCalls())
            .sum();
        return totalCalls >= 10;
    }

    private AgentVariant applyLearning(AgentVariant suggested, TaskComplexityAnalyzer.ComplexityResult complexity) {
        VariantStats suggestedStats = stats.get(suggested);
        // At least 5 calls on this variant are needed before its rate is trusted. With no calls
        // the rate would read 1.0 and could wrongly trigger a downgrade.
        if (suggestedStats == null || suggestedStats.getTotalCalls() < 5) {
            return suggested;
        }

        double successRate = suggestedStats.getSuccessRate();

        // If success rate is low, suggest upgrade
        if (successRate < 0.7 && suggested != AgentVariant.HIGH) {
            return upgradeVariant(suggested);
        }

        // If success rate is very high and task is simple, suggest downgrade
        if (successRate > 0.95 && complexity.isSimple() && suggested != AgentVariant.MINI) {
            return downgradeVariant(suggested);
        }

        return suggested;
    }

    // --- Inner Classes ---

    /**
     * Result of variant selection.
     *
     * @param variant the selected variant
     * @param reason the reason for selection
     * @param confidenceScore confidence in the selection
     * @param reasoning human-readable explanation
     */
    public record SelectionResult(
        AgentVariant variant,
        SelectionReason reason,
        double confidenceScore,
        String reasoning
    ) {
        /**
         * @return true if this was an explicit override
         */
        public boolean wasOverridden() {
            return reason == SelectionReason.ANNOTATION_OVERRIDE;
        }

        /**
         * @return true if budget constrained the selection
         */
        public boolean wasBudgetConstrained() {
            return reason == SelectionReason.BUDGET_CONSTRAINT;
        }
    }

    /**
     * Reason for variant selection.
     */
    public enum SelectionReason {
        /** Explicit @Variant annotation */
        ANNOTATION_OVERRIDE,
        /** Based on task complexity analysis */
        COMPLEXITY_ANALYSIS,
        /** Downgraded due to budget constraints */
        BUDGET_CONSTRAINT,
        /** User has quality/speed preference */
        USER_PREFERENCE,
        /** Based on learned patterns from history */
        LEARNED_PATTERN
    }

    /**
     * User preference for variant selection.
     */
    public enum VariantPreference {
        /** Prioritize quality over speed/cost */
        QUALITY("Prioritize quality"),
        /** Prioritize speed over quality/cost */
        SPEED("Prioritize speed"),
        /** Prioritize cost savings */
        COST("Prioritize cost savings"),
        /** Balanced approach */
        BALANCED("Balanced quality/speed/cost");

        final String description;

        VariantPreference(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Budget tracker for API usage.
     */
    public static class TokenBudget {
        /**
         * There is no check on the limit; a limit of 0 makes getUsagePercent divide by zero,
         * giving NaN or Infinity.
         */
        private final long limit;
        private final AtomicLong consumed = new AtomicLong(0);

        // Estimated token usage per variant
        private static final Map<AgentVariant, Integer> ESTIMATED_TOKENS = Map.of(
            AgentVariant.HIGH, 4000,
            AgentVariant.MEDIUM, 2000,
            AgentVariant.MINI, 500
        );

        public TokenBudget(long limit) {
            this.limit = limit;
        }

        /**
         * Checks if the budget can afford a variant.
         *
         * @param variant the variant to check
         * @return true if affordable
         */
        public boolean canAfford(AgentVariant variant) {
            int estimated = ESTIMATED_TOKENS.getOrDefault(variant, 2000);
            // This is a read-then-compare with no reservation, so concurrent callers can each pass
            // before any of them consumes tokens. Example: with limit 10000 and 7000 consumed,
            // 7000 + 4000 = 11000 > 10000, so HIGH is refused, but 7000 + 2000 = 9000 allows
            // MEDIUM.
            return consumed.get() + estimated <= limit;
        }

        /**
         * Records token consumption.
         *
         * @param tokens tokens consumed
         */
        public void consume(int tokens) {
            // Accepts any int, so actual usage can push consumed past the limit.
            consumed.addAndGet(tokens);
        }

        /**
         * @return remaining budget
         */
        public long getRemaining() {
            // Clamped at 0 because consumed can exceed the limit.
            return Math.max(0, limit - consumed.get());
        }

        /**
         * @return budget utilization percentage
         */
        public double getUsagePercent() {
            return (consumed.get() * 100.0) / limit;
        }

        /**
         * Resets consumed tokens.
         */
        public void reset() {
            consumed.set(0);
        }
    }

    /**
     * Statistics tracker for a variant.
     */
    public static class VariantStats {
        private final AtomicInteger successCount = new AtomicInteger(0);
        private final AtomicInteger failureCount = new AtomicInteger(0);
        private final AtomicLong totalTokens = new AtomicLong(0);

        void recordSuccess(int tokens) {
            successCount.incrementAndGet();
            totalTokens.addAndGet(tokens);
        }

        void recordFailure(int tokens) {
            failureCount.incrementAndGet();
            totalTokens.addAndGet(tokens);
        }

        void reset() {
            successCount.set(0);
            failureCount.set(0);
            totalTokens.set(0);
        }

        public int getSuccessCount() {
            return successCount.get();
        }

        public int getFailureCount() {
            return failureCount.get();
        }

        public int getTotalCalls() {
            // Both counters are read separately, so the sum can be momentarily inconsistent during
            // concurrent updates.
            return successCount.get() + failureCount.get();
        }

        public long getTotalTokens() {
            return totalTokens.get();
        }

        public double getSuccessRate() {
            int total = getTotalCalls();
            // With no calls the rate is 1.0, an optimistic default; applyLearning guards it with a
            // minimum call count.
            return total == 0 ? 1.0 : (double) successCount.get() / total;
        }

        public double getAverageTokens() {
            int total = getTotalCalls();
            return total == 0 ? 0.0 : (double) totalTokens.get() / total;
        }
    }

    /**
     * Builder for VariantSelector configuration.
     */
    public static class Builder {
        private TaskComplexityAnalyzer complexityAnalyzer;
        private TokenBudget budget;
        /**
         * Defaults to BALANCED with learning on. Setting the preference to null is also treated as
         * BALANCED in select().
         */
        private VariantPreference preference = VariantPreference.BALANCED;
        private boolean learningEnabled = true;

        public Builder withAnalyzer(TaskComplexityAnalyzer analyzer) {
            this.complexityAnalyzer = analyzer;
            return this;
        }

        public Builder withBudget(TokenBudget budget) {
            this.budget = budget;
            return this;
        }

        /**
         * Replaces any budget set by withBudget; the last call wins. Nothing here resets the
         * budget daily.
         */
        public Builder withDailyLimit(long dailyLimit) {
            this.budget = new TokenBudget(dailyLimit);
            return this;
        }

        public Builder withPreference(VariantPreference preference) {
            this.preference = preference;
            return this;
        }

        public Builder withLearning(boolean enabled) {
            this.learningEnabled = enabled;
            return this;
        }

        public VariantSelector build() {
            return new VariantSelector(this);
        }
    }
}
