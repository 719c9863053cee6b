package com.zalsavan.agents.cognitive;

import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.BeliefRevisionStrategy;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.DesireConflictResolver;
import com.zalsavan.models.agent.Intention;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages BDI (Belief-Desire-Intention) cognitive state for an agent.
 *
 * <p>Manages the static and dynamic BDI facets of an agent's mental state.</p>
 *
 * <p>Thread-safe: Uses {@link CopyOnWriteArrayList} for dynamic lists and volatile
 * references for strategies.</p>
 */
public class CognitiveEngine {

    private static final Logger logger = LoggerFactory.getLogger(CognitiveEngine.class);

    // Static BDI (built at construction time)
    private final List<Belief> staticBeliefs;
    private final List<Desire> staticDesires;
    private final List<Intention> staticIntentions;

    // Dynamic BDI (mutable at runtime, thread-safe)
    private final List<Belief> dynamicBeliefs;
    private final List<Desire> dynamicDesires;
    private final List<Intention> dynamicIntentions;

    // Strategies
    private volatile BeliefRevisionStrategy beliefRevisionStrategy;
    private volatile DesireConflictResolver desireConflictResolver;

    // Identity
    private final String agentId;

    private CognitiveEngine(Builder builder) {
        this.agentId = builder.agentId;

        // Static lists are copied once, so later changes to the caller's lists don't reach the
        // engine; a null list becomes empty. List.copyOf throws on a null element.
        this.staticBeliefs = builder.staticBeliefs != null
                ? List.copyOf(builder.staticBeliefs)
                : Collections.emptyList();
        this.staticDesires = builder.staticDesires != null
                ? List.copyOf(builder.staticDesires)
                : Collections.emptyList();
        this.staticIntentions = builder.staticIntentions != null
                ? List.copyOf(builder.staticIntentions)
                : Collections.emptyList();

        // Copy-on-write lists let readers iterate while another thread adds or removes, without
        // locking. Each write copies the whole array, so they suit small, read-heavy sets.
        this.dynamicBeliefs = new CopyOnWriteArrayList<>();
        this.dynamicDesires = new CopyOnWriteArrayList<>();
        this.dynamicIntentions = new CopyOnWriteArrayList<>();

        // Strategies may be null; the add methods then skip revision or conflict resolution.
        this.beliefRevisionStrategy = builder.beliefRevisionStrategy;
        this.desireConflictResolver = builder.desireConflictResolver;

        logger.debug("CognitiveEngine initialized for agent {} with {} beliefs, {} desires, {} intentions",
                agentId, staticBeliefs.size(), staticDesires.size(), staticIntentions.size());
    }

    /**
     * Create a new builder for constructing a CognitiveEngine.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    // ==================== Belief Methods ====================

    /**
     * Get the list of static beliefs (immutable, set at construction time).
     *
     * @return an unmodifiable list of static beliefs
     */
    public List<Belief> staticBeliefs() {
        return staticBeliefs;
    }

    /**
     * Get a snapshot of the current dynamic beliefs.
     *
     * @return a copy of the current dynamic beliefs
     */
    public List<Belief> dynamicBeliefs() {
        // A copy goes back so callers can't change engine state and don't see later writes.
        return List.copyOf(dynamicBeliefs);
    }

    /**
     * Get all beliefs (static and dynamic combined).
     *
     * @return a single list containing both static and dynamic beliefs
     */
    public List<Belief> allBeliefs() {
        // Static entries come first, then dynamic ones in insertion order. Nothing is
        // de-duplicated, so a belief in both lists appears twice.
        List<Belief> all = new ArrayList<>(staticBeliefs);
        all.addAll(dynamicBeliefs);
        return List.copyOf(all);
    }

    /**
     * Add a dynamic belief. If a {@link BeliefRevisionStrategy} is configured,
     * the belief will be processed through it.
     *
     * @param belief the belief to add
     * @throws IllegalArgumentException if belief is null
     */
    public void addBelief(Belief belief) {
        // Null is rejected up front so no null reaches the list or the strategy.
        if (belief == null) {
            throw new IllegalArgumentException("Belief cannot be null");
        }
        // The volatile strategy field is read once into a local, so the check and the call use
        // the same strategy even if the setter is called concurrently.
        BeliefRevisionStrategy strategy = beliefRevisionStrategy;
        if (strategy != null) {
            // The strategy gets the live dynamic list and decides itself what to add, replace or
            // drop. Static beliefs are never passed, so they can't be revised.
            strategy.revise(dynamicBeliefs, belief);
            logger.debug("Agent {}: Belief added with revision strategy: {}", agentId, belief.getContent());
        } else {
            dynamicBeliefs.add(belief);
            logger.debug("Agent {}: Belief added: {}", agentId, belief.getContent());
        }
    }

    /**
     * Remove a specific dynamic belief.
     *
     * @param belief the belief to remove
     * @return true if the belief was found and removed, false otherwise
     */
    public boolean removeBelief(Belief belief) {
        // Matching uses Belief.equals. Only the first equal entry is removed.
        boolean removed = dynamicBeliefs.remove(belief);
        if (removed) {
            logger.debug("Agent {}: Belief removed: {}", agentId, belief.getContent());
        }
        return removed;
    }

    /**
     * Remove dynamic beliefs matching the given content string.
     *
     * @param content the content to match (exact match)
     * @return true if at least one belief was removed
     */
    public boolean removeBeliefByContent(String content) {
        // Every matching belief goes, not just the first. A null content argument matches nothing;
        // a belief whose own content is null throws here.
        return dynamicBeliefs.removeIf(b -> b.getContent().equals(content));
    }

    /**
     * Update the confidence of a dynamic belief matching the given content.
     * If multiple beliefs match, only the first found is updated.
     *
     * @param content       the belief content to match
     * @param newConfidence the new confidence value
     * @return true if a belief was updated
     */
    public boolean updateBeliefConfidence(String content, double newConfidence) {
        // replaceAll on a copy-on-write list runs under its write lock, so no concurrent write
        // can shift entries while the first match is replaced.
        boolean[] updated = {false};
        dynamicBeliefs.replaceAll(b -> {
            if (!updated[0] && b.getContent().equals(content)) {
                updated[0] = true;
                // The belief is replaced with the copy from withConfidence, not changed in place.
                // The new value is passed through unchecked.
                return b.withConfidence(newConfidence);
            }
            return b;
        });
        if (updated[0]) {
            logger.debug("Agent {}: Belief confidence updated: {} -> {}", agentId, content, newConfidence);
        }
        return updated[0];
    }

    /**
     * Remove all expired beliefs from the dynamic belief set.
     *
     * @return the number of beliefs removed
     */
    public int clearExpiredBeliefs() {
        // The removed count is a before/after size difference, so concurrent adds or removes in
        // between distort it. For example, 5 before, 2 expired, and 1 added meanwhile gives 2
        // instead of 3.
        int sizeBefore = dynamicBeliefs.size();
        dynamicBeliefs.removeIf(Belief::isExpired);
        int removed = sizeBefore - dynamicBeliefs.size();
        if (removed > 0) {
            logger.debug("Agent {}: Cleared {} expired beliefs", agentId, removed);
        }
        return removed;
    }

    /**
     * Clear all dynamic beliefs.
     */
    public void clearDynamicBeliefs() {
        // The logged size is read before clearing and may not match what clear actually dropped
        // under concurrent writes.
        int size = dynamicBeliefs.size();
        dynamicBeliefs.clear();
        logger.debug("Agent {}: Cleared {} dynamic beliefs", agentId, size);
    }

    /**
     * Set the strategy used for automatic belief revision when adding beliefs.
     *
     * @param strategy the revision strategy, or null to disable
     */
    public void setBeliefRevisionStrategy(BeliefRevisionStrategy strategy) {
        this.beliefRevisionStrategy = strategy;
    }

    /**
     * Get the current belief revision strategy.
     *
     * @return the current strategy, or null if none set
     */
    public BeliefRevisionStrategy getBeliefRevisionStrategy() {
        return beliefRevisionStrategy;
    }

    // ==================== Desire Methods ====================

    /**
     * Get the list of static desires (immutable, set at construction time).
     *
     * @return an unmodifiable list of static desires
     */
    public List<Desire> staticDesires() {
        return staticDesires;
    }

    /**
     * Get a snapshot of the current dynamic desires.
     *
     * @return a copy of the current dynamic desires
     */
    public List<Desire> dynamicDesires() {
        return List.copyOf(dynamicDesires);
    }

    /**
     * Get all desires (static and dynamic combined).
     *
     * @return a single list containing both static and dynamic desires
     */
    public List<Desire> allDesires() {
        List<Desire> all = new ArrayList<>(staticDesires);
        all.addAll(dynamicDesires);
        return List.copyOf(all);
    }

    /**
     * Add a dynamic desire. If a {@link DesireConflictResolver} is configured
     * and conflicting desires exist, the resolver will determine which to keep.
     *
     * @param desire the desire to add
     * @throws IllegalArgumentException if desire is null
     */
    public void addDesire(Desire desire) {
        if (desire == null) {
            throw new IllegalArgumentException("Desire cannot be null");
        }
        // The volatile resolver field is read once into a local and used for the whole block.
        DesireConflictResolver resolver = desireConflictResolver;
        if (resolver != null) {
            // Static desires are checked too, so a new desire can conflict with one that can never
            // be removed.
            List<Desire> allDesires = allDesires();
            List<Desire> conflicting = allDesires.stream()
                    .filter(existing -> resolver.mightConflict(existing, desire))
                    .collect(Collectors.toList());

            if (!conflicting.isEmpty()) {
                // The new desire joins the candidates so the resolver can pick it over an existing
                // one.
                conflicting.add(desire);
                // If the resolver returns empty, nothing changes: the new desire is dropped and
                // the conflicting desires stay.
                Optional<Desire> resolved = resolver.resolve(conflicting);
                if (resolved.isPresent()) {
                    // Remove conflicting desires and add resolved one
                    for (Desire d : conflicting) {
                        dynamicDesires.remove(d);
                    }
                    // The winner is appended even when it's a static desire, which then shows up
                    // twice in allDesires.
                    dynamicDesires.add(resolved.get());
                    logger.debug("Agent {}: Desire conflict resolved, kept: {}", agentId, resolved.get().objective());
                }
                // Once a conflict is found, the new desire is only kept if the resolver picks it.
                return;
            }
        }
        dynamicDesires.add(desire);
        logger.debug("Agent {}: Desire added: {}", agentId, desire.objective());
    }

    /**
     * Remove a specific dynamic desire.
     *
     * @param desire the desire to remove
     * @return true if the desire was found and removed
     */
    public boolean removeDesire(Desire desire) {
        return dynamicDesires.remove(desire);
    }

    /**
     * Remove dynamic desires matching the given objective.
     *
     * @param objective the objective to match (exact match)
     * @return true if at least one desire was removed
     */
    public boolean removeDesireByObjective(String objective) {
        return dynamicDesires.removeIf(d -> d.objective().equals(objective));
    }

    /**
     * Find all pairs of conflicting desires in the combined desire set.
     *
     * @return a list of conflicting desire pairs
     */
    public List<List<Desire>> findConflictingDesires() {
        List<Desire> allDesires = allDesires();
        List<List<Desire>> conflicts = new ArrayList<>();
        // With no resolver set, the DEFAULT resolver still reports conflicts, though addDesire
        // doesn't resolve them.
        DesireConflictResolver resolver = desireConflictResolver != null
                ? desireConflictResolver : DesireConflictResolver.DEFAULT;
        // Each unordered pair is checked once (j > i), in O(n²) time; a pair comes back as
        // [earlier, later] in allDesires order.
        for (int i = 0; i < allDesires.size(); i++) {
            for (int j = i + 1; j < allDesires.size(); j++) {
                Desire d1 = allDesires.get(i);
                Desire d2 = allDesires.get(j);
                if (resolver.mightConflict(d1, d2)) {
                    conflicts.add(List.of(d1, d2));
                }
            }
        }
        return conflicts;
    }

    /**
     * Clear all dynamic desires.
     */
    public void clearDynamicDesires() {
        dynamicDesires.clear();
    }

    /**
     * Set the conflict resolver used when adding conflicting desires.
     *
     * @param resolver the conflict resolver, or null to disable
     */
    public void setDesireConflictResolver(DesireConflictResolver resolver) {
        this.desireConflictResolver = resolver;
    }

    /**
     * Get the current desire conflict resolver.
     *
     * @return the current resolver, or null if none set
     */
    public DesireConflictResolver getDesireConflictResolver() {
        return desireConflictResolver;
    }

    // ==================== Intention Methods ====================

    /**
     * Get the list of static intentions (immutable, set at construction time).
     *
     * @return an unmodifiable list of static intentions
     */
    public List<Intention> staticIntentions() {
        return staticIntentions;
    }

    /**
     * Get a snapshot of the current dynamic intentions.
     *
     * @return a copy of the current dynamic intentions
     */
    public List<Intention> dynamicIntentions() {
        return List.copyOf(dynamicIntentions);
    }

    /**
     * Get all intentions (static and dynamic combined).
     *
     * @return a single list containing both static and dynamic intentions
     */
    public List<Intention> allIntentions() {
        List<Intention> all = new ArrayList<>(staticIntentions);
        all.addAll(dynamicIntentions);
        return List.copyOf(all);
    }

    /**
     * Add a dynamic intention.
     *
     * @param intention the intention to add
     * @throws IllegalArgumentException if intention is null
     */
    public void addIntention(Intention intention) {
        if (intention == null) {
            throw new IllegalArgumentException("Intention cannot be null");
        }
        dynamicIntentions.add(intention);
        logger.debug("Agent {}: Intention added: {}", agentId, intention.getTaskDescription());
    }

    /**
     * Remove a specific dynamic intention.
     *
     * @param intention the intention to remove
     * @return true if the intention was found and removed
     */
    public boolean removeIntention(Intention intention) {
        return dynamicIntentions.remove(intention);
    }

    /**
     * Remove dynamic intentions matching the given task description.
     *
     * @param taskDescription the task description to match (exact match)
     * @return true if at least one intention was removed
     */
    public boolean removeIntentionByTask(String taskDescription) {
        return dynamicIntentions.removeIf(i -> i.getTaskDescription().equals(taskDescription));
    }

    /**
     * Complete (remove) a dynamic intention.
     *
     * @param intention the intention to complete
     * @return true if the intention was found and removed
     */
    public boolean completeIntention(Intention intention) {
        boolean removed = removeIntention(intention);
        if (removed) {
            logger.debug("Agent {}: Intention completed: {}", agentId, intention.getTaskDescription());
        }
        return removed;
    }

    /**
     * Clear all dynamic intentions.
     */
    public void clearDynamicIntentions() {
        dynamicIntentions.clear();
    }

    // ==================== General Methods ====================

    /**
     * Clear all dynamic BDI state (beliefs, desires, and intentions).
     */
    public void clearAllDynamic() {
        // The three clears are separate, so a reader can see a half-cleared state in between.
        dynamicBeliefs.clear();
        dynamicDesires.clear();
        dynamicIntentions.clear();
        logger.debug("Agent {}: Cleared all dynamic BDI state", agentId);
    }

    /**
     * Clear all dynamic BDI state (alias for {@link #clearAllDynamic()}).
     */
    public void clearAllDynamicBDI() {
        clearAllDynamic();
    }

    /**
     * Get a snapshot of the complete BDI state.
     *
     * @return a snapshot record containing all beliefs, desires, and intentions
     */
    public BDISnapshot snapshot() {
        // Each list is read at its own moment, so the snapshot isn't atomic across beliefs,
        // desires and intentions.
        return new BDISnapshot(allBeliefs(), allDesires(), allIntentions());
    }

    /**
     * Restore BDI state from a snapshot, clearing current dynamic state first.
     *
     * @param snapshot the snapshot to restore from
     */
    public void restoreFromSnapshot(BDISnapshot snapshot) {
        // Restoring replaces the dynamic state, not merges with it. Static lists are left
        // untouched.
        clearAllDynamic();
        for (Belief b : snapshot.beliefs()) {
            // Entries equal to a static one are skipped so they don't show up twice after restore.
            // A snapshot from another engine can't add static entries here; any it holds become
            // dynamic.
            if (!staticBeliefs.contains(b)) {
                dynamicBeliefs.add(b);
            }
        }
        for (Desire d : snapshot.desires()) {
            if (!staticDesires.contains(d)) {
                dynamicDesires.add(d);
            }
        }
        for (Intention i : snapshot.intentions()) {
            if (!staticIntentions.contains(i)) {
                dynamicIntentions.add(i);
            }
        }
        logger.debug("Agent {}: Restored BDI state from snapshot", agentId);
    }

    /**
     * Immutable snapshot of the complete BDI state.
     *
     * @param beliefs    the complete set of beliefs (static + dynamic)
     * @param desires    the complete set of desires (static + dynamic)
     * @param intentions the complete set of intentions (static + dynamic)
     */
    public record BDISnapshot(
            List<Belief> beliefs,
            List<Desire> desires,
            List<Intention> intentions
    ) {}

    // ==================== Builder ====================

    /**
     * Builder for {@link CognitiveEngine} instances.
     */
    public static class Builder {
        /**
         * Used only in log messages; a null from agentId(null) is kept as is.
         */
        private String agentId = "unknown";
        private List<Belief> staticBeliefs;
        private List<Desire> staticDesires;
        private List<Intention> staticIntentions;
        private BeliefRevisionStrategy beliefRevisionStrategy;
        private DesireConflictResolver desireConflictResolver;

        /**
         * Set the agent identifier for logging.
         *
         * @param agentId the agent identifier
         * @return this builder
         */
        public Builder agentId(String agentId) {
            this.agentId = agentId;
            return this;
        }

        /**
         * Set the initial static beliefs.
         *
         * @param beliefs the beliefs to include as static beliefs
         * @return this builder
         */
        public Builder beliefs(List<Belief> beliefs) {
            this.staticBeliefs = beliefs;
            return this;
        }

        /**
         * Set the initial static desires.
         *
         * @param desires the desires to include as static desires
         * @return this builder
         */
        public Builder desires(List<Desire> desires) {
            this.staticDesires = desires;
            return this;
        }

        /**
         * Set the initial static intentions.
         *
         * @param intentions the intentions to include as static intentions
         * @return this builder
         */
        public Builder intentions(List<Intention> intentions) {
            this.staticIntentions = intentions;
            return this;
        }

        /**
         * Set the strategy used for automatic belief revision.
         *
         * @param strategy the revision strategy
         * @return this builder
         */
        public Builder beliefRevisionStrategy(BeliefRevisionStrategy strategy) {
            this.beliefRevisionStrategy = strategy;
            return this;
        }

        /**
         * Set the resolver used when adding conflicting desires.
         *
         * @param resolver the conflict resolver
         * @return this builder
         */
        public Builder desireConflictResolver(DesireConflictResolver resolver) {
            this.desireConflictResolver = resolver;
            return this;
        }

        /**
         * Build the {@link CognitiveEngine} instance.
         *
         * @return a new CognitiveEngine
         */
        public CognitiveEngine build() {
            return new CognitiveEngine(this);
        }
    }
}
