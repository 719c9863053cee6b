package com.zalsavan.models.agent;

import com.zalsavan.enums.agent.Priority;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

/**
 * Strategy for resolving conflicts between desires when priorities are equal.
 *
 * <p>Different strategies allow different decision-making approaches:
 *
 * <pre>{@code
 * // Use first-come-first-served strategy
 * DesireConflictResolver resolver = DesireConflictResolver.FIRST_WINS;
 *
 * // Use rule-based resolution
 * DesireConflictResolver resolver = desires -> desires.stream()
 *     .filter(d -> d.objective().contains("urgent"))
 *     .findFirst();
 * }</pre>
 *
 * @see Desire
 */
@FunctionalInterface
public interface DesireConflictResolver {

    /**
     * Resolves a conflict between multiple desires.
     *
     * @param conflictingDesires list of desires with equal priority that need resolution
     * @return the winning desire, or empty if no resolution possible
     */
    Optional<Desire> resolve(List<Desire> conflictingDesires);

    /**
     * Checks if two desires might conflict.
     *
     * <p>Desires conflict if they have the same priority but different objectives
     * that are mutually exclusive (e.g., "minimize cost" vs "maximize quality").
     *
     * @param d1 first desire
     * @param d2 second desire
     * @return true if desires might conflict
     */
    default boolean mightConflict(Desire d1, Desire d2) {
        if (d1 == null || d2 == null) return false;
        // Only desires with the same priority can conflict. Differing priorities are settled by
        // ordering instead.
        if (d1.priority() != d2.priority()) return false;
        // The equality check is exact and case-sensitive. Objectives that differ only in case
        // still go on to the keyword check.
        if (d1.objective().equals(d2.objective())) return false;

        // Check for common conflict patterns
        return hasConflictingKeywords(d1.objective(), d2.objective());
    }

    private static boolean hasConflictingKeywords(String obj1, String obj2) {
        String lower1 = obj1.toLowerCase(Locale.ROOT);
        String lower2 = obj2.toLowerCase(Locale.ROOT);

        // Check for opposing concepts
        String[][] opposites = {
            {"minimize", "maximize"},
            {"reduce", "increase"},
            {"fast", "thorough"},
            {"quick", "detailed"},
            {"cheap", "quality"},
            {"cost", "quality"},
            {"simple", "comprehensive"},
            {"basic", "advanced"},
            {"short", "long"},
            {"less", "more"}
        };

        for (String[] pair : opposites) {
            // This is a plain substring match in either direction. "minimize cost" and "maximize
            // quality" conflict, and so do words that only contain a keyword, such as "unless",
            // which contains "less".
            if ((lower1.contains(pair[0]) && lower2.contains(pair[1])) ||
                (lower1.contains(pair[1]) && lower2.contains(pair[0]))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Built-in strategy: first desire wins (FIFO).
     *
     * <p>Selects the desire that appears first in the list.
     */
    DesireConflictResolver FIRST_WINS = desires ->
        desires != null && !desires.isEmpty() ? Optional.of(desires.get(0)) : Optional.empty();

    /**
     * Built-in strategy: last desire wins.
     *
     * <p>Selects the desire that appears last in the list.
     */
    DesireConflictResolver LAST_WINS = desires ->
        desires != null && !desires.isEmpty() ? Optional.of(desires.get(desires.size() - 1)) : Optional.empty();

    /**
     * Built-in strategy: random selection.
     *
     * <p>Randomly selects one of the conflicting desires.
     */
    DesireConflictResolver RANDOM = desires -> {
        if (desires == null || desires.isEmpty()) return Optional.empty();
        // A new Random is created on every call, so the choice cannot be reproduced from a seed.
        Random random = new Random();
        return Optional.of(desires.get(random.nextInt(desires.size())));
    };

    /**
     * Built-in strategy: merge desires into composite objective.
     *
     * <p>Creates a new desire with the first desire's objective and priority
     * and a rationale listing all conflicting objectives.
     */
    DesireConflictResolver MERGE_RATIONALE = desires -> {
        if (desires == null || desires.isEmpty()) return Optional.empty();
        // A single desire is returned unchanged, with no merge text added.
        if (desires.size() == 1) return Optional.of(desires.get(0));

        Desire first = desires.get(0);
        StringBuilder mergedRationale = new StringBuilder();
        mergedRationale.append("Merged from ").append(desires.size()).append(" desires: ");

        for (int i = 0; i < desires.size(); i++) {
            Desire d = desires.get(i);
            if (i > 0) mergedRationale.append("; ");
            mergedRationale.append("[").append(d.objective()).append("]");
            // Empty rationales are skipped so that no dangling " - " appears. The Desire
            // constructor guarantees the rationale is not null.
            if (!d.rationale().isEmpty()) {
                mergedRationale.append(" - ").append(d.rationale());
            }
        }

        // The result is a new desire that takes its objective and priority from the first entry.
        // None of the desires passed in are modified.
        return Optional.of(new Desire(
            first.objective(),
            first.priority(),
            mergedRationale.toString()
        ));
    };

    /**
     * Built-in strategy: keep all desires.
     *
     * <p>Returns the first desire; the other desires remain active.
     */
    DesireConflictResolver KEEP_ALL = desires ->
        desires != null && !desires.isEmpty() ? Optional.of(desires.get(0)) : Optional.empty();

    /**
     * Default strategy: first desire wins.
     */
    DesireConflictResolver DEFAULT = FIRST_WINS;

    /**
     * Creates a priority-boosted version of a desire.
     *
     * @param desire the desire to boost
     * @return new desire with increased priority, or the given desire if it is
     *         null or already CRITICAL
     */
    static Desire boostPriority(Desire desire) {
        // CRITICAL is treated as the top level and returned unchanged, so no value above it is
        // looked up.
        if (desire == null || desire.priority() == Priority.CRITICAL) return desire;

        // The new priority is the one whose numeric value is one above the current one. The marker
        // text is appended every time, so boosting the same desire more than once repeats it.
        Priority newPriority = Priority.fromValue(desire.priority().getValue() + 1);

        return new Desire(
            desire.objective(),
            newPriority,
            desire.rationale() + " [priority boosted due to conflict resolution]"
        );
    }
}
