/*
 * Declares the cognitive model contract together with its value records, status enums and factory
 * methods. bdi() returns a builder that collects beliefs and goals and replays them through
 * addBelief and addGoal into a new BDICognitiveModel. The records perform no validation; their
 * factories fill ids with random UUIDs, timestamps with the current epoch milliseconds, and maps
 * with empty immutable maps.
 */
package com.zalsavan.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface CognitiveModel {

    String getModelType();

    void addBelief(Belief belief);

    boolean removeBelief(String beliefContent);

    List<Belief> getBeliefs();

    List<Belief> queryBeliefs(String pattern);

    void clearBeliefs();

    void addGoal(Goal goal);

    boolean removeGoal(String goalId);

    List<Goal> getGoals();

    Optional<Goal> getTopGoal();

    void addIntention(Intention intention);

    void completeIntention(String intentionId);

    List<Intention> getActiveIntentions();

    Optional<Intention> getCurrentIntention();

    Optional<Action> reason(Map<String, Object> context);

    void reset();

    CognitiveState snapshot();

    void restore(CognitiveState state);

    static BDIModelBuilder bdi() {
        return new BDIModelBuilder();
    }

    static CognitiveModel reactive() {
        return new ReactiveCognitiveModel();
    }

    record Belief(
        String content,
        double confidence,
        long timestamp,
        Map<String, Object> metadata
    ) {
        /**
         * Full confidence 1.0 and the current time; the metadata map is immutable.
         */
        public static Belief of(String content) {
            return new Belief(content, 1.0, System.currentTimeMillis(), Map.of());
        }

        public static Belief of(String content, double confidence) {
            return new Belief(content, confidence, System.currentTimeMillis(), Map.of());
        }
    }

    record Goal(
        String id,
        String description,
        int priority,
        GoalStatus status,
        Map<String, Object> parameters
    ) {
        /**
         * Each call gets a fresh random id, so two goals with the same description stay distinct
         * for removeGoal; priority defaults to 0 and status to ACTIVE, which getTopGoal requires.
         */
        public static Goal of(String description) {
            return new Goal(UUID.randomUUID().toString(), description, 0, GoalStatus.ACTIVE, Map.of());
        }

        public static Goal of(String description, int priority) {
            return new Goal(UUID.randomUUID().toString(), description, priority, GoalStatus.ACTIVE, Map.of());
        }
    }

    /**
     * Only ACTIVE goals are considered by BDICognitiveModel.getTopGoal; the other statuses are not
     * acted on there.
     */
    enum GoalStatus {
        ACTIVE,
        SUSPENDED,
        ACHIEVED,
        FAILED
    }

    record Intention(
        String id,
        String goalId,
        String planDescription,
        IntentionStatus status,
        List<String> steps,
        int currentStep
    ) {
        /**
         * Starts PENDING with no steps at step 0; BDICognitiveModel.reason rebuilds it as
         * EXECUTING before storing it.
         */
        public static Intention forGoal(String goalId, String plan) {
            return new Intention(
                UUID.randomUUID().toString(),
                goalId,
                plan,
                IntentionStatus.PENDING,
                List.of(),
                0
            );
        }
    }

    enum IntentionStatus {
        PENDING,
        EXECUTING,
        COMPLETED,
        FAILED,
        SUSPENDED
    }

    record Action(
        String type,
        String description,
        Map<String, Object> parameters
    ) {
        public static Action of(String type, String description) {
            return new Action(type, description, Map.of());
        }
    }

    /**
     * Lists are stored as given; BDICognitiveModel.snapshot passes fresh ArrayList copies.
     */
    record CognitiveState(
        List<Belief> beliefs,
        List<Goal> goals,
        List<Intention> intentions,
        Map<String, Object> metadata
    ) {}

    /**
     * Each build call seeds a new model with the same records gathered so far, so one builder can
     * produce several models that share their initial beliefs and goals.
     */
    class BDIModelBuilder {
        private final List<Belief> beliefs = new ArrayList<>();
        private final List<Goal> goals = new ArrayList<>();

        public BDIModelBuilder withBelief(String content) {
            beliefs.add(Belief.of(content));
            return this;
        }

        public BDIModelBuilder withBelief(Belief belief) {
            beliefs.add(belief);
            return this;
        }

        public BDIModelBuilder withGoal(String description) {
            goals.add(Goal.of(description));
            return this;
        }

        public BDIModelBuilder withGoal(Goal goal) {
            goals.add(goal);
            return this;
        }

        /**
         * Beliefs are added before goals, each in the order the with-methods were called.
         */
        public CognitiveModel build() {
            BDICognitiveModel model = new BDICognitiveModel();
            beliefs.forEach(model::addBelief);
            goals.forEach(model::addGoal);
            return model;
        }
    }
}
