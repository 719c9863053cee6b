package com.zalsavan.memory.strategy;

import com.zalsavan.context.assembler.TokenEstimator;
import com.zalsavan.memory.MemoryStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Three-tier context loader.
 *
 * <p>Implements progressive disclosure across three tiers:</p>
 * <ol>
 *   <li><strong>Tier 1 — Hot Data:</strong> Last N turns from working memory (always loaded).</li>
 *   <li><strong>Tier 2 — Summary:</strong> LLM-generated summary of older conversation.</li>
 *   <li><strong>Tier 3 — Search Results:</strong> Episodic memory search to fill remaining budget.</li>
 * </ol>
 *
 * <p>By default the token budget is split: 500 for summary, 300 for search results,
 * remainder for recent hot turns. This prevents any single tier from
 * monopolizing the context window.</p>
 *
 * @see LLMSummarizer
 */
public final class TieredContextLoader {
    
    private static final Logger logger = LoggerFactory.getLogger(TieredContextLoader.class);
    
    private final MemoryStore store;
    private final TierConfig config;
    private final LLMSummarizer summarizer;
    
    private TieredContextLoader(Builder builder) {
        this.store = Objects.requireNonNull(builder.store, "store must not be null");
        this.config = Objects.requireNonNull(builder.config, "config must not be null");
        this.summarizer = Objects.requireNonNull(builder.summarizer, "summarizer must not be null");
    }
    
    /**
     * Create a new builder for this loader.
     *
     * @return builder instance
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Load context using the three-tier strategy.
     *
     * <p>Loads history from the MemoryStore and processes it through all three tiers:
     * hot turns, summarization, and search results.</p>
     *
     * @param currentQuery the current query used to search relevant episodes (Tier 3)
     * @return loaded context with recent messages, optional summary, and relevant messages
     */
    public LoadedContext load(String currentQuery) {
        // The whole stored history is read on every call; nothing is cached between loads.
        List<Map<String, Object>> history = store.getHistory();
        
        if (history.isEmpty()) {
            logger.debug("Empty history, returning empty context");
            return new LoadedContext(List.of(), null, List.of(), 0);
        }
        
        // Tier 1: Hot data — last N turns (each turn = user + assistant = 2 messages)
        int recentMessageCount = config.recentTurnCount() * 2;
        // Always a copy, so the subList taken for the older span below does not depend on this
        // list.
        List<Map<String, Object>> recent = takeLast(history, recentMessageCount);
        int recentTokens = TokenEstimator.estimateMessages(recent);
        logger.debug("Tier 1 (recent): {} messages, ~{} tokens", recent.size(), recentTokens);
        
        // Tier 2: Summary of older turns
        int olderCount = history.size() - recent.size();
        String summary = null;
        int summaryTokens = 0;
        if (olderCount > 0) {
            // A view over the store's list, so it is only valid while the history is not changed
            // during summarization.
            List<Map<String, Object>> older = history.subList(0, olderCount);
            summary = summarizer.summarize(older);
            // A null summary counts as zero tokens, and the null then passes through to
            // LoadedContext as "no summary".
            summaryTokens = TokenEstimator.estimate(summary != null ? summary : "");
            
            // Enforce budget on summary
            if (summaryTokens > config.summaryTokenBudget() && summary != null) {
                summary = truncateToTokenBudget(summary, config.summaryTokenBudget());
                // The estimate is taken again after truncation because the added "..." and the cut
                // at a word boundary change the count.
                summaryTokens = TokenEstimator.estimate(summary);
            }
            logger.debug("Tier 2 (summary): {} older messages -> ~{} tokens", olderCount, summaryTokens);
        }
        
        // Tier 3: Search results for relevant episodic memory
        List<Map<String, Object>> relevant = List.of();
        int relevantTokens = 0;
        if (currentQuery != null && !currentQuery.isBlank()) {
            // Can go negative when recent plus summary already exceed the total; the clamp below
            // turns that into zero, which skips the search.
            int remainingBudget = config.totalTokenBudget() - recentTokens - summaryTokens;
            int searchBudget = Math.min(config.searchTokenBudget(), Math.max(0, remainingBudget));
            
            if (searchBudget > 0) {
                // A fixed five candidates are asked for, so a larger search budget still yields at
                // most five messages.
                List<String> searchResults = store.search(currentQuery, 5);
                // Convert string results to message maps, respecting budget
                relevant = convertSearchResults(searchResults, recent, searchBudget);
                // Counted after the "[Relevant past context]: " prefix has been added, so it can
                // slightly exceed the searchBudget checked during conversion.
                relevantTokens = TokenEstimator.estimateMessages(relevant);
                logger.debug("Tier 3 (search): {} relevant messages, ~{} tokens", relevant.size(), relevantTokens);
            }
        }
        
        int totalTokens = recentTokens + summaryTokens + relevantTokens;
        logger.info("TieredContextLoader: {} recent + {} summary + {} search = ~{} total tokens",
            recent.size(), summary != null ? 1 : 0, relevant.size(), totalTokens);
        
        return new LoadedContext(
            List.copyOf(recent),
            summary,
            List.copyOf(relevant),
            totalTokens
        );
    }
    
    /**
     * Take the last N elements from a list.
     */
    static List<Map<String, Object>> takeLast(List<Map<String, Object>> list, int n) {
        // Also covers n of zero or less: zero gives an empty copy, but a negative n returns the
        // whole list, since size is always greater than it.
        if (list.size() <= n) {
            return new ArrayList<>(list);
        }
        return new ArrayList<>(list.subList(list.size() - n, list.size()));
    }
    
    /**
     * Convert string search results into message maps, respecting token budget.
     * Filters out duplicates with recent messages.
     */
    private List<Map<String, Object>> convertSearchResults(
            List<String> searchResults,
            List<Map<String, Object>> recentMessages,
            int tokenBudget) {
        if (searchResults.isEmpty()) {
            return List.of();
        }
        
        // Build a set of content from recent messages for deduplication
        Set<String> recentContents = new HashSet<>();
        for (Map<String, Object> msg : recentMessages) {
            Object content = msg.get("content");
            if (content instanceof String s) {
                recentContents.add(s);
            }
        }
        
        // Convert to message maps, respecting budget
        List<Map<String, Object>> result = new ArrayList<>();
        int usedTokens = 0;
        
        for (String content : searchResults) {
            // Skip duplicates with recent messages
            if (recentContents.contains(content)) {
                continue;
            }
            
            int msgTokens = TokenEstimator.estimate(content);
            // Stops at the first result that does not fit rather than trying smaller later ones,
            // so search order decides what is kept.
            if (usedTokens + msgTokens > tokenBudget) {
                break;
            }
            
            Map<String, Object> msg = new LinkedHashMap<>();
            // Search hits go in as system messages with a prefix so they are not mistaken for real
            // conversation turns.
            msg.put("role", "system");
            msg.put("content", "[Relevant past context]: " + content);
            msg.put("_search_result", true);
            result.add(msg);
            usedTokens += msgTokens;
        }
        
        return result;
    }
    
    /**
     * Truncate text to fit within token budget.
     * Uses character-level truncation with ellipsis.
     */
    static String truncateToTokenBudget(String text, int tokenBudget) {
        int currentTokens = TokenEstimator.estimate(text);
        if (currentTokens <= tokenBudget) {
            return text;
        }
        
        // Estimate ratio and truncate
        int targetChars = tokenBudget * 4; // ~4 chars per token
        // The estimator can call text over budget even when the character target is longer than
        // the text, and then the text is returned unchanged rather than growing by "...".
        if (targetChars >= text.length()) {
            return text;
        }
        
        // Break at the last space before the limit, if any
        int cutPoint = text.lastIndexOf(' ', targetChars);
        // With no space before the limit, or only one at index 0, the cut is made mid-word at the
        // exact character target.
        if (cutPoint <= 0) {
            cutPoint = targetChars;
        }
        
        return text.substring(0, cutPoint) + "...";
    }
    
    // ========== Value Objects ==========
    
    /**
     * Configuration for the three-tier context loader.
     *
     * @param recentTurnCount number of recent turns to load fully (Tier 1)
     * @param summaryTokenBudget token budget for summary (Tier 2)
     * @param searchTokenBudget token budget for search results (Tier 3)
     * @param totalTokenBudget total token budget for all tiers combined
     */
    public record TierConfig(
        int recentTurnCount,
        int summaryTokenBudget,
        int searchTokenBudget,
        int totalTokenBudget
    ) {
        /**
         * Validates configuration.
         */
        public TierConfig {
            if (recentTurnCount < 0) {
                throw new IllegalArgumentException(
                    "recentTurnCount must be >= 0, was: " + recentTurnCount);
            }
            if (summaryTokenBudget < 0) {
                throw new IllegalArgumentException(
                    "summaryTokenBudget must be >= 0, was: " + summaryTokenBudget);
            }
            if (searchTokenBudget < 0) {
                throw new IllegalArgumentException(
                    "searchTokenBudget must be >= 0, was: " + searchTokenBudget);
            }
            // The total has to be positive while the per-tier budgets may be zero, and nothing
            // here checks that the tiers add up to no more than the total.
            if (totalTokenBudget <= 0) {
                throw new IllegalArgumentException(
                    "totalTokenBudget must be > 0, was: " + totalTokenBudget);
            }
        }
        
        /**
         * Default configuration.
         *
         * @return default config
         */
        public static TierConfig defaults() {
            return new TierConfig(5, 500, 300, 4000);
        }
    }
    
    /**
     * Result of three-tier context loading.
     *
     * @param recentMessages Tier 1 hot data — last N turns loaded fully
     * @param summary Tier 2 summary of older conversation (null if none)
     * @param relevantMessages Tier 3 search results from episodic memory
     * @param estimatedTokens total estimated tokens across all tiers
     */
    public record LoadedContext(
        List<Map<String, Object>> recentMessages,
        String summary,
        List<Map<String, Object>> relevantMessages,
        int estimatedTokens
    ) {
        /**
         * Combine all tiers into a single message list for prompt building.
         * Order: summary (system) + relevant (system) + recent messages.
         *
         * @return combined message list
         */
        public List<Map<String, Object>> toMessageList() {
            List<Map<String, Object>> result = new ArrayList<>();
            
            // Summary as system message (if present)
            if (summary != null && !summary.isBlank()) {
                // Built again on each call rather than stored, so every call returns a fresh
                // summary map.
                Map<String, Object> summaryMsg = new LinkedHashMap<>();
                summaryMsg.put("role", "system");
                summaryMsg.put("content", "[Conversation summary]: " + summary);
                summaryMsg.put("_summary", true);
                result.add(summaryMsg);
            }
            
            // Relevant past context
            result.addAll(relevantMessages);
            
            // Recent hot turns
            result.addAll(recentMessages);
            
            // The list itself is read-only, but the message maps inside it are the same objects
            // shared with this record.
            return Collections.unmodifiableList(result);
        }
    }
    
    /**
     * Abstraction for LLM-based summarization.
     *
     * <p>Implementations may use LLMClient, a simple extractive method,
     * or any other summarization strategy.</p>
     */
    @FunctionalInterface
    public interface LLMSummarizer {
        /**
         * Summarize a list of messages into a concise string.
         *
         * @param messages the messages to summarize
         * @return summary string, or null if summarization is not possible
         */
        String summarize(List<Map<String, Object>> messages);
    }
    
    // ========== Builder ==========
    
    /**
     * Builder for {@link TieredContextLoader}.
     */
    public static final class Builder {
        private MemoryStore store;
        private TierConfig config = TierConfig.defaults();
        private LLMSummarizer summarizer;
        
        private Builder() {}
        
        /**
         * Set the memory store.
         *
         * @param store the memory store (required)
         * @return this builder
         */
        public Builder store(MemoryStore store) {
            this.store = store;
            return this;
        }
        
        /**
         * Set the tier configuration.
         *
         * @param config tier config (default: TierConfig.defaults())
         * @return this builder
         */
        public Builder config(TierConfig config) {
            this.config = config;
            return this;
        }
        
        /**
         * Set the summarizer implementation.
         *
         * @param summarizer the LLM summarizer (required)
         * @return this builder
         */
        public Builder summarizer(LLMSummarizer summarizer) {
            this.summarizer = summarizer;
            return this;
        }
        
        /**
         * Build the loader.
         *
         * @return configured TieredContextLoader
         * @throws NullPointerException if required fields are missing
         */
        public TieredContextLoader build() {
            return new TieredContextLoader(this);
        }
    }
}
