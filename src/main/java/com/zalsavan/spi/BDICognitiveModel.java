/*
 * Keeps beliefs, goals and intentions in copy-on-write lists, so reads iterate a stable snapshot
 * while each write copies the list. reason drives a two-step cycle: with no EXECUTING intention it
 * adds one for the top goal and returns a 'plan' action, and afterwards it returns 'execute' for
 * that intention. snapshot and restore copy all three lists into and out of a CognitiveState, with
 * empty metadata.
 */
package com.zalsavan.spi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

class BDICognitiveModel implements CognitiveModel {
    private final List<Belief> beliefs = new CopyOnWriteArrayList<>();
    private final List<Goal> goals = new CopyOnWriteArrayList<>();
    private final List<Intention> intentions = new CopyOnWriteArrayList<>();

    @Override
    public String getModelType() {
        return "BDI";
    }

    @Override
    public void addBelief(Belief belief) {
        beliefs.add(belief);
    }

    @Override
    public boolean removeBelief(String beliefContent) {
        // Removes every belief whose content equals the argument exactly, and returns true if any
        // matched.
        return beliefs.removeIf(b -> b.content().equals(beliefContent));
    }

    @Override
    public List<Belief> getBeliefs() {
        return List.copyOf(beliefs);
    }

    @Override
    public List<Belief> queryBeliefs(String pattern) {
        // Case-sensitive substring match; an empty pattern returns every belief.
        return beliefs.stream()
                .filter(b -> b.content().contains(pattern))
                .toList();
    }

    @Override
    public void clearBeliefs() {
        beliefs.clear();
    }

    @Override
    public void addGoal(Goal goal) {
        goals.add(goal);
    }

    @Override
    public boolean removeGoal(String goalId) {
        return goals.removeIf(g -> g.id().equals(goalId));
    }

    @Override
    public List<Goal> getGoals() {
        return List.copyOf(goals);
    }

    @Override
    public Optional<Goal> getTopGoal() {
        // Only ACTIVE goals count; among equal priorities the earliest added wins, since
        // Stream.max keeps the first element on ties.
        return goals.stream()
                .filter(g -> g.status() == GoalStatus.ACTIVE)
                .max(Comparator.comparingInt(Goal::priority));
    }

    @Override
    public void addIntention(Intention intention) {
        intentions.add(intention);
    }

    @Override
    public void completeIntention(String intentionId) {
        // Removes the intention outright instead of marking it COMPLETED; unknown ids are ignored.
        intentions.removeIf(i -> i.id().equals(intentionId));
    }

    @Override
    public List<Intention> getActiveIntentions() {
        return intentions.stream()
                .filter(i -> i.status() == IntentionStatus.PENDING || i.status() == IntentionStatus.EXECUTING)
                .toList();
    }

    @Override
    public Optional<Intention> getCurrentIntention() {
        return intentions.stream()
                .filter(i -> i.status() == IntentionStatus.EXECUTING)
                .findFirst();
    }

    @Override
    public Optional<Action> reason(Map<String, Object> context) {
        // Simple BDI reasoning: pick top goal and create intention
        Optional<Goal> topGoal = getTopGoal();
        if (topGoal.isEmpty()) {
            return Optional.empty();
        }

        // Check if an intention is already executing
        Optional<Intention> current = getCurrentIntention();
        if (current.isEmpty()) {
            // Create new intention
            Intention newIntention = Intention.forGoal(
                    topGoal.get().id(),
                    "Execute goal: " + topGoal.get().description()
            );
            // forGoal yields a PENDING intention, so it is rebuilt as EXECUTING;
            // getCurrentIntention then finds it and the next call returns 'execute'. For a goal
            // 'write report', calls return plan/'write report' and then execute/'Execute goal:
            // write report'.
            intentions.add(new Intention(
                    newIntention.id(),
                    newIntention.goalId(),
                    newIntention.planDescription(),
                    IntentionStatus.EXECUTING,
                    newIntention.steps(),
                    0
            ));
            return Optional.of(Action.of("plan", topGoal.get().description()));
        }

        // The top goal stays ACTIVE here, so 'execute' repeats until something completes or
        // removes the intention.
        return Optional.of(Action.of("execute", current.get().planDescription()));
    }

    @Override
    public void reset() {
        beliefs.clear();
        goals.clear();
        intentions.clear();
    }

    @Override
    public CognitiveState snapshot() {
        return new CognitiveState(
                new ArrayList<>(beliefs),
                new ArrayList<>(goals),
                new ArrayList<>(intentions),
                Map.of()
        );
    }

    @Override
    public void restore(CognitiveState state) {
        // Replaces rather than merges: the current contents are dropped before the saved ones are
        // added.
        beliefs.clear();
        beliefs.addAll(state.beliefs());
        goals.clear();
        goals.addAll(state.goals());
        intentions.clear();
        intentions.addAll(state.intentions());
    }
}
