package com.zalsavan.accountability;

import com.zalsavan.enums.ActionType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A single action an agent is attempting to take, as observed by the
 * accountability layer.
 *
 * <p>This is not a full action-description DSL — it is the minimum
 * structured fact needed to check an action against an
 * {@link AuthorityScope} and to write an audit record.
 *
 * @param type        the typed action category; never null
 * @param name        stable, dot-namespaced action name (e.g.
 *                    {@code "http.fetch"}, {@code "file.write"});
 *                    never blank
 * @param target      optional target identifier (URL, path,
 *                    counterparty id) — opaque to the accountability
 *                    layer, matched verbatim against the scope;
 *                    may be empty
 * @param parameters  caller-supplied structured parameters (immutable
 *                    defensive copy); never null, may be empty
 * @param description human-readable description for the audit trail;
 *                    never null, may be blank
 */
public record Action(
        ActionType type,
        String name,
        Optional<String> target,
        Map<String, Object> parameters,
        String description
) {
    public Action {
        Objects.requireNonNull(type, "type cannot be null");
        Objects.requireNonNull(name, "name cannot be null");
        Objects.requireNonNull(description, "description cannot be null");
        // A null target is normalised to empty, so readers can call target().isPresent() without a
        // null check.
        target = Objects.requireNonNullElse(target, Optional.empty());
        // The copy keeps parameters with a null value and stays unaffected by later changes to the
        // caller's map.
        parameters = parameters != null
                ? Collections.unmodifiableMap(new LinkedHashMap<>(parameters)) : Map.of();
        // The null check on name runs first, so a blank check here can never hit a
        // NullPointerException.
        if (name.isBlank()) {
            throw new IllegalArgumentException("name cannot be blank");
        }
    }

    /**
     * Shorthand for the common case of an action with no target and no
     * parameters.
     */
    public static Action of(ActionType type, String name, String description) {
        return new Action(type, name, Optional.empty(), Map.of(), description);
    }
}
