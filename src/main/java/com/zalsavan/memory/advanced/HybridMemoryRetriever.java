package com.zalsavan.memory.advanced;

import java.util.List;
import java.util.Objects;

/**
 * Combines lexical and vector memory retrieval using reciprocal rank fusion.
 */
public final class HybridMemoryRetriever {

    /** Largest value whose threefold candidate pool still fits in an int. */
    private static final int MAX_SAFE_TOP_K = Integer.MAX_VALUE / 3;

    private final BM25Index bm25Index;
    private final VectorMemoryStore vectorStore;
    private final ReciprocalRankFusion rrf;

    public HybridMemoryRetriever(BM25Index bm25Index, VectorMemoryStore vectorStore) {
        this(bm25Index, vectorStore, new ReciprocalRankFusion());
    }

    public HybridMemoryRetriever(BM25Index bm25Index, VectorMemoryStore vectorStore, ReciprocalRankFusion rrf) {
        this.bm25Index = Objects.requireNonNull(bm25Index, "bm25Index");
        this.vectorStore = Objects.requireNonNull(vectorStore, "vectorStore");
        this.rrf = Objects.requireNonNull(rrf, "rrf");
    }

    /**
     * Searches both backends independently and returns fused results.
     */
    public List<ScoredEntry> search(String query, int topK) {
        // Each backend is asked for three times topK candidates so that fusion has overlap to draw
        // on. topK above MAX_SAFE_TOP_K overflows this int product.
        int candidates = topK * 3;
        List<ScoredEntry> bm25Results = bm25Index.search(query, candidates);
        List<ScoredEntry> vectorResults = vectorStore.search(query, candidates);
        // If topK is 0 or negative, BM25 returns nothing.
        return rrf.fuseNormalized(topK, bm25Results, vectorResults);
    }

    public int candidateCount() {
        long count = (long) bm25Index.size() + vectorStore.size();
        // The result is capped at MAX_SAFE_TOP_K, so passing it back as topK to search keeps topK
        // * 3 within int range.
        return (int) Math.min(count, MAX_SAFE_TOP_K);
    }
}
