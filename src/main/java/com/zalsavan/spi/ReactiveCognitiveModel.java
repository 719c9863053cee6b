/*
 * Implements CognitiveModel with no stored state: every belief, goal and intention mutator does
 * nothing, and every query returns an empty list or an empty Optional. Only reason produces
 * output, and only when the context carries a stimulus. snapshot yields an empty state and restore
 * discards its argument, so a round trip has no effect.
 */
package com.zalsavan.spi;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reactive cognitive model - no memory, pattern-matching only.
 */
class ReactiveCognitiveModel implements CognitiveModel {

    @Override
    public String getModelType() {
        return "Reactive";
    }

    @Override
    public void addBelief(Belief belief) {
        // Reactive model ignores beliefs
    }

    @Override
    public boolean removeBelief(String beliefContent) {
        // Nothing is ever stored, so removal always reports that nothing was found.
        return false;
    }

    @Override
    public List<Belief> getBeliefs() {
        return List.of();
    }

    @Override
    public List<Belief> queryBeliefs(String pattern) {
        return List.of();
    }

    @Override
    public void clearBeliefs() {
    }

    @Override
    public void addGoal(Goal goal) {
    }

    @Override
    public boolean removeGoal(String goalId) {
        return false;
    }

    @Override
    public List<Goal> getGoals() {
        return List.of();
    }

    @Override
    public Optional<Goal> getTopGoal() {
        return Optional.empty();
    }

    @Override
    public void addIntention(Intention intention) {
    }

    @Override
    public void completeIntention(String intentionId) {
    }

    @Override
    public List<Intention> getActiveIntentions() {
        return List.of();
    }

    @Override
    public Optional<Intention> getCurrentIntention() {
        return Optional.empty();
    }

    @Override
    public Optional<Action> reason(Map<String, Object> context) {
        // Simple pattern matching - respond to stimulus if present
        if (context.containsKey("stimulus")) {
            // A context of {"stimulus": "ping"} yields Action.of("respond", "React to: ping"). A
            // key present with a null value still matches and gives "React to: null".
            return Optional.of(Action.of("respond", "React to: " + context.get("stimulus")));
        }
        return Optional.empty();
    }

    @Override
    public void reset() {
    }

    @Override
    public CognitiveState snapshot() {
        // Four empty collections, matching the empty queries above.
        return new CognitiveState(List.of(), List.of(), List.of(), Map.of());
    }

    @Override
    public void restore(CognitiveState state) {
    }
}
