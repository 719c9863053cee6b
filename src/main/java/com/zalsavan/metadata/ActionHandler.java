package com.zalsavan.metadata;

import java.util.Map;

/**
 * Represents the executable behavior for an {@link ActionMetadata}.
 *
 * <p>Deliberately a functional interface rather than {@code java.util.function.Function}:
 * it lets checked exceptions escape the action body.
 */
@FunctionalInterface
public interface ActionHandler {

    /**
     * Invokes the action with the supplied parameters.
     *
     * @param parameters Parameter values keyed by parameter name
     * @return The action result, or {@code null} for actions with no return value
     * @throws Exception Propagated as-is to the caller
     */
    Object invoke(Map<String, Object> parameters) throws Exception;
}
