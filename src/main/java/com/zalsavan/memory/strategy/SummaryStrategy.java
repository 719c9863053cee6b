/*
 * Shrinks a chat history to a token budget by replacing older conversation messages with a single
 * summary message, while keeping system messages and the most recent turns unchanged. apply first
 * checks the whole history against the budget and returns a copy if it already fits. Otherwise it
 * splits off system messages, keeps the newest conversation messages, and passes the older ones to
 * the pluggable summarizer. The result is ordered as system messages, then the summary, then the
 * recent messages. The builder fixes all settings at construction, and the static factories supply
 * the extractive and LLM-backed summarizers.
 */
package com.zalsavan.memory.strategy;

import com.zalsavan.llm.ChatRequest;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memory strategy that summarizes old messages to compress history.
 * 
 * <p>When history exceeds budget, summarizes older messages into a compact
 * representation, preserving recent messages intact.</p>
 * 
 * <p>The summarizer is a pluggable function, allowing integration with any LLM
 * or even simple extractive summarization.</p>
 * 
 * @see MemoryStrategy
 */
public class SummaryStrategy implements MemoryStrategy {
    private static final Logger logger = LoggerFactory.getLogger(SummaryStrategy.class);
    
    /**
     * Prepended to whatever text the summarizer returns, so the summary message's content always
     * starts with this marker even when the summary is empty.
     */
    private static final String DEFAULT_SUMMARY_PREFIX = "[Previous conversation summary]: ";
    private static final String DEFAULT_SUMMARY_PROMPT = "Summarize the following conversation in a concise paragraph. Focus on key topics, decisions, and important context:\n\n";
    
    /**
     * Receives only the older messages that fall outside the recent window, and is never called
     * with an empty list.
     */
    private final Function<List<Map<String, Object>>, String> summarizer;
    private final String summaryPrefix;
    private final int keepRecentMessages;
    private final int summaryTargetTokens;
    /**
     * When false, system messages are treated as ordinary conversation, so they can be summarized
     * away or kept only if they fall among the most recent messages.
     */
    private final boolean preserveSystemPrompt;
    
    private SummaryStrategy(Builder builder) {
        this.summarizer = builder.summarizer;
        this.summaryPrefix = builder.summaryPrefix;
        this.keepRecentMessages = builder.keepRecentMessages;
        this.summaryTargetTokens = builder.summaryTargetTokens;
        this.preserveSystemPrompt = builder.preserveSystemPrompt;
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    @Override
    public List<Map<String, Object>> apply(List<Map<String, Object>> history, TokenBudget budget) {
        // Both null and empty input give a new mutable empty list, so callers can always add to
        // the result.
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
        
        logger.debug("Applying summary strategy: {} tokens -> {} max", currentTokens, maxTokens);
        
        List<Map<String, Object>> result = new ArrayList<>();
        
        // Separate system messages from conversation
        List<Map<String, Object>> systemMessages = new ArrayList<>();
        List<Map<String, Object>> conversationMessages = new ArrayList<>();
        
        // Relative order is kept within each group, but system messages are moved ahead of all
        // conversation messages in the output.
        for (Map<String, Object> msg : history) {
            String role = (String) msg.get("role");
            if ("system".equals(role) && preserveSystemPrompt) {
                systemMessages.add(msg);
            } else {
                conversationMessages.add(msg);
            }
        }
        
        // Add system prompts first
        int systemTokens = estimateTokens(systemMessages);
        int remainingBudget = maxTokens - systemTokens;
        
        // When system messages alone fill the budget, every conversation message is dropped and no
        // summary is made.
        if (remainingBudget <= 0) {
            logger.warn("System messages exceed budget");
            result.addAll(systemMessages);
            return result;
        }
        
        // Keep recent messages intact
        int recentToKeep = Math.min(keepRecentMessages, conversationMessages.size());
        // For example, with 10 conversation messages and keepRecentMessages 4, this keeps indexes
        // 6 to 9 and leaves indexes 0 to 5 to be summarized.
        List<Map<String, Object>> recentMessages = new ArrayList<>(
            conversationMessages.subList(
                conversationMessages.size() - recentToKeep, 
                conversationMessages.size()
            )
        );
        int recentTokens = estimateTokens(recentMessages);
        
        // If recent messages exceed remaining budget, fallback to simple sliding window
        if (recentTokens > remainingBudget) {
            logger.debug("Recent messages exceed budget, using sliding window fallback");
            // The fallback runs a default sliding window over the original history, including
            // system messages, not over the split lists.
            return new SlidingWindowStrategy.Builder().build().apply(history, budget);
        }
        
        // Summarize older messages
        List<Map<String, Object>> toSummarize = new ArrayList<>(
            conversationMessages.subList(0, conversationMessages.size() - recentToKeep)
        );
        
        // This is empty when the conversation has no more messages than keepRecentMessages, and in
        // that case no summary message is added.
        if (!toSummarize.isEmpty()) {
            // The summary's length is not measured against the remaining budget, so the result can
            // still be larger than maxTokens.
            String summary = summarizer.apply(toSummarize);
            Map<String, Object> summaryMessage = new LinkedHashMap<>();
            summaryMessage.put("role", "system");
            summaryMessage.put("content", summaryPrefix + summary);
            // Flags the inserted message so that later processing can tell it apart from a real
            // system prompt.
            summaryMessage.put("_summary", true);
            
            result.addAll(systemMessages);
            result.add(summaryMessage);
            result.addAll(recentMessages);
            
            logger.info("Summarized {} messages into {} tokens, kept {} recent", 
                toSummarize.size(), estimateTokens(summaryMessage), recentToKeep);
        } else {
            result.addAll(systemMessages);
            result.addAll(recentMessages);
        }
        
        return result;
    }
    
    @Override
    public String getName() {
        return "Summary";
    }
    
    @Override
    public String getDescription() {
        return "Summarizes old messages to compress conversation history";
    }
    
    /**
     * Default extractive summarizer - takes key sentences.
     * This is a simple fallback; production use should integrate with an LLM.
     */
    public static Function<List<Map<String, Object>>, String> extractiveSummarizer() {
        // Builds a summary by taking the opening sentence of each message, scanning from the
        // oldest message forward.
        return messages -> {
            StringBuilder summary = new StringBuilder();
            int maxSentences = 5;
            int count = 0;
            
            for (Map<String, Object> msg : messages) {
                // Only messages that contributed a sentence count toward the limit, so skipped
                // messages do not use up any of the five slots.
                if (count >= maxSentences) break;
                
                Object content = msg.get("content");
                if (content != null) {
                    String text = content.toString();
                    // Take first sentence of each message
                    int endIdx = text.indexOf('.');
                    // A message is used only if its first period is at index 1 to 99. For example,
                    // "Hi. How are you." gives "Hi.", but text with no period, a leading period,
                    // or a first period beyond index 99 is skipped.
                    if (endIdx > 0 && endIdx < 100) {
                        summary.append(text, 0, endIdx + 1).append(" ");
                        count++;
                    }
                }
            }
            
            // Trimming removes the trailing space left by the last append, and the result is an
            // empty string if no message qualified.
            return summary.toString().trim();
        };
    }
    
    /**
     * Create a summarizer that uses an LLM client.
     * 
     * @param llm the LLM client to use for summarization
     * @return a summarizer function
     */
    public static Function<List<Map<String, Object>>, String> llmSummarizer(LLMClient llm) {
        // Each message with content becomes one line of the form "role: content"; messages with
        // null content are left out.
        return messages -> {
            // Build conversation text
            StringBuilder conversation = new StringBuilder();
            for (Map<String, Object> msg : messages) {
                String role = (String) msg.get("role");
                Object content = msg.get("content");
                if (content != null) {
                    conversation.append(role).append(": ").append(content).append("\n");
                }
            }
            
            // Call LLM for summary
            try {
                // The whole transcript is sent as a single request after the fixed instruction
                // prompt, and the reply's content is used as the summary.
                return llm.chat(ChatRequest.of(DEFAULT_SUMMARY_PROMPT + conversation)).getContent();
            } catch (Exception e) {
                logger.debug("LLM summarization failed, falling back to extractive: {}", e.getMessage());
                // Any failure in the call falls back to the extractive summarizer on the same
                // messages, so summarization does not throw because of the LLM.
                return extractiveSummarizer().apply(messages);
            }
        };
    }
    
    public static class Builder {
        /**
         * With the default settings, the strategy keeps the last 4 conversation messages,
         * preserves system messages, and summarizes extractively.
         */
        private Function<List<Map<String, Object>>, String> summarizer = extractiveSummarizer();
        private String summaryPrefix = DEFAULT_SUMMARY_PREFIX;
        private int keepRecentMessages = 4;
        private int summaryTargetTokens = 200;
        private boolean preserveSystemPrompt = true;
        
        public Builder summarizer(Function<List<Map<String, Object>>, String> summarizer) {
            this.summarizer = summarizer;
            return this;
        }
        
        /**
         * Wraps the client with llmSummarizer, which replaces any summarizer function set earlier;
         * the last summarizer call wins.
         */
        public Builder summarizer(LLMClient llm) {
            this.summarizer = llmSummarizer(llm);
            return this;
        }
        
        public Builder summaryPrefix(String prefix) {
            this.summaryPrefix = prefix;
            return this;
        }
        
        public Builder keepRecentMessages(int count) {
            this.keepRecentMessages = count;
            return this;
        }
        
        public Builder summaryTargetTokens(int tokens) {
            this.summaryTargetTokens = tokens;
            return this;
        }
        
        public Builder preserveSystemPrompt(boolean preserve) {
            this.preserveSystemPrompt = preserve;
            return this;
        }
        
        public SummaryStrategy build() {
            return new SummaryStrategy(this);
        }
    }
}
