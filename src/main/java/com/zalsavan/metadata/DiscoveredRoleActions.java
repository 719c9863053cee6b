package com.zalsavan.metadata;

import java.util.List;

import javax.annotation.concurrent.Immutable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Represents all discovered actions for a specific role class.
 */
@Getter
@EqualsAndHashCode
@ToString
@Immutable
public final class DiscoveredRoleActions {

    private final String roleName;
    private final Class<?> roleClass;
    private final List<ActionMetadata> actions;

    /**
     * Creates a new DiscoveredRoleActions instance.
     *
     * @param roleClass The class of the role
     * @param actions The list of action metadata
     */
    public DiscoveredRoleActions(Class<?> roleClass, List<ActionMetadata> actions) {
        // Nulls throw IllegalArgumentException rather than NullPointerException.
        if (roleClass == null) {
            throw new IllegalArgumentException("Role class cannot be null");
        }
        if (actions == null) {
            throw new IllegalArgumentException("Actions list cannot be null");
        }
        this.roleClass = roleClass;
        // Because the name is the simple name, two roles with the same simple name in different
        // packages report the same name.
        this.roleName = roleClass.getSimpleName();
        // Null elements in actions make this throw.
        this.actions = List.copyOf(actions); // Make defensive copy
    }

    /**
     * Gets the role name.
     * @return The role name
     */
    public String getName() {
        return roleName;
    }

    /**
     * Gets the number of actions available in this role.
     */
    public int getActionCount() {
        return actions.size();
    }

    /**
     * Checks if this role has any actions.
     */
    public boolean hasActions() {
        return !actions.isEmpty();
    }

    /**
     * Finds an action by its name.
     */
    public ActionMetadata findAction(String actionName) {
        // A name that is blank after trimming never matches. Otherwise the match is exact and
        // case-sensitive, and the first match wins if names repeat.
        if (actionName == null || actionName.trim().isEmpty()) {
            return null;
        }
        return actions.stream()
            .filter(action -> action.getName().equals(actionName))
            .findFirst()
            .orElse(null);
    }

    /**
     * Checks if an action with the given name exists.
     */
    public boolean hasAction(String actionName) {
        return findAction(actionName) != null;
    }

    /**
     * Gets the fully qualified class name of the role.
     */
    public String getFullClassName() {
        return roleClass.getName();
    }

    /**
     * Gets all action names as a list.
     */
    public List<String> getActionNames() {
        return actions.stream()
            .map(ActionMetadata::getName)
            .toList();
    }

    /**
     * Gets all actions (unmodifiable).
     */
    public List<ActionMetadata> getActions() {
        return actions;
    }

    /**
     * Generates a human-readable string representation of the role.
     */
    public String toPromptString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Role: ").append(roleName).append("\n");
        sb.append("Available actions:\n");
        for (ActionMetadata action : actions) {
            sb.append("  - ").append(action.toPromptString()).append("\n");
        }
        return sb.toString();
    }
}
