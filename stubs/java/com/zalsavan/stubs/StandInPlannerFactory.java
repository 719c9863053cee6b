package com.zalsavan.stubs;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.actions.contracts.ContractEvaluator;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.planning.PlannerHandle;
import com.zalsavan.roles.metadata.RoleSpecExtractor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the planning module's planner factory, which cannot be had here; registered in META-INF/services.
 * The planner it makes orders a role's actions toward a goal by their {@code @Contract}s: each action with
 * postconditions is a goal of its own name, met when those postconditions hold on the role's state; an action
 * whose precondition does not hold is preceded by the action whose postcondition establishes it.
 */
public class StandInPlannerFactory implements PlannerHandle.Factory {

    @Override
    public PlannerHandle create(Class<?> roleType) {
        return new ContractPlanner(ActionDiscovery.discoverActions(roleType).getActions());
    }

    static final class ContractPlanner implements PlannerHandle {
        private final ContractEvaluator evaluator = new ContractEvaluator();
        private final Map<String, ActionMetadata> actions = new HashMap<>();

        ContractPlanner(List<ActionMetadata> discovered) {
            discovered.forEach(a -> actions.put(a.getName(), a));
        }

        @Override
        public List<PlanStep> plan(Map<String, Object> state) {
            Set<PlanStep> steps = new LinkedHashSet<>();
            getUnsatisfiedGoals(state).forEach(goal -> steps.addAll(planForGoal(goal, state)));
            return List.copyOf(steps);
        }

        @Override
        public List<PlanStep> planForGoal(String goal, Map<String, Object> state) {
            if (!actions.containsKey(goal)) {
                throw new IllegalArgumentException("Unknown goal: " + goal);
            }
            List<PlanStep> steps = new ArrayList<>();
            if (!isGoalSatisfied(goal, state)) {
                chain(actions.get(goal), state, steps, new LinkedHashSet<>());
            }
            return steps;
        }

        private void chain(ActionMetadata action, Map<String, Object> state, List<PlanStep> steps, Set<String> seen) {
            if (!seen.add(action.getName())) {
                return;
            }
            for (String pre : action.getContractSpec().preconditions()) {
                if (!holds(pre, state)) {
                    actions.values().stream()
                        .filter(a -> a.getContractSpec().postconditions().contains(pre))
                        .findFirst()
                        .ifPresent(provider -> chain(provider, state, steps, seen));
                }
            }
            steps.add(PlanStep.of(action.getName(), String.join(" && ", action.getContractSpec().preconditions()),
                String.join(" && ", action.getContractSpec().postconditions()), action.getName()));
        }

        @Override
        public PlanResult execute(List<PlanStep> plan, Object role) {
            List<StepResult> results = new ArrayList<>();
            boolean success = true;
            for (PlanStep step : plan) {
                Map<String, Object> state = state(role);
                ActionMetadata action = actions.get(step.actionName());
                if (action == null || !step.precondition().isEmpty() && !holds(step.precondition(), state)) {
                    results.add(StepResult.failure(step.actionName(),
                        action == null ? "unknown action" : "precondition not met: " + step.precondition()));
                    success = false;
                    break;
                }
                try {
                    Method method = action.getMethod();
                    method.setAccessible(true);
                    method.invoke(role, action.getParameters().stream().map(ParamSpec::getName).map(state::get).toArray());
                    results.add(StepResult.success(step.actionName()));
                } catch (InvocationTargetException | IllegalAccessException | RuntimeException e) {
                    Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                    results.add(StepResult.failure(step.actionName(), String.valueOf(cause.getMessage())));
                    success = false;
                    break;
                }
            }
            return new PlanResult(success, results, state(role));
        }

        @Override
        public boolean isGoalSatisfied(String goal, Map<String, Object> state) {
            ActionMetadata action = actions.get(goal);
            return action != null && action.getContractSpec().postconditions().stream().allMatch(p -> holds(p, state));
        }

        @Override
        public List<String> getUnsatisfiedGoals(Map<String, Object> state) {
            return getRegisteredGoals().stream().filter(g -> !isGoalSatisfied(g, state)).toList();
        }

        @Override
        public List<String> getRegisteredGoals() {
            return actions.values().stream().filter(a -> !a.getContractSpec().postconditions().isEmpty())
                .map(ActionMetadata::getName).sorted().toList();
        }

        private boolean holds(String expression, Map<String, Object> state) {
            try {
                return evaluator.evaluateBoolean(expression, state);
            } catch (RuntimeException unbound) {
                return false;
            }
        }

        private static Map<String, Object> state(Object role) {
            Map<String, Object> state = new HashMap<>();
            RoleSpecExtractor.extractStateValues(role).stream().filter(v -> v.value() != null)
                .forEach(v -> state.put(v.name(), v.value()));
            return state;
        }
    }
}
