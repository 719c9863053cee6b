package com.zalsavan.models.agent;

import java.util.List;

/**
 * Strategy for revising existing beliefs when new information arrives.
 *
 * <p>Implement this interface to customize how conflicting beliefs are handled.
 *
 * <h3>Example custom strategy:</h3>
 * <pre>{@code
 * BeliefRevisionStrategy hybrid = (existing, incoming) -> {
 *     // Remove expired beliefs
 *     existing.removeIf(b -> !b.isValid());
 *
 *     // Add new belief
 *     existing.add(incoming);
 *
 *     // Keep only top 50 by confidence
 *     existing.sort(Comparator.comparing(Belief::getConfidence).reversed());
 *     while (existing.size() > 50) {
 *         existing.remove(existing.size() - 1);
 *     }
 *
 *     return existing;
 * };
 * }</pre>
 *
 * @see BeliefUpdateHandler
 */
@FunctionalInterface
public interface BeliefRevisionStrategy {

    /**
     * Revises the belief list with the new incoming belief.
     *
     * <p>The implementation should handle conflict resolution according to
     * the chosen strategy. The returned list replaces the existing beliefs.
     *
     * @param existing current list of active beliefs (mutable)
     * @param incoming new belief to incorporate
     * @return revised list of beliefs
     */
    List<Belief> revise(List<Belief> existing, Belief incoming);

    /**
     * Built-in strategy: prioritize newer beliefs.
     *
     * <p>Replaces any existing beliefs that might conflict with the new one.
     */
    BeliefRevisionStrategy PRIORITIZE_NEWER = (existing, incoming) -> {
        // This changes the caller's list in place, so the list must be mutable. Every conflicting
        // belief is removed, not just the first. Exact duplicates are not conflicts, so they pile
        // up.
        existing.removeIf(b -> b.mightConflictWith(incoming));
        existing.add(incoming);
        return existing;
    };

    /**
     * Built-in strategy: prioritize higher confidence.
     *
     * <p>Only adds the new belief if it has higher confidence than
     * any conflicting existing belief.
     */
    BeliefRevisionStrategy PRIORITIZE_HIGHER_CONFIDENCE = (existing, incoming) -> {
        // Only the first conflicting belief is compared. Any other conflicting beliefs stay in the
        // list whichever way this goes.
        Belief conflicting = existing.stream()
            .filter(b -> b.mightConflictWith(incoming))
            .findFirst()
            .orElse(null);

        if (conflicting == null) {
            existing.add(incoming);
        } else if (incoming.getConfidence() > conflicting.getConfidence()) {
            existing.remove(conflicting);
            existing.add(incoming);
        }
        // else: keep existing, discard incoming

        return existing;
    };

    /**
     * Built-in strategy: keep all beliefs.
     *
     * <p>Never removes beliefs, just adds the new one.
     */
    BeliefRevisionStrategy KEEP_BOTH = (existing, incoming) -> {
        // The incoming belief is added unconditionally, including exact duplicates and beliefs
        // that conflict with existing ones.
        existing.add(incoming);
        return existing;
    };

    /**
     * Built-in strategy: reject conflicting beliefs.
     *
     * <p>Only adds the new belief if it doesn't conflict with existing ones.
     */
    BeliefRevisionStrategy REJECT_CONFLICTS = (existing, incoming) -> {
        // Any single conflict is enough to drop the incoming belief. The list is left exactly as
        // it was.
        boolean hasConflict = existing.stream()
            .anyMatch(b -> b.mightConflictWith(incoming));

        if (!hasConflict) {
            existing.add(incoming);
        }
        // else: discard incoming

        return existing;
    };

    /**
     * Default strategy: prioritize newer.
     */
    BeliefRevisionStrategy DEFAULT = PRIORITIZE_NEWER;
}
