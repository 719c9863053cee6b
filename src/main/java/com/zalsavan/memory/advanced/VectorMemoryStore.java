package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread-safe in-memory vector index for semantic retrieval, the dense twin of {@link BM25Index}.
 *
 * <p>Each entry's content is embedded with the given {@link EmbeddingFunction}; the first vector
 * fixes the dimension of the index (until {@link #clear}), and a vector of another length is
 * rejected with {@link EmbeddingDimensionMismatchException}. {@link #search} ranks entries by
 * cosine similarity to the embedded query, higher meaning closer.
 *
 * <p>Not final: {@link com.zalsavan.memory.vector.VectorStoreProvider} adapters for vector
 * databases return subclasses that override the four operations.
 */
public class VectorMemoryStore {

    /** Best first; equal scores ordered by ascending id, as in {@link BM25Index}. */
    private static final Comparator<ScoredEntry> BEST_FIRST =
            Comparator.comparingDouble(ScoredEntry::score).reversed()
                    .thenComparing(e -> e.entry().id());

    private final EmbeddingFunction embeddingFunction;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /** id -> indexed entry, in insertion order. */
    private final Map<String, Indexed> entries = new LinkedHashMap<>();
    /** Dimension fixed by the first vector; 0 while the index is empty of vectors. */
    private int dimension;

    public VectorMemoryStore(EmbeddingFunction embeddingFunction) {
        this.embeddingFunction = Objects.requireNonNull(embeddingFunction, "embeddingFunction");
    }

    /** Embeds and indexes the entry; re-adding an id replaces the earlier entry. */
    public void add(MemoryEntry entry) {
        Objects.requireNonNull(entry, "entry");
        // Embedding runs before the lock, so a slow model never blocks searches.
        float[] vector = embed(entry.content());
        lock.writeLock().lock();
        try {
            // A zero-length vector leaves the dimension at 0, so the next vector fixes it.
            if (dimension == 0) {
                dimension = vector.length;
            } else if (vector.length != dimension) {
                // Rejected before the put, so a mismatched entry is never stored and the index is
                // unchanged.
                throw new EmbeddingDimensionMismatchException(dimension, vector.length);
            }
            // Re-adding an existing id keeps its original insertion position in the LinkedHashMap.
            entries.put(entry.id(), new Indexed(entry, vector, norm(vector)));
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The {@code topK} entries most similar to {@code query} by cosine similarity, best first;
     * empty when the index is empty or {@code topK} is not positive.
     */
    public List<ScoredEntry> search(String query, int topK) {
        Objects.requireNonNull(query, "query");
        // Checked before embedding so an empty index costs no model call; the index can still
        // empty before the read lock, hence the second check.
        if (topK <= 0 || size() == 0) {
            return List.of();
        }
        float[] queryVector = embed(query);
        double queryNorm = norm(queryVector);
        List<ScoredEntry> scored = new ArrayList<>();
        lock.readLock().lock();
        try {
            if (entries.isEmpty()) {
                return List.of();
            }
            // Checked under the lock because a clear or a first add may change the dimension after
            // the query was embedded.
            if (queryVector.length != dimension) {
                throw new EmbeddingDimensionMismatchException(dimension, queryVector.length);
            }
            for (Indexed indexed : entries.values()) {
                scored.add(new ScoredEntry(indexed.entry(), cosine(queryVector, queryNorm, indexed)));
            }
        } finally {
            lock.readLock().unlock();
        }
        scored.sort(BEST_FIRST);
        // Copied because subList is a view of the local list; a topK above the count returns every
        // entry.
        return List.copyOf(scored.subList(0, Math.min(topK, scored.size())));
    }

    /** Number of indexed entries. */
    public int size() {
        lock.readLock().lock();
        try {
            return entries.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Drops every entry and frees the dimension for the next vector. */
    public void clear() {
        lock.writeLock().lock();
        try {
            entries.clear();
            dimension = 0;
        } finally {
            lock.writeLock().unlock();
        }
    }

    private float[] embed(String text) {
        return Objects.requireNonNull(embeddingFunction.embed(text), "embedding function returned null");
    }

    private static double norm(float[] vector) {
        double sum = 0.0;
        for (float value : vector) {
            // Summed in double to limit rounding; example: [3, 4] gives a norm of 5.
            sum += (double) value * value;
        }
        return Math.sqrt(sum);
    }

    /** A zero vector has no direction and scores 0 against everything. */
    private static double cosine(float[] query, double queryNorm, Indexed indexed) {
        // Avoids 0/0, which would score NaN.
        if (queryNorm == 0.0 || indexed.norm() == 0.0) {
            return 0.0;
        }
        double dot = 0.0;
        for (int i = 0; i < query.length; i++) {
            dot += (double) query[i] * indexed.vector()[i];
        }
        // The result lies in [-1, 1]; example: [1, 0] against [1, 1] gives 1/√2 ≈ 0.707.
        return dot / (queryNorm * indexed.norm());
    }

    private record Indexed(MemoryEntry entry, float[] vector, double norm) {}
}
