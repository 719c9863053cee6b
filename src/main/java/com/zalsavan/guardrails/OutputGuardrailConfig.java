package com.zalsavan.guardrails;

import com.zalsavan.annotations.InputGuardrail;

import java.util.List;

/**
 * Output guardrail rule set for text results, configured on a role or action builder and enforced
 * by {@link OutputGuardrailEnforcer}. Failure actions have the same meaning as for input
 * guardrails.
 *
 * @param maxLength     maximum result length; 0 or less means none
 * @param blockPatterns regexes the result must not match
 * @param redactPii     mask personal data (see {@link com.zalsavan.guardrails.pii.PiiInputSanitizer})
 *                      in every text result before the checks run
 * @param onFailure     what to do on a violation; null means REJECT
 * @param errorMessage  text prefixed to violation reasons; null means none
 * @param logFailures   whether violations are logged
 */
public record OutputGuardrailConfig(int maxLength, List<String> blockPatterns, boolean redactPii,
                                    InputGuardrail.FailureAction onFailure, String errorMessage,
                                    boolean logFailures) {

    public OutputGuardrailConfig {
        // Same normalisation as InputGuardrailConfig: an immutable pattern copy, REJECT for null
        // onFailure, and an empty errorMessage, so the enforcer can call isEmpty() without a null
        // check.
        blockPatterns = blockPatterns == null ? List.of() : List.copyOf(blockPatterns);
        onFailure = onFailure == null ? InputGuardrail.FailureAction.REJECT : onFailure;
        errorMessage = errorMessage == null ? "" : errorMessage;
    }
}
