package com.zalsavan.metadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Helpers for mapping an action invocation's named parameter map onto values.
 *
 * <p>Deliberately <em>not</em> positional: the parameter map carries names.
 * First-declared order is only the fallback when the caller did not name the
 * single subject.
 */
public final class ActionParams {

    private ActionParams() {
    }

    /**
     * Picks the "subject" value of an invocation: the first <em>string</em>
     * parameter in the action's declaration order that carries a non-blank value.
     * Declaration order comes from the {@link ActionMetadata}. Falls back to the
     * first non-blank string value in the map for a map that names nothing the
     * action declares. Returns empty when there is no such string.
     *
     * <p>String-specific on purpose: non-string parameters (a Map, a record, a
     * number) are skipped and never serve as the subject.
     *
     * @param action the action being invoked (its declaration order is the spec)
     * @param parameters the caller's named-parameter map
     * @return the subject string, if any
     */
    public static Optional<String> firstStringValueInDeclarationOrder(
            ActionMetadata action, Map<String, Object> parameters) {
        // A null or empty map has no subject, even when the action declares parameters.
        if (parameters == null || parameters.isEmpty()) {
            return Optional.empty();
        }
        if (action != null && action.getParameters() != null) {
            for (ParamSpec spec : action.getParameters()) {
                // Non-string specs are skipped, even if the map holds a string under that name.
                if (!spec.isString()) {
                    continue;
                }
                Object value = parameters.get(spec.getName());
                if (value instanceof String s && !s.isBlank()) {
                    return Optional.of(s);
                }
            }
        }
        // The fallback follows the map's own iteration order, which is only deterministic for
        // ordered maps.
        for (Object value : parameters.values()) {
            if (value instanceof String s && !s.isBlank()) {
                return Optional.of(s);
            }
        }
        return Optional.empty();
    }

    /**
     * The declared parameter names of {@code action}, in declaration order. Empty
     * when the action declares none or the metadata is absent.
     */
    public static List<String> parameterNames(ActionMetadata action) {
        if (action == null || action.getParameters() == null) {
            return List.of();
        }
        return action.getParameters().stream().map(ParamSpec::getName).toList();
    }

    /**
     * The string held under {@code name}, or empty when the map has no such
     * non-blank string. Deliberately separate from the subject fallback.
     */
    public static Optional<String> stringValue(Map<String, Object> parameters, String name) {
        if (parameters == null || name == null) {
            return Optional.empty();
        }
        // Whitespace-only strings count as absent. Non-string values are never converted.
        return parameters.get(name) instanceof String s && !s.isBlank()
                ? Optional.of(s) : Optional.empty();
    }
}
