package com.zalsavan.memory.strategy;

/**
 * Token budget configuration for memory management.
 *
 * <p>Defines token allocation strategy for the context window, including:
 * <ul>
 *   <li>Total context window size</li>
 *   <li>System prompt reservation</li>
 *   <li>Current message reservation</li>
 *   <li>Tool definition reservation</li>
 *   <li>Response reservation</li>
 *   <li>History allocation = Total - System - Current - Tools - Response</li>
 * </ul>
 *
 * <p>Example usage:
 * <pre>{@code
 * TokenBudget budget = TokenBudget.builder()
 *     .totalContextWindow(8192)
 *     .systemPromptReserve(500)
 *     .responseReserve(2000)
 *     .build();
 *
 * // History gets remaining tokens
 * int historyBudget = budget.getHistoryBudget(); // 5192
 * }</pre>
 */
public class TokenBudget {

    private final int totalContextWindow;
    private final int systemPromptReserve;
    private final int currentMessageEstimate;
    private final int toolDefinitionEstimate;
    private final int responseReserve;
    private final boolean preserveSystemPrompt;
    private final boolean preserveLastUserMessage;
    private final int minMessagesToKeep;

    private TokenBudget(Builder builder) {
        this.totalContextWindow = builder.totalContextWindow;
        this.systemPromptReserve = builder.systemPromptReserve;
        this.currentMessageEstimate = builder.currentMessageEstimate;
        this.toolDefinitionEstimate = builder.toolDefinitionEstimate;
        this.responseReserve = builder.responseReserve;
        this.preserveSystemPrompt = builder.preserveSystemPrompt;
        this.preserveLastUserMessage = builder.preserveLastUserMessage;
        this.minMessagesToKeep = builder.minMessagesToKeep;
    }

    /**
     * Creates a new builder.
     *
     * @return A new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gets the token budget available for history messages.
     *
     * @return History budget in tokens
     */
    public int getHistoryBudget() {
        // Every reserve is subtracted from the total and the result clamped at zero, so
        // over-committed reserves yield 0 rather than a negative budget. With builder defaults:
        // 8192 - 500 - 500 - 0 - 2000 = 5192.
        return Math.max(0, totalContextWindow
            - systemPromptReserve
            - currentMessageEstimate
            - toolDefinitionEstimate
            - responseReserve);
    }

    /**
     * Creates a simple token budget from a max tokens value.
     * Reserves nothing for the system prompt or the response; the current
     * message keeps its default estimate.
     *
     * @param maxHistoryTokens Maximum tokens for history
     * @return Configured token budget
     */
    public static TokenBudget withHistoryLimit(int maxHistoryTokens) {
        // The 500 extra tokens cover the current-message default, so the history budget is
        // maxHistoryTokens.
        return builder()
            .totalContextWindow(maxHistoryTokens + 500)  // Total = history + current-message default
            .responseReserve(0)
            .systemPromptReserve(0)
            .build();
    }

    /**
     * Creates a token budget for a specific model's context window.
     *
     * @param modelContextWindow The model's total context window
     * @return Configured token budget with appropriate reserves
     */
    public static TokenBudget forModel(int modelContextWindow) {
        // Tool definitions keep their default of 0. With a window of 8192 the response reserve is
        // 2048 and history gets 8192 - 500 - 500 - 2048 = 5144.
        return builder()
            .totalContextWindow(modelContextWindow)
            .systemPromptReserve(500)
            .currentMessageEstimate(500)
            .responseReserve(modelContextWindow / 4)  // 25% for response
            .build();
    }

    // Getters

    public int getTotalContextWindow() { return totalContextWindow; }
    public int getSystemPromptReserve() { return systemPromptReserve; }
    public int getCurrentMessageEstimate() { return currentMessageEstimate; }
    public int getToolDefinitionEstimate() { return toolDefinitionEstimate; }
    public int getResponseReserve() { return responseReserve; }
    public boolean isPreserveSystemPrompt() { return preserveSystemPrompt; }
    public boolean isPreserveLastUserMessage() { return preserveLastUserMessage; }
    public int getMinMessagesToKeep() { return minMessagesToKeep; }

    /**
     * Builder for TokenBudget.
     */
    public static class Builder {
        /**
         * These defaults apply to every budget unless overridden, and the static factories rely on
         * them. No setter checks for negative values.
         */
        private int totalContextWindow = 8192;
        private int systemPromptReserve = 500;
        private int currentMessageEstimate = 500;
        private int toolDefinitionEstimate = 0;
        private int responseReserve = 2000;
        /**
         * Stored only. Nothing in this class acts on the preserve flags or the minimum message
         * count.
         */
        private boolean preserveSystemPrompt = true;
        private boolean preserveLastUserMessage = true;
        private int minMessagesToKeep = 2;

        /**
         * Sets the total context window size.
         *
         * @param tokens Total context window in tokens
         * @return this builder
         */
        public Builder totalContextWindow(int tokens) {
            this.totalContextWindow = tokens;
            return this;
        }

        /**
         * Sets the reserved tokens for system prompt.
         *
         * @param tokens Tokens reserved for system prompt
         * @return this builder
         */
        public Builder systemPromptReserve(int tokens) {
            this.systemPromptReserve = tokens;
            return this;
        }

        /**
         * Sets the estimated tokens for current message.
         *
         * @param tokens Estimated tokens for current message
         * @return this builder
         */
        public Builder currentMessageEstimate(int tokens) {
            this.currentMessageEstimate = tokens;
            return this;
        }

        /**
         * Sets the estimated tokens for tool definitions.
         *
         * @param tokens Estimated tokens for tools
         * @return this builder
         */
        public Builder toolDefinitionEstimate(int tokens) {
            this.toolDefinitionEstimate = tokens;
            return this;
        }

        /**
         * Sets the reserved tokens for response generation.
         *
         * @param tokens Tokens reserved for response
         * @return this builder
         */
        public Builder responseReserve(int tokens) {
            this.responseReserve = tokens;
            return this;
        }

        /**
         * Sets whether to always preserve system prompt on compaction.
         *
         * @param preserve True to preserve system prompt
         * @return this builder
         */
        public Builder preserveSystemPrompt(boolean preserve) {
            this.preserveSystemPrompt = preserve;
            return this;
        }

        /**
         * Sets whether to always preserve the last user message.
         *
         * @param preserve True to preserve last user message
         * @return this builder
         */
        public Builder preserveLastUserMessage(boolean preserve) {
            this.preserveLastUserMessage = preserve;
            return this;
        }

        /**
         * Sets minimum number of messages to keep after compaction.
         *
         * @param min Minimum messages to retain
         * @return this builder
         */
        public Builder minMessagesToKeep(int min) {
            this.minMessagesToKeep = min;
            return this;
        }

        /**
         * Builds the TokenBudget.
         *
         * @return Configured token budget
         */
        public TokenBudget build() {
            return new TokenBudget(this);
        }
    }

    @Override
    public String toString() {
        // Only some fields are printed. The history budget is computed on each call rather than
        // stored.
        return "TokenBudget{" +
            "total=" + totalContextWindow +
            ", historyBudget=" + getHistoryBudget() +
            ", systemReserve=" + systemPromptReserve +
            ", responseReserve=" + responseReserve +
            '}';
    }
}
