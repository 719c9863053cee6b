package com.zalsavan.environment;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Abstract environment interface for agent interaction.
 *
 * <p>Environments provide state information (perceptions) and accept
 * actions that change state.
 *
 * <pre>{@code
 * Environment env = new InMemoryEnvironment("weather");
 *
 * // Get current state
 * Percept state = env.perceive();
 *
 * // Execute action
 * ActionOutcome result = env.act("set", Map.of(
 *     "temperature", 72,
 *     "condition", "sunny"
 * ));
 * }</pre>
 */
public interface Environment {

    /**
     * Returns current environment state.
     *
     * @return percept containing current state data
     */
    Percept perceive();

    /**
     * Executes an action that may modify environment state.
     *
     * @param actionName action identifier
     * @param parameters action parameters
     * @return outcome with success status and optional new state
     */
    ActionOutcome act(String actionName, Map<String, Object> parameters);

    /**
     * Registers callback for state changes.
     *
     * @param listener called when environment state changes
     */
    void onChange(Consumer<Percept> listener);

    /** Returns the environment name. */
    String getName();
}
