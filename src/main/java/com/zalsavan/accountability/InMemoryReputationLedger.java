package com.zalsavan.accountability;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * In-memory {@link ReputationLedger} that derives a per-agent score
 * from the records held on an underlying {@link LiabilitySink}.
 *
 * <h3>Scoring rubric</h3>
 * <p>Weighted success rate. Each record contributes a weight based on
 * its {@link LiabilityClass} so that misses in higher classes move the
 * score harder than a string of routine misses.
 *
 * <h3>Scoring details</h3>
 * <p>Weights are {@code NONE→1, LOW→1, MEDIUM→3, HIGH→9, REGULATORY→27}.
 * Sum total weight and sum miss weight across the agent's history.
 * Score is {@code 1 - missWeight / totalWeight}, clamped to
 * {@code [0.0, 1.0]}. A miss is any record where the outcome indicates
 * failure ({@code outcome.startsWith("ERROR")}), where the action type
 * is outside the recorded {@link AuthorityScope}, or where the action's
 * target is not permitted by that scope. {@code NaN} is impossible by
 * construction; an empty history scores 1.0.
 *
 * <p>This rubric is deliberately simple and inspectable. It can be
 * replaced by any other {@code ReputationLedger} implementation.
 */
public final class InMemoryReputationLedger implements ReputationLedger {

    /**
     * The weights grow by a factor of three per class above LOW. For example, one HIGH miss among
     * nine LOW successes scores 1 - 9/18 = 0.5.
     */
    private static final Map<LiabilityClass, Integer> CLASS_WEIGHT = Map.of(
            LiabilityClass.NONE, 1,
            LiabilityClass.LOW,   1,
            LiabilityClass.MEDIUM, 3,
            LiabilityClass.HIGH,  9,
            LiabilityClass.REGULATORY, 27
    );

    private final LiabilitySink sink;

    public InMemoryReputationLedger(LiabilitySink sink) {
        this.sink = Objects.requireNonNull(sink, "sink cannot be null");
    }

    @Override
    public ReputationScore scoreOf(String agentId) {
        Objects.requireNonNull(agentId, "agentId cannot be null");
        AuditQuery q = AuditQuery.builder().agentId(agentId).build();
        int weightedTotal = 0;
        int weightedMisses = 0;
        int total = 0;
        // Try-with-resources closes the stream even when the loop exits early, as the
        // LiabilitySink contract requires.
        try (Stream<AgentLiabilityRecord> stream = sink.query(q)) {
            for (AgentLiabilityRecord rec : (Iterable<AgentLiabilityRecord>) stream::iterator) {
                // A class that has no weight entry falls back to 1, so weightedTotal is always at
                // least the record count.
                int w = CLASS_WEIGHT.getOrDefault(rec.liability(), 1);
                weightedTotal += w;
                if (isMiss(rec)) {
                    weightedMisses += w;
                }
                total++;
            }
        }
        // With no records, weightedTotal is 0; returning here avoids dividing 0 by 0.
        if (total == 0) {
            return ReputationScore.unknown(agentId, Instant.now());
        }
        double score = 1.0 - ((double) weightedMisses / (double) weightedTotal);
        // Defensive clamp: weightedMisses is always part of weightedTotal,
        // and every record contributes a weight of at least 1, so the score
        // is already in [0, 1]; the clamp guards against future reweighting.
        score = Math.max(0.0, Math.min(1.0, score));
        return new ReputationScore(agentId, score, total, Instant.now());
    }

    @Override
    public List<AgentLiabilityRecord> historyOf(String agentId, Duration window) {
        Objects.requireNonNull(agentId, "agentId cannot be null");
        Objects.requireNonNull(window, "window cannot be null");
        if (window.isNegative() || window.isZero()) {
            throw new IllegalArgumentException("window must be positive: " + window);
        }
        // The cutoff is inclusive, because AuditQuery.from keeps records stamped at the cutoff
        // instant.
        Instant cutoff = Instant.now().minus(window);
        AuditQuery q = AuditQuery.builder().agentId(agentId).from(cutoff).build();
        try (Stream<AgentLiabilityRecord> stream = sink.query(q)) {
            return Collections.unmodifiableList(new ArrayList<>(stream.toList()));
        }
    }

    private static boolean isMiss(AgentLiabilityRecord rec) {
        // The check matches the prefix "ERROR", which is looser than the "ERROR: " that
        // withFailure writes.
        if (rec.outcome().isPresent() && rec.outcome().get().startsWith("ERROR")) {
            return true;
        }
        // Actions are checked against the scope stored on the record itself, not against any scope
        // currently in force.
        if (!rec.scope().permits(rec.action().type())) {
            return true;
        }
        // An action with no target never counts as a target miss.
        if (rec.action().target().isPresent()
                && !rec.scope().permitsTarget(rec.action().target().get())) {
            return true;
        }
        return false;
    }
}
