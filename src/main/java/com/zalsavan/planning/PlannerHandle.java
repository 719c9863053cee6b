package com.zalsavan.planning;

import com.zalsavan.spi.SpiLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Planning SPI: converts current world state into an ordered plan, and executes
 * (or simulates) it. A concrete implementation adapts the field's standard
 * tooling — plan-synthesis engines, PDDL planners, hierarchical-task-network
 * (HTN) planners, or any equivalent — behind this interface.
 *
 * <p>This SPI exposes the planning surface without committing to
 * implementation style. Decision-level policy (which alternative to plan
 * against, which strategy to apply, when to escalate) is downstream of the
 * planner and stays in the consumer.
 *
 * <p>Agents need to translate runtime observations into ordered action
 * sequences. This SPI provides a single shape so consumers can swap planners
 * per-domain without changing call sites.
 *
 * <p>Implementations are discovered by {@link Factory}.
 */
public interface PlannerHandle {

    /**
     * Generate an ordered plan from the supplied current state using the
     * implementation's default goal selection (typically all registered goals).
     *
     * @param currentState current world state as a key-value map; never
     *                     {@code null}. Values may be null to indicate "unknown".
     * @return ordered steps to reach the selected goal(s); never {@code null}.
     *         Empty list means "already at goal" or "no plan possible".
     * @throws IllegalArgumentException if {@code currentState} is {@code null}.
     */
    List<PlanStep> plan(Map<String, Object> currentState);

    /**
     * Generate an ordered plan targeting a specific goal.
     *
     * @param goalName goal predicate to plan for; never {@code null}.
     * @param currentState current world state as a key-value map; never
     *                     {@code null}.
     * @return ordered steps to satisfy {@code goalName}; never {@code null}.
     * @throws IllegalArgumentException if {@code goalName} is {@code null}
     *         or blank, or {@code currentState} is {@code null}.
     */
    List<PlanStep> planForGoal(String goalName, Map<String, Object> currentState);

    /**
     * Execute (or simulate) a plan and return the outcome.
     *
     * @param plan ordered steps from {@link #plan(Map)} (or
     *             {@link #planForGoal(String, Map)}); never {@code null}.
     * @param context opaque execution context forwarded to the underlying
     *                planner — implementations cast to their expected type.
     *                May be {@code null} if the implementation does not need
     *                context (e.g. simulated dry-runs).
     * @return execution outcome; never {@code null}.
     * @throws IllegalArgumentException if {@code plan} is {@code null}.
     */
    PlanResult execute(List<PlanStep> plan, Object context);

    /**
     * Check whether a registered goal is satisfied by the supplied state.
     *
     * @param goalName goal predicate name; never {@code null} or blank.
     * @param currentState world state; never {@code null}.
     * @return true if the goal predicate is satisfied.
     * @throws IllegalArgumentException if {@code goalName} is blank or
     *         {@code currentState} is {@code null}.
     */
    boolean isGoalSatisfied(String goalName, Map<String, Object> currentState);

    /**
     * List the goal names that are NOT satisfied by the supplied state.
     *
     * @param currentState world state; never {@code null}.
     * @return unsatisfied goal names (may be empty); never {@code null}.
     */
    List<String> getUnsatisfiedGoals(Map<String, Object> currentState);

    /**
     * List the registered goal names available to this planner.
     *
     * @return all registered goal names; never {@code null}.
     */
    List<String> getRegisteredGoals();

    /**
     * A single step in a plan.
     *
     * @param actionName name of the action to perform (the underlying
     *                   planner's action identifier).
     * @param precondition required-state predicate; empty if no precondition.
     * @param postcondition state changes after execution; empty if none.
     * @param fulfills goal names this action contributes to.
     */
    record PlanStep(
            String actionName,
            String precondition,
            String postcondition,
            Set<String> fulfills
    ) {

        /**
         * Create a plan step.
         *
         * @throws NullPointerException if {@code actionName} is {@code null}.
         * @throws IllegalArgumentException if {@code actionName} is blank.
         */
        public PlanStep {
            // Only the action name is validated; other fields are normalised below rather than
            // rejected.
            Objects.requireNonNull(actionName, "actionName cannot be null");
            if (actionName.isBlank()) {
                throw new IllegalArgumentException("actionName cannot be blank");
            }
            // Null conditions become empty strings, so callers can test isEmpty without a null
            // check.
            precondition = precondition != null ? precondition : "";
            postcondition = postcondition != null ? postcondition : "";
            // Copies the goal set so it stays immutable; Set.copyOf rejects null elements.
            fulfills = fulfills != null ? Set.copyOf(fulfills) : Set.of();
        }

        /**
         * Convenience constructor for a step with no precondition,
         * postcondition, or fulfills declarations.
         *
         * @param actionName non-blank action identifier.
         * @return new step with empty conditions.
         */
        public static PlanStep of(String actionName) {
            // Equivalent to passing nulls to the canonical constructor, as the fields normalise to
            // the same empties.
            return new PlanStep(actionName, "", "", Set.of());
        }

        /**
         * Convenience constructor for a step with explicit conditions.
         *
         * @param actionName non-blank action identifier.
         * @param precondition required-state predicate.
         * @param postcondition post-state predicate.
         * @param fulfills goal names this step contributes to.
         * @return new step.
         */
        public static PlanStep of(String actionName, String precondition,
                                  String postcondition, String... fulfills) {
            // Set.of throws on duplicate or null goal names, so varargs must be distinct and
            // non-null.
            return new PlanStep(actionName, precondition, postcondition,
                            Set.of(fulfills));
        }
    }

    /**
     * Plan execution outcome.
     *
     * @param success whether all steps executed successfully.
     * @param results per-step results in execution order; never {@code null}.
     * @param finalState world state after execution; never {@code null}.
     */
    record PlanResult(
            boolean success,
            List<StepResult> results,
            Map<String, Object> finalState
    ) {

        /**
         * Create a plan result.
         */
        public PlanResult {
            // Copies make the result immutable; List.copyOf rejects null elements, while
            // finalState is copied into an unmodifiable view that keeps null "unknown" values.
            results = results != null ? List.copyOf(results) : List.of();
            finalState = finalState != null
                    ? Collections.unmodifiableMap(new HashMap<>(finalState)) : Map.of();
        }

        /**
         * @return count of successfully executed steps.
         */
        public int executedCount() {
            // Counts steps flagged executed, not steps whose error is null.
            return (int) results.stream().filter(StepResult::executed).count();
        }

        /**
         * @return count of failed steps.
         */
        public int failedCount() {
            // executedCount plus failedCount always equals results.size(), since each step is
            // counted exactly once.
            return (int) results.stream().filter(r -> !r.executed()).count();
        }
    }

    /**
     * Per-step execution outcome.
     *
     * @param actionName the action this result corresponds to.
     * @param executed whether the action ran.
     * @param error error message if execution failed; null on success.
     */
    record StepResult(
            String actionName,
            boolean executed,
            String error
    ) {

        /**
         * Create a step result.
         *
         * @throws NullPointerException if {@code actionName} is {@code null}.
         */
        public StepResult {
            // The error text is not validated, so a failed step may still carry a null error.
            Objects.requireNonNull(actionName, "actionName cannot be null");
        }

        /**
         * Convenience constructor for a successful step.
         *
         * @param actionName the action.
         * @return success result.
         */
        public static StepResult success(String actionName) {
            return new StepResult(actionName, true, null);
        }

        /**
         * Convenience constructor for a failed step.
         *
         * @param actionName the action.
         * @param error failure message.
         * @return failure result.
         */
        public static StepResult failure(String actionName, String error) {
            return new StepResult(actionName, false, error);
        }
    }

    /**
     * Discovery entry point for {@link PlannerHandle} implementations
     * registered via {@code META-INF/services}.
     */
    @FunctionalInterface
    interface Factory {

        /**
         * Create a new {@link PlannerHandle} instance for an agent of the
         * given type.
         *
         * @param agentType agent class; never {@code null}.
         * @return a new {@link PlannerHandle} instance.
         * @throws NullPointerException if {@code agentType} is {@code null}.
         */
        PlannerHandle create(Class<?> agentType);

        /**
         * Discover the first registered {@link Factory} via
         * {@code META-INF/services}. Returns {@code null} when none is
         * registered — callers MUST handle absence explicitly.
         *
         * @return the registered factory, or {@code null} if none.
         */
        static Factory discover() {
            // Converts an empty lookup into null, so callers must test for null rather than
            // Optional.
            return SpiLoader.findFirst(Factory.class).orElse(null);
        }
    }
}
