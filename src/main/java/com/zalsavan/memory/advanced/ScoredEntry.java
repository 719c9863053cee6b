package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.Objects;

/**
 * A {@link MemoryEntry} paired with a retrieval score.
 *
 * <p>The concrete scoring scheme depends on the index that produced the
 * result (e.g. cosine similarity for vector search, BM25 for lexical
 * search); higher always means more relevant within a single index.
 */
public record ScoredEntry(MemoryEntry entry, double score) {

    public ScoredEntry {
        // Only entry is checked; score is a primitive and takes any double, including NaN.
        Objects.requireNonNull(entry, "entry");
    }
}
