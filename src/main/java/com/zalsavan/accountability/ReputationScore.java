package com.zalsavan.accountability;

import java.time.Instant;
import java.util.Objects;

/**
 * An agent's current reputation score, derived from its
 * {@link AgentLiabilityRecord} history.
 *
 * <p>A ledger implementation computes this score from the records held
 * on a {@link LiabilitySink}, using its own rubric — the record type
 * itself does not interpret the history.
 *
 * @param agentId       the agent this score is for; never blank
 * @param score         normalised score in {@code [0.0, 1.0]};
 *                      higher = better
 * @param recordCount   number of records the score was computed from
 * @param computedAt    UTC timestamp at which the score was derived
 */
public record ReputationScore(
        String agentId,
        double score,
        int recordCount,
        Instant computedAt
) {
    public ReputationScore {
        Objects.requireNonNull(agentId, "agentId cannot be null");
        Objects.requireNonNull(computedAt, "computedAt cannot be null");
        if (agentId.isBlank()) {
            throw new IllegalArgumentException("agentId cannot be blank");
        }
        // NaN is checked explicitly because every comparison with NaN is false, so the range
        // checks alone would let it through.
        if (Double.isNaN(score) || score < 0.0 || score > 1.0) {
            throw new IllegalArgumentException("score must be in [0.0, 1.0]: " + score);
        }
        if (recordCount < 0) {
            throw new IllegalArgumentException("recordCount cannot be negative: " + recordCount);
        }
    }

    /**
     * Construct a zero-record score. New agents start at 1.0 — no
     * records means no evidence against, which under a success-rate
     * rubric is equivalent to a perfect score.
     */
    public static ReputationScore unknown(String agentId, Instant computedAt) {
        // The unknown score is 1.0 with a record count of 0; the zero count is what tells this
        // apart from a perfect score earned from real history.
        return new ReputationScore(agentId, 1.0, 0, computedAt);
    }
}
