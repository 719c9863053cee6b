package com.zalsavan.guardrails;

import com.zalsavan.annotations.InputGuardrail;

import java.util.List;

/**
 * Input guardrail rule set, from an {@link InputGuardrail} annotation or configured on a role or
 * action builder. Enforced by {@link InputGuardrailEnforcer}.
 *
 * @param minLength     minimum string length; 0 or less means none
 * @param maxLength     maximum string length; 0 or less means none
 * @param blockPatterns regexes a value must not match
 * @param allowPatterns regexes of which a value must match one, when non-empty
 * @param onFailure     what to do on a violation; null means REJECT
 * @param errorMessage  text prefixed to violation reasons; null means none
 * @param logFailures   whether violations are logged
 */
public record InputGuardrailConfig(int minLength, int maxLength, List<String> blockPatterns,
                                   List<String> allowPatterns, InputGuardrail.FailureAction onFailure,
                                   String errorMessage, boolean logFailures) {

    public InputGuardrailConfig {
        // List.copyOf makes immutable copies, so later edits to the caller's lists do not change
        // the rules. It throws NullPointerException on a null pattern entry.
        blockPatterns = blockPatterns == null ? List.of() : List.copyOf(blockPatterns);
        allowPatterns = allowPatterns == null ? List.of() : List.copyOf(allowPatterns);
        // Defaults are filled in here so enforcers never need to null-check onFailure or
        // errorMessage.
        onFailure = onFailure == null ? InputGuardrail.FailureAction.REJECT : onFailure;
        errorMessage = errorMessage == null ? "" : errorMessage;
    }

    /** The rule set an annotation declares (its validators and sanitizers are read separately). */
    public static InputGuardrailConfig from(InputGuardrail annotation) {
        // The annotation arrays are wrapped with List.of, which rejects null elements. The compact
        // constructor then copies them again.
        return new InputGuardrailConfig(annotation.minLength(), annotation.maxLength(),
                List.of(annotation.blockPatterns()), List.of(annotation.allowPatterns()),
                annotation.onFailure(), annotation.errorMessage(), annotation.logFailures());
    }
}
