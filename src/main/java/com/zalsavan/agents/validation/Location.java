/*
 * Describes where a validation issue sits in an Agent definition as four optional coordinates:
 * role class, capability interface, action name and tool name. The compact constructor turns any
 * null component into an empty Optional, so callers can read the accessors without null checks.
 * The static factories build the common shapes: agent-wide, role-only, tool-only and role plus
 * action.
 */
package com.zalsavan.agents.validation;

import java.util.Objects;
import java.util.Optional;

/**
 * Where in the Agent definition the issue surfaces. Optional fields let the
 * same record describe agent-wide (no role), role-scoped (no action), and
 * action-scoped issues uniformly.
 */
public record Location(
        Optional<String> roleClass,
        Optional<String> capabilityInterface,
        Optional<String> actionName,
        Optional<String> toolName
) {
    /**
     * Only a null Optional is replaced; an Optional passed in, empty or present, is kept as given.
     */
    public Location {
        roleClass = java.util.Objects.requireNonNullElse(roleClass, Optional.empty());
        capabilityInterface = java.util.Objects.requireNonNullElse(capabilityInterface, Optional.empty());
        actionName = java.util.Objects.requireNonNullElse(actionName, Optional.empty());
        toolName = java.util.Objects.requireNonNullElse(toolName, Optional.empty());
    }

    public static Location agentWide() {
        return new Location(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Optional.of rejects null, so className must be non-null, and the same holds for the other
     * factories' arguments.
     */
    public static Location role(String className) {
        return new Location(Optional.of(className), Optional.empty(), Optional.empty(), Optional.empty());
    }

    public static Location tool(String toolName) {
        return new Location(Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(toolName));
    }

    /**
     * Leaves capabilityInterface empty; a location that needs the interface as well must use the
     * canonical constructor.
     */
    public static Location action(String roleClass, String actionName) {
        return new Location(Optional.of(roleClass), Optional.empty(), Optional.of(actionName), Optional.empty());
    }
}
