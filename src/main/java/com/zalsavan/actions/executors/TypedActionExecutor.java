package com.zalsavan.actions.executors;

import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;

import java.util.Map;

/**
 * Base interface for executing different types of actions.
 *
 * <p>Implementations handle specific action types.</p>
 */
public interface TypedActionExecutor {

    /**
     * Execute an action with the given parameters.
     *
     * @param action Action metadata
     * @param role Role to execute on
     * @param parameters Input parameters
     * @param context Execution context
     * @return Action result (type depends on the action)
     */
    Object execute(ActionMetadata action, Role role,
                   Map<String, Object> parameters, Map<String, Object> context);
}
