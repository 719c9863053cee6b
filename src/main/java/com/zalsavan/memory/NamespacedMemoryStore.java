package com.zalsavan.memory;

import com.zalsavan.utils.TokenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Cross-agent memory sharing with TF-IDF relevance scoring.
 *
 * <p>Supports multiple namespaces, each identified by an
 * arbitrary string key. Any namespaces can be merged into a
 * combined history view for cross-agent awareness.
 *
 * <p>Internally uses per-namespace {@link LinkedList} data
 * structures, each guarded by its own {@link ReentrantLock}.
 * All modifications and reads acquire the namespace lock for
 * thread safety.
 *
 * <h3>Search Scoring (TF-IDF)</h3>
 *
 * <p>Search uses TF-IDF weighted scoring instead of simple
 * substring matching. Documents are ranked by their relevance
 * to the query using term frequency and inverse document
 * frequency.
 */
public class NamespacedMemoryStore extends AbstractMemoryStore {

    /**
     * Runs of whitespace and punctuation separate words, so "foo,bar" and "foo bar" give the same
     * terms; with the Unicode flag, letters outside ASCII stay inside words.
     */
    private static final Pattern WORD_SPLITTER =
            Pattern.compile("[\\s\\p{Punct}]+", Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * The map gives lock-free lookup and atomic creation of a namespace; each NamespaceData brings
     * its own lock, so work on different namespaces never contends.
     */
    private final ConcurrentHashMap<String, NamespaceData> namespaces;
    private final String defaultNamespace;

    /**
     * Create a store with the global namespace as default.
     */
    public NamespacedMemoryStore() {
        this(MemoryNamespace.GLOBAL);
    }

    /**
     * Create a store with the given default namespace.
     *
     * @param defaultNs the default namespace for operations
     *                  that do not specify one
     */
    public NamespacedMemoryStore(MemoryNamespace defaultNs) {
        Objects.requireNonNull(defaultNs, "defaultNs must not be null");
        this.namespaces = new ConcurrentHashMap<>();
        // Only the key string is kept; every no-namespace overload works under this key.
        this.defaultNamespace = defaultNs.toKey();
    }

    /**
     * Add a message to a specific namespace.
     *
     * @param namespace the target namespace key
     * @param role the message role
     * @param content the message content
     */
    public void addMessage(String namespace, String role,
                           String content) {
        Objects.requireNonNull(namespace,
                "namespace must not be null");
        // The namespace is created on the first write, whereas reads on an unknown key return
        // empty and create nothing.
        NamespaceData data = getOrCreateNamespace(namespace);
        data.lock.lock();
        try {
            Map<String, Object> message = new HashMap<>();
            message.put("role", role);
            message.put("content", content);
            data.history.add(message);
        } finally {
            data.lock.unlock();
        }
    }

    /**
     * Add a pre-built message map to a specific namespace.
     *
     * @param namespace the target namespace key
     * @param message the message map to add
     */
    public void addMessage(String namespace, Map<String, Object> message) {
        Objects.requireNonNull(namespace,
                "namespace must not be null");
        NamespaceData data = getOrCreateNamespace(namespace);
        data.lock.lock();
        try {
            // The map is copied, so later changes by the caller do not reach the stored history.
            data.history.add(new HashMap<>(message));
        } finally {
            data.lock.unlock();
        }
    }

    /**
     * Get the full conversation history for a namespace.
     *
     * @param namespace the namespace key
     * @return unmodifiable copy of the namespace history
     */
    public List<Map<String, Object>> getHistory(String namespace) {
        Objects.requireNonNull(namespace,
                "namespace must not be null");
        NamespaceData data = namespaces.get(namespace);
        if (data == null) {
            return List.of();
        }
        data.lock.lock();
        try {
            // The copy is taken under the lock, so callers receive a snapshot that later writes do
            // not change.
            return List.copyOf(data.history);
        } finally {
            data.lock.unlock();
        }
    }

    /**
     * Get the last N entries from a namespace's history.
     *
     * @param namespace the namespace key
     * @param limit maximum number of entries to return
     * @return unmodifiable list of recent messages
     */
    public List<Map<String, Object>> getRecentHistory(
            String namespace, int limit) {
        Objects.requireNonNull(namespace,
                "namespace must not be null");
        NamespaceData data = namespaces.get(namespace);
        if (data == null) {
            return List.of();
        }
        data.lock.lock();
        try {
            int size = data.history.size();
            // A limit equal to or above the size returns everything. A negative limit makes the
            // subList start past size and throws.
            if (size <= limit) {
                return List.copyOf(data.history);
            }
            // Copy the tail of the list
            return List.copyOf(
                    new ArrayList<>(data.history.subList(
                            size - limit, size)));
        } finally {
            data.lock.unlock();
        }
    }

    /**
     * Merge histories from multiple namespaces into a single
     * list.
     *
     * <p>Entries from each namespace are grouped together in
     * the order namespaces are specified. Within each namespace,
     * entries preserve their original order.
     *
     * <p>Locks are acquired in sorted key order to prevent
     * deadlock.
     *
     * @param namespaceKeys the namespace keys to merge
     * @return unmodifiable merged list
     */
    public List<Map<String, Object>> getMergedHistory(
            String... namespaceKeys) {
        // A null or empty key array gives an empty list before any lock is taken.
        if (namespaceKeys == null || namespaceKeys.length == 0) {
            return List.of();
        }

        // Collect data references and sort by key for lock ordering
        List<LockEntry> entries =
                collectLockEntries(namespaceKeys);

        // Lock all in sorted order to prevent deadlock
        for (LockEntry entry : entries) {
            // Every lock is held together, so the merged view is one consistent snapshot across
            // all namespaces. The sorted order means two merges over overlapping keys cannot each
            // hold a lock the other is waiting on.
            entry.data.lock.lock();
        }
        try {
            List<Map<String, Object>> merged = new ArrayList<>();
            // The output is built in caller order, not lock order. A key repeated by the caller
            // has its history added twice; collectLockEntries also lists that data twice, and the
            // reentrant lock is taken and released twice.
            for (String key : namespaceKeys) {
                NamespaceData data = namespaces.get(key);
                if (data != null) {
                    merged.addAll(data.history);
                }
            }
            return List.copyOf(merged);
        } finally {
            // Unlock in reverse order
            for (int i = entries.size() - 1; i >= 0; i--) {
                entries.get(i).data.lock.unlock();
            }
        }
    }

    /**
     * Search across namespaces by relevance, ranked using
     * TF-IDF scoring.
     *
     * <p>Collects all messages with string content from the
     * specified namespaces (or all namespaces), scores each
     * by relevance using TF-IDF weighting, and returns the
     * top results sorted by relevance descending.
     *
     * @param query the search query
     * @param limit maximum number of results
     * @param namespaceKeys namespaces to search (empty for all)
     * @return list of relevant message contents
     */
    public List<String> search(String query, int limit,
                                String... namespaceKeys) {
        if (query == null || query.isBlank()) {
            return List.of();
        }

        List<String> targetKeys;
        if (namespaceKeys == null || namespaceKeys.length == 0) {
            // The key set is copied at this moment, so a namespace created after this point is not
            // searched.
            targetKeys = new ArrayList<>(namespaces.keySet());
        } else {
            targetKeys = List.of(namespaceKeys);
        }

        // Collect all message contents
        List<String> allDocuments = new ArrayList<>();
        for (String key : targetKeys) {
            NamespaceData data = namespaces.get(key);
            if (data == null) {
                continue;
            }
            // Each namespace is locked in turn and never all at once, so the corpus need not be
            // one atomic snapshot across namespaces.
            data.lock.lock();
            try {
                for (Map<String, Object> msg : data.history) {
                    String content = extractContent(msg);
                    // Messages without String content are left out, so they never count toward
                    // document frequency.
                    if (!content.isEmpty()) {
                        allDocuments.add(content);
                    }
                }
            } finally {
                data.lock.unlock();
            }
        }

        if (allDocuments.isEmpty()) {
            return List.of();
        }

        // The IDF is computed over only the documents gathered here, so the same message can score
        // differently depending on which namespaces are searched.
        return rankByTfIdf(query, allDocuments, limit);
    }

    /**
     * Clear the conversation history for a namespace.
     *
     * @param namespace the namespace key to clear
     */
    public void clear(String namespace) {
        Objects.requireNonNull(namespace,
                "namespace must not be null");
        NamespaceData data = namespaces.get(namespace);
        if (data != null) {
            data.lock.lock();
            try {
                data.history.clear();
            } finally {
                data.lock.unlock();
            }
        }
    }

    /**
     * Prune a namespace's history to fit within a token budget.
     *
     * @param namespace the namespace key to prune
     * @param maxTokens maximum estimated token count to keep
     */
    public void prune(String namespace, int maxTokens) {
        Objects.requireNonNull(namespace,
                "namespace must not be null");
        NamespaceData data = namespaces.get(namespace);
        if (data == null) {
            return;
        }
        data.lock.lock();
        try {
            // The loop removes the oldest entries one at a time and re-estimates after each
            // removal, so it costs O(n) estimates. It stops early once the history fits; if even
            // one message is over budget, it empties the history.
            while (!data.history.isEmpty())  {
                int tokens = TokenUtils
                        .estimateHistoryTokens(data.history);
                if (tokens <= maxTokens) {
                    break;
                }
                data.history.removeFirst();
            }
        } finally {
            data.lock.unlock();
        }
    }

    /**
     * Get the number of messages in a namespace.
     *
     * @param namespace the namespace key
     * @return the message count
     */
    public int size(String namespace) {
        Objects.requireNonNull(namespace,
                "namespace must not be null");
        NamespaceData data = namespaces.get(namespace);
        if (data == null) {
            return 0;
        }
        data.lock.lock();
        try {
            return data.history.size();
        } finally {
            data.lock.unlock();
        }
    }

    /**
     * Get all namespace keys currently tracked by this store.
     *
     * @return unmodifiable set of namespace keys
     */
    public Set<String> getNamespaceKeys() {
        return Collections.unmodifiableSet(namespaces.keySet());
    }

    // --- MemoryStore interface delegates to default namespace ---

    @Override
    public void addMessage(String role, String content) {
        // The message is written to two places: the default namespace and the inherited base-class
        // history. Getters read only the namespace copy.
        addMessage(defaultNamespace, role, content);
        lock.lock();
        try {
            Map<String, Object> message = new HashMap<>();
            message.put("role", role);
            message.put("content", content);
            history.add(message);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addMessage(Map<String, Object> message) {
        // As with the role/content overload, the message is written to both the default namespace
        // and the inherited history.
        addMessage(defaultNamespace, message);
        lock.lock();
        try {
            history.add(new HashMap<>(message));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<Map<String, Object>> getHistory() {
        return getHistory(defaultNamespace);
    }

    @Override
    public List<Map<String, Object>> getRecentHistory(int limit) {
        return getRecentHistory(defaultNamespace, limit);
    }

    @Override
    public void clear() {
        // Both copies are cleared, so the namespace and the inherited history stay in step.
        clear(defaultNamespace);
        lock.lock();
        try {
            history.clear();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void prune(int maxTokens) {
        // The same token budget is applied to each copy separately.
        prune(defaultNamespace, maxTokens);
        lock.lock();
        try {
            while (!history.isEmpty()) {
                int tokens = TokenUtils.estimateHistoryTokens(
                        history);
                if (tokens <= maxTokens) {
                    break;
                }
                history.removeFirst();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<String> search(String query, int limit) {
        // Search covers only the default namespace, not every namespace.
        return search(query, limit, defaultNamespace);
    }

    // --- Internal helpers ---

    private NamespaceData getOrCreateNamespace(String key) {
        // computeIfAbsent is atomic, so racing first writers share one NamespaceData and one lock.
        return namespaces.computeIfAbsent(key,
                k -> new NamespaceData());
    }

    /**
     * Unknown keys are skipped, and so are keys whose namespace is created after this point. The
     * merge loop only adds data for keys whose locks are held here.
     */
    private List<LockEntry> collectLockEntries(
            String... keys) {
        List<LockEntry> entries = new ArrayList<>();
        for (String key : keys) {
            NamespaceData data = namespaces.get(key);
            if (data != null) {
                entries.add(new LockEntry(key, data));
            }
        }
        // All lockers sort the same way, by natural String order; this gives the global lock order
        // that prevents deadlock.
        entries.sort(
                (a, b) -> a.key.compareTo(b.key));
        return entries;
    }

    /**
     * Rank documents by TF-IDF relevance to the query.
     */
    private List<String> rankByTfIdf(String query,
                                      List<String> documents,
                                      int limit) {
        String[] queryTerms = tokenize(query);
        // A query made only of one-character tokens or punctuation matches nothing.
        if (queryTerms.length == 0) {
            return List.of();
        }

        // Compute document frequency for each term
        int docCount = documents.size();
        Map<String, Integer> docFrequency = new HashMap<>();
        List<Map<String, Integer>> termFrequencies =
                new ArrayList<>(docCount);

        for (String doc : documents) {
            String[] terms = tokenize(doc);
            Map<String, Integer> tf = new HashMap<>();
            for (String term : terms) {
                tf.merge(term, 1, Integer::sum);
            }
            termFrequencies.add(tf);
            // Document frequency counts each distinct term once per document, no matter how often
            // it repeats.
            for (String term : tf.keySet()) {
                docFrequency.merge(term, 1, Integer::sum);
            }
        }

        // Score each document
        List<ScoredDoc> scored =
                new ArrayList<>(docCount);
        for (int i = 0; i < docCount; i++) {
            double score = computeTfIdfScore(
                    queryTerms,
                    termFrequencies.get(i),
                    docFrequency, docCount);
            // Documents that share no query term are dropped, so fewer than limit results can come
            // back.
            if (score > 0.0) {
                scored.add(
                        new ScoredDoc(documents.get(i),
                                score));
            }
        }

        // Sort by score descending and take top N
        scored.sort(
                (a, b) -> Double.compare(b.score, a.score));
        // A limit of zero or less gives an empty list.
        int resultCount =
                Math.min(limit, scored.size());
        List<String> results =
                new ArrayList<>(resultCount);
        for (int i = 0; i < resultCount; i++) {
            results.add(scored.get(i).content);
        }
        return results;
    }

    /**
     * Compute TF-IDF score for a document given query terms.
     */
    private double computeTfIdfScore(
            String[] queryTerms,
            Map<String, Integer> docTf,
            Map<String, Integer> docFrequency,
            int totalDocs) {
        double score = 0.0;
        // A query term that appears twice is counted twice, so repeating a word adds weight to it.
        for (String qt : queryTerms) {
            int tf = docTf.getOrDefault(qt, 0);
            if (tf == 0) {
                continue;
            }
            int df = docFrequency.getOrDefault(qt, 0);
            // Log-weighted term frequency
            double tfWeight =
                    1.0 + Math.log(tf);
            // Inverse document frequency with smoothing
            double idf = Math.log(
                    (double) (totalDocs + 1) / (df + 1))
                    + 1.0;
            score += tfWeight * idf;
        }
        return score;
    }

    /**
     * Tokenize text into lowercase words.
     */
    private String[] tokenize(String text) {
        if (text == null || text.isBlank()) {
            return new String[0];
        }
        // The locale is ROOT so that lowercasing does not depend on the default locale. Leading
        // separators give an empty first token, and the length filter below removes it.
        String[] tokens = WORD_SPLITTER
                .split(text.toLowerCase(Locale.ROOT));
        // Filter out very short tokens (1 char)
        List<String> filtered = new ArrayList<>();
        for (String token : tokens) {
            if (token.length() >= 2) {
                filtered.add(token);
            }
        }
        return filtered.toArray(new String[0]);
    }

    /**
     * Extract string content from a message map.
     */
    private String extractContent(Map<String, Object> msg) {
        Object content = msg.get("content");
        // Non-String or missing content is treated as empty, so it is left out of search.
        return content instanceof String s ? s : "";
    }

    // --- Inner types ---

    private static final class NamespaceData {
        final LinkedList<Map<String, Object>> history =
                new LinkedList<>();
        final ReentrantLock lock = new ReentrantLock();
    }

    private record LockEntry(String key, NamespaceData data) {}

    private record ScoredDoc(String content, double score) {}
}
