package com.zalsavan.memory.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple sliding window strategy that keeps the most recent messages.
 *
 * <p>This strategy preserves the most recent N messages that fit within the
 * available token budget. System prompts can optionally be preserved at
 * the beginning of the history.
 *
 * <p>Algorithm:
 * <ol>
 *   <li>Optionally preserve system prompt at start</li>
 *   <li>Work backwards from most recent message</li>
 *   <li>Keep messages until budget exhausted</li>
 *   <li>Ensure at least minMessagesToKeep are included</li>
 * </ol>
 *
 * <p>Example:
 * <pre>{@code
 * MemoryStrategy strategy = SlidingWindowStrategy.builder()
 *     .preserveSystemPrompt(true)
 *     .preservePairs(true)
 *     .build();
 *
 * TokenBudget budget = TokenBudget.builder().build();
 *
 * List<Map<String, Object>> optimized = strategy.apply(history, budget);
 * }</pre>
 */
public class SlidingWindowStrategy implements MemoryStrategy {

    private static final Logger logger = LoggerFactory.getLogger(SlidingWindowStrategy.class);

    private final boolean preserveSystemPrompt;
    private final boolean preservePairs;

    private SlidingWindowStrategy(Builder builder) {
        this.preserveSystemPrompt = builder.preserveSystemPrompt;
        this.preservePairs = builder.preservePairs;
    }

    /**
     * Create a new builder for SlidingWindowStrategy.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<Map<String, Object>> apply(List<Map<String, Object>> history, TokenBudget budget) {
        if (history == null || history.isEmpty()) {
            return new ArrayList<>();
        }

        int maxTokens = budget.getHistoryBudget();
        int currentTokens = estimateTokens(history);

        // If within budget, return as-is
        if (currentTokens <= maxTokens) {
            logger.debug("History within budget: {} <= {} tokens", currentTokens, maxTokens);
            return new ArrayList<>(history);
        }

        logger.debug("Applying sliding window: {} tokens -> {} max", currentTokens, maxTokens);

        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> systemMessages = new ArrayList<>();
        List<Map<String, Object>> conversationMessages = new ArrayList<>();

        // Separate system messages from conversation
        for (Map<String, Object> msg : history) {
            String role = (String) msg.get("role");
            // With preservation off, system messages compete for space like any other message and
            // may be dropped.
            if ("system".equals(role) && preserveSystemPrompt) {
                systemMessages.add(msg);
            } else {
                conversationMessages.add(msg);
            }
        }

        // Calculate system message tokens
        int systemTokens = estimateTokens(systemMessages);
        int remainingBudget = maxTokens - systemTokens;

        // If system messages alone fill the budget, no conversation messages are returned at all.
        if (remainingBudget <= 0) {
            logger.warn("System messages exceed budget, truncating");
            // Keeps system messages from the start until the next one would overflow, so the
            // result may be empty.
            return truncateMessages(systemMessages, maxTokens);
        }

        // Select conversation messages from most recent backwards
        List<Map<String, Object>> selectedMessages = new ArrayList<>();
        int tokenSum = 0;

        // Pairing walks from the end in steps of two, so the pairs line up with the last message.
        // With an odd count the oldest message goes into a one-message group.
        if (preservePairs && conversationMessages.size() > 1) {
            // Try to keep user-assistant pairs together
            for (int i = conversationMessages.size() - 1; i >= 0; i -= 2) {
                List<Map<String, Object>> pair = new ArrayList<>();
                pair.add(conversationMessages.get(i));
                if (i > 0) {
                    pair.add(0, conversationMessages.get(i - 1));
                }

                int pairTokens = estimateTokens(pair);
                if (tokenSum + pairTokens > remainingBudget) {
                    // Stops at the first group that does not fit, so older, smaller groups are not
                    // tried. The kept window stays contiguous.
                    break;
                }

                selectedMessages.addAll(0, pair);
                tokenSum += pairTokens;
            }
        } else {
            // Select message by message
            for (int i = conversationMessages.size() - 1; i >= 0; i--) {
                Map<String, Object> msg = conversationMessages.get(i);
                int msgTokens = estimateTokens(msg);
                if (tokenSum + msgTokens > remainingBudget) {
                    break;
                }
                selectedMessages.add(0, msg);
                tokenSum += msgTokens;
            }
        }

        // Ensure minimum messages
        if (selectedMessages.isEmpty() && !conversationMessages.isEmpty()) {
            // Always keep at least the last message
            selectedMessages.add(conversationMessages.get(conversationMessages.size() - 1));
        }

        // The minimum is enforced without regard to tokens, so the result can exceed the budget.
        // Growth is limited by the number of conversation messages.
        while (selectedMessages.size() < budget.getMinMessagesToKeep()
                && selectedMessages.size() < conversationMessages.size()) {
            // Expand backwards to meet minimum
            int idx = conversationMessages.size() - selectedMessages.size() - 1;
            if (idx < 0) break;
            selectedMessages.add(0, conversationMessages.get(idx));
        }

        // Build final result
        result.addAll(systemMessages);
        result.addAll(selectedMessages);

        // tokenSum leaves out messages added by the minimum-count rule, so the logged total can be
        // lower than the actual one.
        logger.info("Sliding window: {} -> {} messages ({} tokens)",
                history.size(), result.size(), systemTokens + tokenSum);

        return result;
    }

    @Override
    public String getName() {
        return "SlidingWindow";
    }

    @Override
    public String getDescription() {
        return "Keeps the most recent messages within the token budget";
    }

    /**
     * Truncate messages to fit budget.
     */
    private List<Map<String, Object>> truncateMessages(List<Map<String, Object>> messages, int maxTokens) {
        List<Map<String, Object>> result = new ArrayList<>();
        int tokens = 0;

        for (Map<String, Object> msg : messages) {
            int msgTokens = estimateTokens(msg);
            // Stops at the first message that does not fit, keeping a prefix rather than skipping
            // ahead to smaller messages.
            if (tokens + msgTokens > maxTokens) {
                break;
            }
            result.add(msg);
            tokens += msgTokens;
        }

        return result;
    }

    /**
     * Builder for SlidingWindowStrategy.
     */
    public static class Builder {
        private boolean preserveSystemPrompt = true;
        private boolean preservePairs = true;

        /**
         * Set whether to preserve system prompts.
         *
         * @param preserve true to keep system prompt, false to treat it as a conversation message
         * @return this builder
         */
        public Builder preserveSystemPrompt(boolean preserve) {
            this.preserveSystemPrompt = preserve;
            return this;
        }

        /**
         * Set whether to keep user-assistant message pairs together.
         *
         * @param preserve true to keep pairs together (default: true)
         * @return this builder
         */
        public Builder preservePairs(boolean preserve) {
            this.preservePairs = preserve;
            return this;
        }

        /**
         * Build the SlidingWindowStrategy.
         *
         * @return a new SlidingWindowStrategy instance
         */
        public SlidingWindowStrategy build() {
            return new SlidingWindowStrategy(this);
        }
    }
}
