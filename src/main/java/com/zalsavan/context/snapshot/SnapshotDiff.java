package com.zalsavan.context.snapshot;

import com.zalsavan.context.entity.Entity;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents the difference between two ContextSnapshots.
 *
 * Captures all changes that occurred between two points in time:
 * - Belief changes (added, removed)
 * - Desire changes
 * - Intention changes
 * - Entity changes (added, removed)
 * - Variable changes
 *
 * Useful for:
 * - Understanding agent decision-making
 * - Debugging agent behavior
 * - Auditing context evolution
 * - Detecting unexpected changes
 *
 * Example usage:
 * <pre>{@code
 * ContextSnapshot before = ContextSnapshot.builder()...build();
 * // ... agent executes ...
 * ContextSnapshot after = ContextSnapshot.builder()...build();
 *
 * SnapshotDiff diff = before.diff(after);
 *
 * if (diff.beliefsChanged()) {
 *     System.out.println("Added beliefs: " + diff.addedBeliefs().size());
 *     System.out.println("Removed beliefs: " + diff.removedBeliefs().size());
 * }
 *
 * if (diff.getTotalChanges() > 0) {
 *     System.out.println("Total changes: " + diff.getTotalChanges());
 * }
 * }</pre>
 *
 * @param beforeSnapshotId ID of the before snapshot
 * @param afterSnapshotId ID of the after snapshot
 * @param timeElapsed time between snapshots
 * @param addedBeliefs new beliefs that appeared
 * @param removedBeliefs beliefs that disappeared
 * @param addedDesires new desires that appeared
 * @param removedDesires desires that disappeared
 * @param addedIntentions new intentions that appeared
 * @param removedIntentions intentions that disappeared
 * @param addedEntities entities that were added
 * @param removedEntities entities that were removed
 * @param variableChanges variable changes keyed by variable name
 * @param summary statistical summary of changes
 */
public record SnapshotDiff(
    String beforeSnapshotId,
    String afterSnapshotId,
    Duration timeElapsed,
    List<Belief> addedBeliefs,
    List<Belief> removedBeliefs,
    List<Desire> addedDesires,
    List<Desire> removedDesires,
    List<Intention> addedIntentions,
    List<Intention> removedIntentions,
    List<Entity> addedEntities,
    List<Entity> removedEntities,
    Map<String, VariableChange> variableChanges,
    DiffSummary summary
) {

    /**
     * Compact constructor with validation.
     */
    public SnapshotDiff {
        // Only the two IDs are required; timeElapsed and summary may be null when built directly.
        Objects.requireNonNull(beforeSnapshotId, "beforeSnapshotId cannot be null");
        Objects.requireNonNull(afterSnapshotId, "afterSnapshotId cannot be null");

        // Defensive copying
        addedBeliefs = addedBeliefs != null ? List.copyOf(addedBeliefs) : List.of();
        // Null lists become empty so the change-check methods never need null checks.
        removedBeliefs = removedBeliefs != null ? List.copyOf(removedBeliefs) : List.of();
        addedDesires = addedDesires != null ? List.copyOf(addedDesires) : List.of();
        removedDesires = removedDesires != null ? List.copyOf(removedDesires) : List.of();
        addedIntentions = addedIntentions != null ? List.copyOf(addedIntentions) : List.of();
        removedIntentions = removedIntentions != null ? List.copyOf(removedIntentions) : List.of();
        addedEntities = addedEntities != null ? List.copyOf(addedEntities) : List.of();
        removedEntities = removedEntities != null ? List.copyOf(removedEntities) : List.of();
        // Map.copyOf rejects null keys and values, so every entry must carry a VariableChange.
        variableChanges = variableChanges != null ? Map.copyOf(variableChanges) : Map.of();
    }

    // ====  ==========================================================
    // Computation
    // ====  ==========================================================

    /**
     * Computes the difference between two snapshots.
     *
     * @param before the older snapshot
     * @param after the newer snapshot
     * @return the computed diff
     */
    public static SnapshotDiff compute(ContextSnapshot before, ContextSnapshot after) {
        Objects.requireNonNull(before, "Before snapshot cannot be null");
        Objects.requireNonNull(after, "After snapshot cannot be null");

        // Negative when the before snapshot has the later timestamp; nothing reorders the pair.
        Duration elapsed = Duration.between(before.getTimestamp(), after.getTimestamp());

        // Compute BDI diffs
        List<Belief> addedBeliefs = new ArrayList<>(after.getBeliefs());
        // removeAll relies on each element's equals and removes every matching occurrence, so with
        // duplicates, 2 copies after and 1 before yield no addition.
        addedBeliefs.removeAll(before.getBeliefs());

        List<Belief> removedBeliefs = new ArrayList<>(before.getBeliefs());
        removedBeliefs.removeAll(after.getBeliefs());

        List<Desire> addedDesires = new ArrayList<>(after.getDesires());
        addedDesires.removeAll(before.getDesires());

        List<Desire> removedDesires = new ArrayList<>(before.getDesires());
        removedDesires.removeAll(after.getDesires());

        List<Intention> addedIntentions = new ArrayList<>(after.getIntentions());
        addedIntentions.removeAll(before.getIntentions());

        List<Intention> removedIntentions = new ArrayList<>(before.getIntentions());
        removedIntentions.removeAll(after.getIntentions());

        // Compute entity diffs using IDs
        Set<String> beforeEntityIds = before.getEntities().stream()
            .map(Entity::getId)
            .collect(Collectors.toSet());

        Set<String> afterEntityIds = after.getEntities().stream()
            .map(Entity::getId)
            .collect(Collectors.toSet());

        // Entities sharing an ID are all kept in the result, so duplicates count separately in the
        // summary.
        List<Entity> addedEntities = after.getEntities().stream()
            .filter(e -> !beforeEntityIds.contains(e.getId()))
            .toList();

        List<Entity> removedEntities = before.getEntities().stream()
            .filter(e -> !afterEntityIds.contains(e.getId()))
            .toList();

        // Compute variable changes
        Map<String, VariableChange> variableChanges = computeVariableChanges(
            before.getVariables(),
            after.getVariables()
        );

        // Create summary
        DiffSummary summary = new DiffSummary(
            addedBeliefs.size() + addedDesires.size() + addedIntentions.size(),
            removedBeliefs.size() + removedDesires.size() + removedIntentions.size(),
            addedEntities.size(),
            removedEntities.size(),
            variableChanges.size(),
            elapsed
        );

        return new SnapshotDiff(
            before.getSnapshotId(),
            after.getSnapshotId(),
            elapsed,
            addedBeliefs,
            removedBeliefs,
            addedDesires,
            removedDesires,
            addedIntentions,
            removedIntentions,
            addedEntities,
            removedEntities,
            variableChanges,
            summary
        );
    }

    private static Map<String, VariableChange> computeVariableChanges(
            Map<String, Object> before,
            Map<String, Object> after) {

        Map<String, VariableChange> changes = new HashMap<>();

        // Check for added or changed variables
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            String key = entry.getKey();
            Object afterValue = entry.getValue();
            Object beforeValue = before.get(key);

            // Snapshot maps hold no null values, so null here means the key is new; a stored value
            // can never be confused with absence.
            if (beforeValue == null) {
                changes.put(key, new VariableChange(key, null, afterValue, ChangeType.ADDED));
            } else if (!Objects.equals(beforeValue, afterValue)) {
                changes.put(key, new VariableChange(key, beforeValue, afterValue, ChangeType.MODIFIED));
            }
        }

        // Check for removed variables
        for (String key : before.keySet()) {
            if (!after.containsKey(key)) {
                changes.put(key, new VariableChange(key, before.get(key), null, ChangeType.REMOVED));
            }
        }

        return changes;
    }

    // ====  ==========================================================
    // Query Methods
    // ====  ==========================================================

    /**
     * Checks if any changes were detected.
     */
    public boolean hasChanges() {
        // Reads the summary rather than the lists, so a diff built directly with an inconsistent
        // summary can disagree with the list-based checks below, and a null summary throws.
        return summary.totalBDIChanges() > 0 ||
               summary.totalEntityChanges() > 0 ||
               summary.variableChanges() > 0;
    }

    /**
     * Checks if beliefs changed.
     */
    public boolean beliefsChanged() {
        return !addedBeliefs.isEmpty() || !removedBeliefs.isEmpty();
    }

    /**
     * Checks if intentions changed.
     */
    public boolean intentionsChanged() {
        return !addedIntentions.isEmpty() || !removedIntentions.isEmpty();
    }

    /**
     * Checks if entities changed.
     */
    public boolean entitiesChanged() {
        return !addedEntities.isEmpty() || !removedEntities.isEmpty();
    }

    /**
     * Gets total number of changes.
     */
    public int getTotalChanges() {
        // Each variable counts once whatever its change type; for example 2 added beliefs, 1
        // removed entity and 3 variable changes give 6.
        return summary.totalBDIChanges() +
               summary.totalEntityChanges() +
               summary.variableChanges();
    }

    // ====  ==========================================================
    // Nested Types
    // ====  ==========================================================

    /**
     * Represents a change to a variable.
     */
    public record VariableChange(
        String name,
        Object oldValue,
        Object newValue,
        ChangeType changeType
    ) {
        public VariableChange {
            // Old and new values may be null: old for ADDED, new for REMOVED.
            Objects.requireNonNull(name, "Variable name cannot be null");
            Objects.requireNonNull(changeType, "Change type cannot be null");
        }
    }

    /**
     * Type of change.
     */
    public enum ChangeType {
        ADDED,
        MODIFIED,
        REMOVED
    }

    /**
     * Statistical summary of changes.
     */
    public record DiffSummary(
        int bdiAdded,
        int bdiRemoved,
        int entitiesAdded,
        int entitiesRemoved,
        int variableChanges,
        Duration timeElapsed
    ) {
        /**
         * Gets total BDI changes (beliefs + desires + intentions).
         */
        public int totalBDIChanges() {
            return bdiAdded + bdiRemoved;
        }

        /**
         * Gets total entity changes.
         */
        public int totalEntityChanges() {
            return entitiesAdded + entitiesRemoved;
        }

        @Override
        public String toString() {
            return String.format(
                "DiffSummary{bdi: +%d/-%d, entities: +%d/-%d, vars: %d, elapsed: %s}",
                bdiAdded, bdiRemoved,
                entitiesAdded, entitiesRemoved,
                variableChanges,
                timeElapsed
            );
        }
    }
}
