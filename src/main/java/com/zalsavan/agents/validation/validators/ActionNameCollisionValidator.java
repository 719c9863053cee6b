/*
 * Finds action names declared by two or more roles and reports one AGENT-V008 error per shared
 * name. It walks ctx.roles() in order and groups role class names under each non-blank action
 * name. It then emits an issue for each group with at least two entries, located at the first role
 * that declared the name. Roles whose getActions throws or returns null add no actions, so they
 * never take part in a collision.
 */
package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.agents.validation.Validator;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * AGENT-V008 — flags two-or-more roles that declare the same action name.
 *
 * <p>When two roles declare an action with the same name, whichever role is
 * registered last shadows the others.
 *
 * <p>Severity is {@code ERROR}. Operators wanting the shadowing behavior
 * must opt out explicitly via {@code .relaxValidation("AGENT-V008")}.
 */
public final class ActionNameCollisionValidator implements Validator {

    @Override
    public String id() {
        return "action-name-collision";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        // With zero or one role there is no second role to share a name with, so no issue can
        // arise.
        if (ctx.roles().size() < 2) return List.of();

        // Build (action name -> [role class names that declare it]) preserving
        // role-registration order. TreeMap for deterministic error ordering.
        Map<String, List<String>> rolesByActionName = new TreeMap<>();
        for (Role role : ctx.roles()) {
            List<ActionMetadata> actions = safeActions(role);
            String roleClass = role.getClass().getName();
            for (ActionMetadata action : actions) {
                String name = action.getName();
                if (name == null || name.isBlank()) continue;
                // Each declaration appends the role class, so a role that lists a name twice, or
                // two roles of the same class, also give a list of size two.
                rolesByActionName
                    .computeIfAbsent(name, k -> new java.util.ArrayList<>())
                    .add(roleClass);
            }
        }

        List<ValidationIssue> issues = new java.util.ArrayList<>();
        // The TreeMap yields names in alphabetical order whatever the role order; e.g. roles
        // A{save, load} and B{save} produce a single issue for "save" with roles [A, B].
        for (var entry : rolesByActionName.entrySet()) {
            List<String> roleClasses = entry.getValue();
            if (roleClasses.size() < 2) continue;
            String name = entry.getKey();
            String message =
                "Action name '" + name + "' is declared on " + roleClasses.size()
                + " roles: " + String.join(", ", roleClasses)
                + ". Whichever role is registered last will silently shadow the"
                + " others.";
            // Location uses roleClasses.get(0), the first declaring role in registration order.
            issues.add(
                ValidationIssue.error("AGENT-V008", message)
                    .location(Location.action(roleClasses.get(0), name))
                    .fix("Rename the conflicting @ActionSpec method on one of the"
                        + " roles, or wire a custom ActionExecutor that disambiguates"
                        + " by role; or, if the shadow is intentional, suppress with"
                        + " .relaxValidation(\"AGENT-V008\").")
                    .context(orderedContext(name, roleClasses))
                    .build());
        }
        return issues;
    }

    /**
     * A throwing or null getActions becomes an empty list, so one broken role does not stop the
     * check for the others.
     */
    private static List<ActionMetadata> safeActions(Role role) {
        try {
            List<ActionMetadata> actions = role.getActions();
            return actions != null ? actions : List.of();
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Context records the name, the count (e.g. 2) and a copy of the role list, so later changes
     * to the grouping list cannot alter the issue.
     */
    private static Map<String, Object> orderedContext(String actionName, List<String> roleClasses) {
        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("actionName", actionName);
        ctx.put("roleCount", roleClasses.size());
        ctx.put("roles", List.copyOf(roleClasses));
        return ctx;
    }
}
