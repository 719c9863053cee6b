package com.zalsavan.memory;

import com.zalsavan.annotations.MemorySpec;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating MemoryStore instances based on declarative configuration.
 * <p>
 * Maps {@link MemoryConfig} attributes to the appropriate store implementation,
 * wrapping with capacity enforcement and pruning strategies as needed.
 * <p>
 * Provider-backed stores (Redis, Database) are discovered via {@link ServiceLoader},
 * allowing optional modules to be loaded at startup without compile-time coupling.
 * When no provider is available, falls back to {@link InMemoryStore}.
 */
public final class MemoryStoreFactory {

    private static final Logger logger = LoggerFactory.getLogger(MemoryStoreFactory.class);

    private MemoryStoreFactory() {
    }

    /**
     * Create a MemoryStore from a {@link MemorySpec} annotation value.
     */
    public static MemoryStore create(MemorySpec config) {
        if (config == null) {
            // A null annotation gives an unbounded in-memory store.
            return createDefault();
        }
        return create(MemoryConfig.from(config));
    }

    /**
     * Create a MemoryStore from a {@link MemoryConfig}.
     */
    public static MemoryStore create(MemoryConfig config) {
        if (config == null) {
            // A null config also gives an unbounded in-memory store.
            return createDefault();
        }

        MemorySpec.MemoryType type = config.type();
        MemorySpec.Persistence persistence = config.persistence();
        int capacity = config.capacity();
        MemorySpec.PruneStrategy pruneStrategy = config.pruneStrategy();
        int maxContextTokens = config.maxContextTokens();
        boolean summarizeOnPrune = config.summarizeOnPrune();

        logger.debug("Creating MemoryStore: type={}, persistence={}, capacity={}, prune={}, summarize={}",
                type, persistence, capacity, pruneStrategy, summarizeOnPrune);

        // 1. Create base store based on persistence backend
        MemoryStore baseStore = createBaseStore(persistence, config.connectionUrl());

        // 2. Wrap with summarization if enabled or SUMMARIZE strategy is used
        boolean summarize = summarizeOnPrune || pruneStrategy == MemorySpec.PruneStrategy.SUMMARIZE;
        if (summarize) {
            // Summarization is enabled by either the flag or the SUMMARIZE strategy.
            baseStore = new SummarizingMemoryStore(baseStore, capacity);
            logger.info("Enabled summarization on prune for memory store");
        }

        // 3. Wrap with capacity-aware store if capacity is set
        if (capacity > 0) {
            baseStore = new CapacityAwareMemoryStore(baseStore, capacity, pruneStrategy, summarize);
        }

        // 4. Wrap with token-aware store if token limit is set
        if (maxContextTokens > 0) {
            baseStore = new TokenAwareMemoryStore(baseStore, maxContextTokens);
        }

        logger.info("Created MemoryStore: {} with persistence={}",
                baseStore.getClass().getSimpleName(), persistence);

        return baseStore;
    }

    /**
     * Create a default in-memory store with no capacity limits.
     */
    public static MemoryStore createDefault() {
        return new InMemoryStore();
    }

    private static MemoryStore createBaseStore(MemorySpec.Persistence persistence, String connectionUrl) {
        // A switch expression with no default, so adding a Persistence constant fails to compile
        // until it is handled here.
        return switch (persistence) {
            case IN_MEMORY -> new InMemoryStore();
            case FILE -> connectionUrl == null || connectionUrl.isBlank()
                    ? new FileMemoryStore() : new FileMemoryStore(java.nio.file.Path.of(connectionUrl));
            case REDIS -> createRedisStore(connectionUrl);
            case DATABASE -> createDatabaseStore(connectionUrl);
        };
    }

    private static MemoryStore createRedisStore(String connectionUrl) {
        return discoverStore("redis", connectionUrl);
    }

    private static MemoryStore createDatabaseStore(String connectionUrl) {
        return discoverStore("database", connectionUrl);
    }

    /**
     * Discover a MemoryStore provider by type hint from the ServiceLoader.
     * Scans all registered MemoryStore implementations and returns the first
     * whose class name contains the hint (case-insensitive).
     * Falls back to InMemoryStore if no matching provider is found.
     */
    private static MemoryStore discoverStore(String typeHint, String connectionUrl) {
        // A new loader is created on every call, so providers are instantiated afresh each time.
        // The first provider whose simple name contains the hint is returned.
        ServiceLoader<MemoryStore> loader = ServiceLoader.load(MemoryStore.class);
        for (MemoryStore provider : loader) {
            String name = provider.getClass().getSimpleName().toLowerCase(Locale.ROOT);
            // This is a substring match on the lowercased simple name, so a hint of "redis"
            // matches any class whose name contains "Redis".
            if (name.contains(typeHint)) {
                logger.info("Discovered {} MemoryStore provider: {}", typeHint, provider.getClass().getName());
                return provider;
            }
        }
        logger.info("No {} MemoryStore provider on classpath, using in-memory fallback", typeHint);
        // A missing provider is not an error: the store silently loses persistence and falls back
        // to memory, with only an info log to show it.
        return new InMemoryStore();
    }

    /**
     * MemoryStore wrapper that enforces capacity limits and applies pruning strategies.
     */
    private static class CapacityAwareMemoryStore extends AbstractMemoryStore {

        private final MemoryStore delegate;
        private final int capacity;
        private final MemorySpec.PruneStrategy pruneStrategy;
        private final boolean summarize;

        CapacityAwareMemoryStore(MemoryStore delegate, int capacity, MemorySpec.PruneStrategy pruneStrategy) {
            this(delegate, capacity, pruneStrategy, false);
        }

        CapacityAwareMemoryStore(MemoryStore delegate, int capacity, MemorySpec.PruneStrategy pruneStrategy, boolean summarize) {
            this.delegate = delegate;
            this.capacity = capacity;
            this.pruneStrategy = pruneStrategy;
            this.summarize = summarize;
        }

        @Override
        public void init(String agentId) {
            delegate.init(agentId);
        }

        @Override
        public void addMessage(String role, String content) {
            // The add and the capacity check run under one lock hold, so no other add on this
            // wrapper can slip in between them.
            lock.lock();
            try {
                delegate.addMessage(role, content);
                enforceCapacity();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void addMessage(Map<String, Object> message) {
            lock.lock();
            try {
                delegate.addMessage(message);
                enforceCapacity();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public List<Map<String, Object>> getHistory() {
            return delegate.getHistory();
        }

        @Override
        public List<Map<String, Object>> getRecentHistory(int limit) {
            return delegate.getRecentHistory(limit);
        }

        @Override
        public List<String> search(String query, int limit) {
            return delegate.search(query, limit);
        }

        @Override
        public int size() {
            // The size comes from the full history, so it includes a summary entry when the
            // delegate is a summarizing store.
            return getHistory().size();
        }

        @Override
        public void clear() {
            delegate.clear();
        }

        @Override
        public void prune(int maxTokens) {
            delegate.prune(maxTokens);
        }

        private void enforceCapacity() {
            // NONE never trims, even when capacity is set, so the history can grow past it.
            if (pruneStrategy == MemorySpec.PruneStrategy.NONE) {
                return;
            }

            List<Map<String, Object>> history = delegate.getHistory();
            // Messages at or under capacity need no work. The check runs after every add, so at
            // most a few messages are over when pruning starts.
            if (history.size() <= capacity) {
                return;
            }

            // If summarization is enabled and we have a SummarizingMemoryStore, use it
            if (summarize && delegate instanceof SummarizingMemoryStore summarizingStore) {
                summarizingStore.summarizeOldMessages();
                // After summarization, check if we still need to prune
                history = delegate.getHistory();
                if (history.size() <= capacity) {
                    return;
                }
                // If still over capacity after summarization, fall back to sliding window
                logger.debug("History still over capacity after summarization ({}/{}), falling back to sliding window",
                        history.size(), capacity);
                pruneSlidingWindow(history);
                return;
            }

            switch (pruneStrategy) {
                case SLIDING_WINDOW -> pruneSlidingWindow(history);
                // The capacity is turned into a token budget for the delegate: capacity 50 passes
                // 5000 to prune.
                case TOKEN_LIMIT -> delegate.prune(capacity * 100);
                case SUMMARIZE -> {
                    // Fallback: if SummarizingMemoryStore not available, use sliding window
                    if (delegate instanceof SummarizingMemoryStore summarizingStore) {
                        summarizingStore.summarizeOldMessages();
                    } else {
                        logger.debug("SUMMARIZE strategy requires SummarizingMemoryStore, using sliding window");
                        pruneSlidingWindow(history);
                    }
                }
                case RELEVANCE -> pruneByRelevance(history);
                default -> { }
            }
        }

        private void pruneSlidingWindow(List<Map<String, Object>> history) {
            int excess = history.size() - capacity;
            if (excess <= 0) return;

            logger.debug("Capacity exceeded ({}/{}), pruning {} oldest messages",
                    history.size(), capacity, excess);

            // Clear and re-add only the most recent messages
            delegate.clear();
            // The sublist is a view of the list fetched before clear(), so it still holds the old
            // entries after the delegate is emptied. With 12 messages and capacity 10, excess is 2
            // and messages 2..11 are re-added.
            List<Map<String, Object>> recent = history.subList(excess, history.size());
            for (Map<String, Object> msg : recent) {
                delegate.addMessage(msg);
            }
        }

        /**
         * Evict the lowest-scoring messages via TF-IDF scoring against the newest
         * (just-added) message, instead of by position. Ties are broken by original
         * index, so older messages are evicted first.
         */
        private void pruneByRelevance(List<Map<String, Object>> history) {
            int excess = history.size() - capacity;
            if (excess <= 0) return;

            List<String> documents = new ArrayList<>(history.size());
            for (Map<String, Object> msg : history) {
                Object content = msg.get("content");
                // Messages without String content score as an empty document, which keeps
                // documents aligned index-for-index with history.
                documents.add(content instanceof String s ? s : "");
            }
            // The newest message is the query every message is scored against, so history is never
            // empty here: excess > 0 means at least one message exists.
            double[] scores = tfIdfRelevanceScores(documents, documents.get(documents.size() - 1));

            Integer[] byEvictionOrder = new Integer[history.size()];
            for (int i = 0; i < byEvictionOrder.length; i++) {
                byEvictionOrder[i] = i;
            }
            // Ascending score, then ascending index, so the first excess entries are the least
            // relevant and, among equal scores, the oldest. With scores [0.2, 0.2, 0.9] and excess
            // 1, index 0 is evicted.
            Arrays.sort(byEvictionOrder, (idxA, idxB) -> {
                int byScore = Double.compare(scores[idxA], scores[idxB]);
                return byScore != 0 ? byScore : Integer.compare(idxA, idxB);
            });
            // A set of indices rather than a sublist, so the re-add loop below can test membership
            // while walking history in its original order.
            Set<Integer> evicted = new HashSet<>(
                    Arrays.asList(byEvictionOrder).subList(0, excess));

            logger.debug("Capacity exceeded ({}/{}), pruning {} least relevant messages",
                    history.size(), capacity, excess);

            // Clear and re-add only the messages that were not evicted, keeping their order.
            delegate.clear();
            for (int i = 0; i < history.size(); i++) {
                if (!evicted.contains(i)) {
                    delegate.addMessage(history.get(i));
                }
            }
        }
    }

    /**
     * MemoryStore wrapper that summarizes old messages when capacity is exceeded.
     * <p>
     * When the store exceeds capacity, older messages are condensed into a summary
     * message that preserves context while reducing token usage.
     */
    private static class SummarizingMemoryStore extends AbstractMemoryStore {

        private static final int RECENT_WINDOW_SIZE = 10;
        private static final int SUMMARIZE_BATCH_SIZE = 20;

        private final MemoryStore delegate;
        private final int capacity;
        private Map<String, Object> currentSummary;

        SummarizingMemoryStore(MemoryStore delegate, int capacity) {
            this.delegate = delegate;
            this.capacity = capacity;
            this.currentSummary = null;
        }

        @Override
        public void init(String agentId) {
            delegate.init(agentId);
        }

        @Override
        public void addMessage(String role, String content) {
            lock.lock();
            try {
                delegate.addMessage(role, content);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void addMessage(Map<String, Object> message) {
            lock.lock();
            try {
                delegate.addMessage(message);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public List<Map<String, Object>> getHistory() {
            lock.lock();
            try {
                List<Map<String, Object>> history = new ArrayList<>();
                // Prepend summary if it exists
                if (currentSummary != null) {
                    history.add(currentSummary);
                }
                history.addAll(delegate.getHistory());
                // The summary, when present, is always the first entry, ahead of the delegate's
                // messages.
                return history;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public List<Map<String, Object>> getRecentHistory(int limit) {
            return delegate.getRecentHistory(limit);
        }

        @Override
        public List<String> search(String query, int limit) {
            return delegate.search(query, limit);
        }

        @Override
        public int size() {
            return getHistory().size();
        }

        @Override
        public void clear() {
            delegate.clear();
            // Clearing also drops the summary, so no stale context survives a reset.
            currentSummary = null;
        }

        @Override
        public void prune(int maxTokens) {
            delegate.prune(maxTokens);
        }

        /**
         * Summarize old messages when the store exceeds capacity.
         * Keeps recent messages verbatim, replaces older ones with a summary.
         */
        public void summarizeOldMessages() {
            lock.lock();
            try {
                summarizeOldMessagesInternal();
            } finally {
                lock.unlock();
            }
        }

        private void summarizeOldMessagesInternal() {
            // Only summarize once enough messages exist beyond the recent window
            List<Map<String, Object>> history = delegate.getHistory();
            // The existing summary counts as one message, so repeated summarizing sees the same
            // size as a caller of getHistory.
            int effectiveSize = history.size() + (currentSummary != null ? 1 : 0);
            int recentWindow = recentWindowSize();
            // With capacity 30, window 10 and batch 20, summarizing starts only once the effective
            // size is above 30.
            if (effectiveSize <= recentWindow + summarizeBatchSize(recentWindow)) {
                logger.debug("Not enough messages to summarize (history size: {})", history.size());
                return;
            }

            // Take all messages older than the recent window for summarization (preserving order)
            int summarizeEnd = history.size() - recentWindow;
            // A view of the list fetched above, which stays valid after the delegate is cleared
            // below.
            List<Map<String, Object>> toSummarize = history.subList(0, summarizeEnd);

            // Generate summary text
            String summaryText = generateSummary(toSummarize);

            // Create or update summary message
            Map<String, Object> summaryMessage = new LinkedHashMap<>();
            summaryMessage.put("role", "system");
            summaryMessage.put("content", "[CONVERSATION SUMMARY]\n" + summaryText);
            summaryMessage.put("_summarized_count", toSummarize.size());
            summaryMessage.put("_summarized_at", Instant.now().toString());

            // A later summary appends to the earlier one rather than replacing it, and the
            // summarized count accumulates, so no earlier context is lost.
            if (currentSummary != null) {
                // Merge with existing summary
                String existingSummary = (String) currentSummary.get("content");
                // Summaries built here always store an Integer count, so this cast holds for them.
                int existingCount = (Integer) currentSummary.getOrDefault("_summarized_count", 0);
                summaryMessage.put("content", existingSummary + "\n\n[ADDITIONAL CONTEXT]\n" + summaryText);
                summaryMessage.put("_summarized_count", existingCount + toSummarize.size());
            }

            // The summary is set before the delegate is cleared and refilled, and both happen
            // under the lock, so readers never see the old messages and the new summary together.
            currentSummary = summaryMessage;

            // Remove summarized messages from delegate and keep only recent ones
            delegate.clear();
            List<Map<String, Object>> recentMessages = history.subList(summarizeEnd, history.size());
            for (Map<String, Object> msg : recentMessages) {
                delegate.addMessage(msg);
            }

            logger.info("Summarized {} messages, kept {} recent messages",
                    toSummarize.size(), recentMessages.size());
        }

        /**
         * Size of the recent-message window we always keep verbatim. Scales with the
         * configured capacity so stores smaller than the default window still summarize,
         * and never swallows the whole history (which would leave nothing to summarize).
         */
        private int recentWindowSize() {
            // Capacity 4 gives a window of 2, and capacity 100 gives 10. The window is never below
            // 1, even when capacity is 0 or 1.
            return Math.max(1, Math.min(RECENT_WINDOW_SIZE, capacity / 2));
        }

        /**
         * Number of old messages that must exist beyond the recent window before a
         * summary is made. Scales with the configured capacity and is at least one.
         */
        private int summarizeBatchSize(int recentWindow) {
            // Capacity 30 with window 10 gives 20, and capacity 4 with window 2 gives 2. The lower
            // bound of 1 applies when capacity is no larger than the window.
            return Math.max(1, Math.min(SUMMARIZE_BATCH_SIZE, capacity - recentWindow));
        }

        private String generateSummary(List<Map<String, Object>> messages) {
            StringBuilder summary = new StringBuilder();
            int userMessages = 0;
            int assistantMessages = 0;
            Set<String> topics = new LinkedHashSet<>();

            for (Map<String, Object> msg : messages) {
                // String.valueOf turns a missing role or content into the text "null", so such
                // messages fall into neither count but still count toward the total.
                String role = String.valueOf(msg.get("role"));
                String content = String.valueOf(msg.get("content"));

                if ("user".equals(role)) {
                    userMessages++;
                    // Extract first sentence as topic hint
                    String firstSentence = extractFirstSentence(content);
                    if (!firstSentence.isEmpty()) {
                        // LinkedHashSet drops repeated first sentences while keeping the order
                        // they were first seen.
                        topics.add(firstSentence);
                    }
                } else if ("assistant".equals(role)) {
                    assistantMessages++;
                }
            }

            summary.append("Previous conversation contained ")
                    .append(messages.size())
                    .append(" messages (")
                    .append(userMessages).append(" user, ")
                    .append(assistantMessages).append(" assistant).\n\n");

            if (!topics.isEmpty()) {
                summary.append("Topics discussed:\n");
                int count = 0;
                for (String topic : topics) {
                    // At most five topics are listed. The remainder is reported as a count: seven
                    // topics print five lines plus "... and 2 more topics".
                    if (count >= 5) {
                        summary.append("- ... and ").append(topics.size() - 5).append(" more topics\n");
                        break;
                    }
                    summary.append("- ").append(topic).append("\n");
                    count++;
                }
            }

            return summary.toString();
        }

        private String extractFirstSentence(String text) {
            if (text == null || text.isEmpty()) {
                return "";
            }
            // The first '.' wins even when a '?' or '!' appears earlier, and the search falls back
            // to '?' and then '!' only when the earlier marks are absent.
            int end = text.indexOf('.');
            if (end == -1) end = text.indexOf('?');
            if (end == -1) end = text.indexOf('!');
            // Text with no sentence mark is cut at 100 characters. Because end + 1 is capped at
            // the length, a shorter text is kept whole.
            if (end == -1) end = Math.min(100, text.length());
            return text.substring(0, Math.min(end + 1, text.length())).trim();
        }
    }

    /**
     * MemoryStore wrapper that enforces token budget limits.
     */
    private static class TokenAwareMemoryStore extends AbstractMemoryStore {

        private final MemoryStore delegate;
        private final int maxTokens;

        TokenAwareMemoryStore(MemoryStore delegate, int maxTokens) {
            this.delegate = delegate;
            this.maxTokens = maxTokens;
        }

        @Override
        public void init(String agentId) {
            delegate.init(agentId);
        }

        @Override
        public void addMessage(String role, String content) {
            lock.lock();
            try {
                delegate.addMessage(role, content);
                // Every add is followed by a prune to the configured token budget, so the delegate
                // is brought back within the limit after each message.
                delegate.prune(maxTokens);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void addMessage(Map<String, Object> message) {
            lock.lock();
            try {
                delegate.addMessage(message);
                delegate.prune(maxTokens);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public List<Map<String, Object>> getHistory() {
            return delegate.getHistory();
        }

        @Override
        public List<Map<String, Object>> getRecentHistory(int limit) {
            return delegate.getRecentHistory(limit);
        }

        @Override
        public List<String> search(String query, int limit) {
            return delegate.search(query, limit);
        }

        @Override
        public int size() {
            return getHistory().size();
        }

        @Override
        public void clear() {
            delegate.clear();
        }

        @Override
        public void prune(int maxTokens) {
            // An explicit prune uses the caller's budget, not the configured maxTokens.
            delegate.prune(maxTokens);
        }

        public int getMaxTokens() {
            return maxTokens;
        }
    }
}
