package com.zalsavan.actions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of one action invocation, handed to {@code @BeforeActionSpec} and
 * {@code @AfterActionSpec} hooks.
 *
 * <p>The parameters are copied into a mutable map on construction, so a hook may edit them even
 * when the executor passed an immutable map. After a before-hook returns, the executor continues
 * with {@link #getMutableMap()}, so every edit the hook made reaches the action.
 *
 * <p>Not to be confused with {@link com.zalsavan.metadata.ActionParams}, the static helpers that
 * read a parameter map against an action's declaration.
 */
public final class ActionParams {

    private final Map<String, Object> parameters;
    private final String actionName;

    public ActionParams(Map<String, Object> parameters, String actionName) {
        // The copy leaves the caller's map untouched and keeps its iteration order. A null map
        // gives an empty one.
        this.parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
        this.actionName = actionName;
    }

    /** Name of the action being invoked. */
    public String getActionName() {
        return actionName;
    }

    /** The value under {@code name}, or null. */
    public Object get(String name) {
        return parameters.get(name);
    }

    /** Sets or replaces one parameter. */
    public void put(String name, Object value) {
        parameters.put(name, value);
    }

    /** Snapshot copy of the current parameters. */
    public Map<String, Object> toMap() {
        // Later puts do not show in this copy, and edits to it do not reach the action.
        return new LinkedHashMap<>(parameters);
    }

    /** The live parameter map; changes to it are changes to these parameters. */
    public Map<String, Object> getMutableMap() {
        // This is returned uncopied, so the executor sees every change a hook made.
        return parameters;
    }

    @Override
    public String toString() {
        return "ActionParams[" + actionName + ", keys=" + parameters.keySet() + "]";
    }
}
