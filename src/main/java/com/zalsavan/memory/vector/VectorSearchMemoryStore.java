package com.zalsavan.memory.vector;

import com.zalsavan.memory.MemoryStore;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.advanced.VectorMemoryStore;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link MemoryStore} decorator that adds a semantic recall layer.
 *
 * <p>It does not replace anything: each turn is delegated to the wrapped base
 * store and, in addition, the message content is added to a
 * {@link VectorMemoryStore}. {@link #search} returns the contents of the turns
 * the vector store ranks highest for the query.
 *
 * <p>The index is rebuilt the moment history is replaced or pruned, so recall
 * only covers turns still held by the base store.
 */
public final class VectorSearchMemoryStore implements MemoryStore {

    /**
     * The base store remains the source of truth for history. The vector layer is derived from it
     * and rebuilt when history changes.
     */
    private final MemoryStore delegate;
    private final VectorMemoryStore vectors;
    /**
     * Gives each indexed entry its own id. It restarts at 1 after clear or reindex, so ids are
     * only unique within the current index.
     */
    private final AtomicLong sequence = new AtomicLong();

    public VectorSearchMemoryStore(MemoryStore delegate, VectorMemoryStore vectors) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.vectors = Objects.requireNonNull(vectors, "vectors");
    }

    /** The semantic layer. */
    VectorMemoryStore vectors() {
        return vectors;
    }

    @Override
    public void init(String agentId) {
        delegate.init(agentId);
    }

    @Override
    public void addMessage(String role, String content) {
        delegate.addMessage(role, content);
        // The delegate is written first, so a failure there leaves nothing indexed for the turn.
        index(content);
    }

    @Override
    public void addMessage(Map<String, Object> message) {
        delegate.addMessage(message);
        // Only the content key is indexed. Non-string content is indexed through String.valueOf.
        Object content = message.get("content");
        if (content != null) {
            index(String.valueOf(content));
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
    public void clear() {
        delegate.clear();
        vectors.clear();
        sequence.set(0);
    }

    @Override
    public void prune(int maxTokens) {
        // Pruning may drop any turns, so the whole index is rebuilt from whatever history remains.
        delegate.prune(maxTokens);
        reindex(delegate.getHistory());
    }

    @Override
    public void replaceHistory(List<Map<String, Object>> newHistory) {
        delegate.replaceHistory(newHistory);
        // The index is rebuilt from the list passed in, not from what the delegate holds after
        // replacement.
        reindex(newHistory);
    }

    @Override
    public List<String> search(String query, int limit) {
        List<ScoredEntry> hits = vectors.search(query, limit);
        List<String> contents = new ArrayList<>(hits.size());
        for (ScoredEntry hit : hits) {
            contents.add(hit.entry().content());
        }
        // Hits keep the vector store's order. Callers get a list they cannot modify.
        return List.copyOf(contents);
    }

    private void reindex(List<Map<String, Object>> history) {
        vectors.clear();
        sequence.set(0);
        for (Map<String, Object> message : history) {
            Object content = message.get("content");
            if (content != null) {
                index(String.valueOf(content));
            }
        }
    }

    private void index(String content) {
        // Null or blank content is skipped, so it never takes a sequence number.
        if (content == null || content.isBlank()) {
            return;
        }
        String id = "msg-" + sequence.incrementAndGet();
        vectors.add(new MemoryEntry(id, content, MemoryTier.WORKING));
    }
}
