package com.zalsavan.metadata;

import com.zalsavan.enums.ActionType;
import com.zalsavan.guardrails.InputGuardrailConfig;
import com.zalsavan.guardrails.OutputGuardrailConfig;

import java.util.List;
import java.util.Objects;

/**
 * Fluent, user-facing configuration for an action - sibling of the
 * annotation-driven {@code @Action} path. It is the hand-built equivalent that
 * converts onto the same {@link ActionMetadata} via {@link #toActionMetadata()}.
 *
 * @param name        The action name; must be non-blank.
 * @param description The action description. Null becomes the empty string.
 * @param type        The action type. Null becomes {@link ActionType#LOCAL}.
 * @param parameters  The declared parameter specs. Null becomes an empty list.
 * @param handler     The invocation handler. Required.
 * @param contract    The action-level {@link ContractSpec}. Null becomes NONE.
 * @param inputGuardrail  Optional input guardrail; null = no enforcement. Carried
 *        through {@link #toActionMetadata()}.
 * @param outputGuardrail Optional output guardrail; null = no enforcement.
 *
 * @see ActionMetadata
 * @see DiscoveredRoleActions
 */
public record ActionConfig(String name, String description, ActionType type,
                           List<ParamSpec> parameters, ActionHandler handler,
                           ContractSpec contract, InputGuardrailConfig inputGuardrail,
                           OutputGuardrailConfig outputGuardrail) {

    /**
     * Only name and handler are required. Everything else is normalised here, so the with* copies
     * and both factories pass through the same defaults.
     */
    public ActionConfig {
        Objects.requireNonNull(name, "name");
        // Blank means empty or whitespace-only; either is rejected with IllegalArgumentException,
        // while null gets NullPointerException.
        if (name.isBlank()) {
            throw new IllegalArgumentException("action name cannot be blank");
        }
        Objects.requireNonNull(handler, "handler");
        description = description == null ? "" : description;
        type = type == null ? ActionType.LOCAL : type;
        // The list is copied, so later changes to the caller's list do not reach this config.
        // List.copyOf throws if any element is null.
        parameters = parameters == null ? List.of() : List.copyOf(parameters);
        // The guardrails are not defaulted. Null stays null and means no enforcement.
        contract = contract == null ? ContractSpec.NONE : contract;
    }

    /** Convenience factory for a simple action of type {@link ActionType#LOCAL}. */
    public static ActionConfig local(String name, String description, ActionHandler handler) {
        return new ActionConfig(name, description, ActionType.LOCAL, List.of(),
                handler, ContractSpec.NONE, null, null);
    }

    /** Convenience factory for an action with parameters, type {@link ActionType#LOCAL}. */
    public static ActionConfig local(String name, String description,
                                     List<ParamSpec> parameters, ActionHandler handler) {
        return new ActionConfig(name, description, ActionType.LOCAL, parameters,
                handler, ContractSpec.NONE, null, null);
    }

    /** Returns a copy of this config with {@code contract} substituted (null = NONE). */
    public ActionConfig withContract(ContractSpec contract) {
        // The argument shadows the field, so this substitutes the new contract, and a null still
        // becomes NONE.
        return new ActionConfig(name, description, type, parameters, handler,
                contract, inputGuardrail, outputGuardrail);
    }

    /** Returns a copy of this config with {@code inputGuardrail} substituted (null = none). */
    public ActionConfig withInputGuardrail(InputGuardrailConfig inputGuardrail) {
        return new ActionConfig(name, description, type, parameters, handler,
                contract, inputGuardrail, outputGuardrail);
    }

    /** Returns a copy of this config with {@code outputGuardrail} substituted (null = none). */
    public ActionConfig withOutputGuardrail(OutputGuardrailConfig outputGuardrail) {
        return new ActionConfig(name, description, type, parameters, handler,
                contract, inputGuardrail, outputGuardrail);
    }

    /**
     * Converts this fluent config into the canonical {@link ActionMetadata}.
     */
    public ActionMetadata toActionMetadata() {
        // Both configs and annotations produce the same metadata type, so downstream code sees no
        // difference between them.
        return new ActionMetadata(name, description, type, parameters, handler, contract,
                inputGuardrail, outputGuardrail);
    }
}
