package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reciprocal Rank Fusion for hybrid memory retrieval.
 *
 * <p>Given multiple ranked lists of scored entries (e.g., BM25 results
 * and vector results), fuses them using RRF:
 *
 * <pre>
 *   score(d) = Σ 1 / (k + rank + 1)
 * </pre>
 *
 * where k is a constant (typically 60) and rank is the 0-based position
 * in the input list. Entries appearing in multiple lists have their
 * RRF scores summed, boosting documents that rank well in different
 * retrieval methods.
 */
public final class ReciprocalRankFusion {

    /** Default RRF constant k. */
    public static final int DEFAULT_K = 60;

    private final int k;

    public ReciprocalRankFusion() {
        this(DEFAULT_K);
    }

    public ReciprocalRankFusion(int k) {
        if (k <= 0) {
            throw new IllegalArgumentException("k must be positive: " + k);
        }
        this.k = k;
    }

    /**
     * Fuse multiple ranked result lists into a single fused ranking.
     *
     * @param topK        maximum number of fused results
     * @param rankedLists one or more lists of ScoredEntry, each presumed
     *                    to be pre-sorted by score descending (raw scores
     *                    from BM25 and vector search are NOT RRF scores —
     *                    only rank position is used here)
     * @return fused ranking of up to topK entries, sorted by RRF score descending
     */
    @SafeVarargs
    public final List<ScoredEntry> fuse(int topK, List<ScoredEntry>... rankedLists) {
        // Accumulate RRF scores: entry ID -> sum of 1/(k + rank + 1)
        Map<String, FusionAccumulator> accumulators = new LinkedHashMap<>();

        for (List<ScoredEntry> list : rankedLists) {
            for (int rank = 0; rank < list.size(); rank++) {
                ScoredEntry scored = list.get(rank);
                String id = scored.entry().id();
                // Only position counts here. With k=60, rank 0 contributes 1/61 and rank 1
                // contributes 1/62, whatever the raw scores are.
                double rrfScore = 1.0 / (k + rank + 1);
                // The first list containing an id supplies the MemoryEntry kept for it.
                // LinkedHashMap keeps first-seen order, and the stable sort then uses that order
                // to break score ties.
                accumulators.computeIfAbsent(id, _id -> new FusionAccumulator(scored.entry()))
                        .addScore(rrfScore);
            }
        }

        // Convert to fused results sorted by RRF score descending
        List<ScoredEntry> fused = new ArrayList<>(accumulators.size());
        for (FusionAccumulator acc : accumulators.values()) {
            fused.add(new ScoredEntry(acc.entry, acc.totalScore));
        }
        fused.sort(Comparator.comparingDouble(ScoredEntry::score).reversed());

        // A topK of 0 or less leaves the fused list unchanged, because this check only trims when
        // the size exceeds topK.
        if (fused.size() > topK) {
            fused = fused.subList(0, topK);
        }
        // subList is a view, so it is copied before being wrapped as unmodifiable.
        return Collections.unmodifiableList(new ArrayList<>(fused));
    }

    /**
     * Fuse and normalize scores to [0, 1] range.
     *
     * <p>Normalization divides each RRF score by the maximum possible
     * score ({@code activeLists / (k + 1)}, where {@code activeLists} is the
     * number of non-empty input lists) and caps the result at 1.0, making
     * scores interpretable as a percentage of maximum relevance. A document
     * that ranks first in every non-empty list scores 1.0.
     *
     * @see #fuse
     */
    @SafeVarargs
    public final List<ScoredEntry> fuseNormalized(int topK, List<ScoredEntry>... rankedLists) {
        // Count non-empty lists for normalization denominator
        long activeLists = Arrays.stream(rankedLists)
                .filter(l -> !l.isEmpty()).count();
        if (activeLists == 0) return List.of();
        // Only non-empty lists count toward the maximum. With two active lists and k=60, the
        // maximum is 2/61, reached only by an entry ranked first in both.
        double maxScore = activeLists * (1.0 / (k + 1));

        List<ScoredEntry> fused = fuse(topK, rankedLists);
        return fused.stream()
                .map(se -> new ScoredEntry(se.entry(), Math.min(1.0, se.score() / maxScore)))
                .toList();
    }

    public int k() { return k; }

    /** Internal accumulator for RRF score fusion. */
    private static final class FusionAccumulator {
        final MemoryEntry entry;
        double totalScore;

        FusionAccumulator(MemoryEntry entry) {
            this.entry = entry;
        }

        void addScore(double score) {
            this.totalScore += score;
        }
    }
}
