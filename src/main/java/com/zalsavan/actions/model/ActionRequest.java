package com.zalsavan.actions.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Request to execute a named action with its parameters.
 */
public record ActionRequest(
    String actionName,
    Map<String, Object> parameters
) {
    public ActionRequest {
        Objects.requireNonNull(actionName, "actionName must not be null");
        if (actionName.isBlank()) {
            throw new IllegalArgumentException("actionName must not be blank");
        }
        // Freeze the parameters map — callers must not mutate after construction
        parameters = parameters != null ? Collections.unmodifiableMap(new LinkedHashMap<>(parameters)) : Map.of();
    }

    public static ActionRequest of(String name, Map<String, Object> params) {
        // The null check is already done in the constructor, so this guard changes nothing.
        return new ActionRequest(name, params != null ? params : Map.of());
    }

    public static ActionRequest of(String name) {
        return new ActionRequest(name, Map.of());
    }
}
