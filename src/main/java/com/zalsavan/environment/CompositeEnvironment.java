package com.zalsavan.environment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Combines multiple environments into one.
 *
 * <p>Perceptions are aggregated; actions are tried on each environment until one succeeds.
 */
public final class CompositeEnvironment implements Environment {

    private final String name;
    private final List<Environment> environments;
    private final List<Consumer<Percept>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Creates composite environment.
     *
     * @param name environment name
     * @param environments environments to combine
     */
    public CompositeEnvironment(String name, Environment... environments) {
        this.name = Objects.requireNonNull(name, "name");
        // List.of copies the array and rejects null elements, so later changes to the caller's
        // array are not seen.
        this.environments = List.of(environments);

        // Forward change events from all environments
        for (Environment env : this.environments) {
            // Each child gets a listener at construction, so a change in any child reaches this
            // composite's listeners; children cannot be detached later.
            env.onChange(percept -> notifyListeners(percept));
        }
    }

    @Override
    public Percept perceive() {
        // Keyed by child name, so two children with the same name overwrite each other and the
        // later one wins.
        Map<String, Object> mergedData = new HashMap<>();

        for (Environment env : environments) {
            Percept p = env.perceive();
            // Nests each child's data as one map value, so the result is one level deeper than a
            // child's percept.
            mergedData.put(env.getName(), p.data());
        }

        return new Percept(name, mergedData);
    }

    @Override
    public ActionOutcome act(String actionName, Map<String, Object> parameters) {
        // Try each environment until action succeeds
        for (Environment env : environments) {
            // Children are tried in the order given, and the first success wins; later children
            // never see the action.
            ActionOutcome outcome = env.act(actionName, parameters);
            if (outcome.success()) {
                return outcome;
            }
        }
        // Also returned when no children were given.
        return ActionOutcome.failure("No environment handled action: " + actionName);
    }

    @Override
    public void onChange(Consumer<Percept> listener) {
        listeners.add(Objects.requireNonNull(listener));
    }

    @Override
    public String getName() {
        return name;
    }

    private void notifyListeners(Percept percept) {
        // A listener that throws stops delivery to the listeners after it and propagates to the
        // child that fired the event.
        for (Consumer<Percept> listener : listeners) {
            listener.accept(percept);
        }
    }
}
