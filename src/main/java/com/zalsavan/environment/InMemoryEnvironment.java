/*
 * Holds named key-value state in a concurrent map, changed through string-named actions. For
 * set/put, remove/delete and clear, act mutates the map, snapshots it with perceive, hands that
 * percept to every listener and returns it in a success outcome. Any other name fails with no
 * change.
 */
package com.zalsavan.environment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * In-memory environment backed by a {@link java.util.concurrent.ConcurrentHashMap}.
 *
 * <pre>{@code
 * InMemoryEnvironment env = new InMemoryEnvironment("config", Map.of("key", "value"));
 * Percept state = env.perceive();
 * env.act("set", Map.of("key", "newValue"));
 * }</pre>
 */
public final class InMemoryEnvironment implements Environment {

    private final String name;
    /**
     * ConcurrentHashMap rejects null keys and values, so a null in the initial state or in set
     * parameters throws NullPointerException.
     */
    private final ConcurrentHashMap<String, Object> state = new ConcurrentHashMap<>();
    private final List<Consumer<Percept>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Creates empty environment.
     *
     * @param name environment name
     */
    public InMemoryEnvironment(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /**
     * Creates environment with initial state.
     *
     * @param name environment name
     * @param initialState initial state map
     */
    public InMemoryEnvironment(String name, Map<String, Object> initialState) {
        this(name);
        state.putAll(initialState);
    }

    @Override
    public Percept perceive() {
        // The state is copied into a HashMap, which Percept copies again, so the percept stays
        // fixed when the state later changes.
        return new Percept(name, new HashMap<>(state));
    }

    @Override
    public ActionOutcome act(String actionName, Map<String, Object> parameters) {
        Objects.requireNonNull(actionName, "actionName");

        // Lowercasing with Locale.ROOT makes "SET" or "Clear" match regardless of the default
        // locale.
        return switch (actionName.toLowerCase(Locale.ROOT)) {
            case "set", "put" -> {
                // Existing keys are overwritten: state {a=1} with set {a=2, b=3} becomes {a=2,
                // b=3}.
                state.putAll(parameters);
                Percept percept = perceive();
                notifyListeners(percept);
                yield ActionOutcome.success("State updated", percept);
            }
            case "remove", "delete" -> {
                // Only the keys matter. Values are ignored and absent keys are skipped.
                for (String key : parameters.keySet()) {
                    state.remove(key);
                }
                Percept percept = perceive();
                notifyListeners(percept);
                yield ActionOutcome.success("Keys removed", percept);
            }
            case "clear" -> {
                state.clear();
                Percept percept = perceive();
                notifyListeners(percept);
                yield ActionOutcome.success("State cleared", percept);
            }
            // Unknown names neither touch state nor notify listeners, and the message keeps the
            // caller's original casing.
            default -> ActionOutcome.failure("Unknown action: " + actionName);
        };
    }

    @Override
    public void onChange(Consumer<Percept> listener) {
        listeners.add(Objects.requireNonNull(listener));
    }

    @Override
    public String getName() {
        return name;
    }

    /** Returns current state as unmodifiable map. */
    public Map<String, Object> getState() {
        // This is a view, not a copy: it reflects later actions but rejects writes.
        return Collections.unmodifiableMap(state);
    }

    private void notifyListeners(Percept percept) {
        // Runs synchronously inside act. A throwing listener aborts act and skips later listeners,
        // with the state already changed.
        for (Consumer<Percept> listener : listeners) {
            listener.accept(percept);
        }
    }
}
