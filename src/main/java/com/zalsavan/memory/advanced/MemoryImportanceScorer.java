package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Scores memory entries by importance using configurable weights for
 * recency (exponential decay), access frequency, and relevance.
 *
 * <p>Weights are automatically normalized to sum to 1.0.
 */
public final class MemoryImportanceScorer {

    private final double recencyWeight;
    private final double frequencyWeight;
    private final double relevanceWeight;

    private static final double MAX_ACCESS_COUNT = 100.0;
    private static final double RECENCY_HALF_LIFE_HOURS = 24.0;

    public MemoryImportanceScorer(double recencyWeight, double frequencyWeight, double relevanceWeight) {
        // Weights are divided by their sum, so (2, 1, 1) becomes (0.5, 0.25, 0.25). Negative
        // individual weights are allowed as long as the sum is positive.
        double sum = recencyWeight + frequencyWeight + relevanceWeight;
        if (sum <= 0) {
            throw new IllegalArgumentException("Weights must sum to a positive value");
        }
        this.recencyWeight = recencyWeight / sum;
        this.frequencyWeight = frequencyWeight / sum;
        this.relevanceWeight = relevanceWeight / sum;
    }

    public MemoryImportanceScorer() {
        this(1.0, 1.0, 1.0);
    }

    /**
     * Compute importance score for a memory entry.
     *
     * @param entry     the memory entry
     * @param relevance score in [0, 1] from search relevance
     * @return weighted importance in [0, 1]
     */
    public double score(MemoryEntry entry, double relevance) {
        Objects.requireNonNull(entry, "entry");
        double recency = computeRecency(entry);
        double frequency = computeFrequency(entry);
        double clampedRelevance = Math.max(0.0, Math.min(1.0, relevance));
        return recencyWeight * recency + frequencyWeight * frequency + relevanceWeight * clampedRelevance;
    }

    public double score(MemoryEntry entry) {
        return score(entry, 0.0);
    }

    private double computeRecency(MemoryEntry entry) {
        // The duration is truncated to whole minutes. A lastAccessedAt in the future gives a
        // negative value, which is clamped to 0 below so recency is 1.
        double hoursAgo = Duration.between(entry.lastAccessedAt(), Instant.now())
                .toMinutes() / 60.0;
        // The decay rate is chosen so that 24 hours since last access gives 0.5 and 48 hours gives
        // 0.25.
        double lambda = Math.log(2) / RECENCY_HALF_LIFE_HOURS;
        return Math.exp(-lambda * Math.max(0, hoursAgo));
    }

    private double computeFrequency(MemoryEntry entry) {
        // Frequency saturates at 100 accesses, so 50 accesses gives 0.5 and 300 gives 1.0.
        return Math.min(1.0, entry.accessCount() / MAX_ACCESS_COUNT);
    }

    public double recencyWeight() { return recencyWeight; }
    public double frequencyWeight() { return frequencyWeight; }
    public double relevanceWeight() { return relevanceWeight; }
}
