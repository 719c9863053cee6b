package com.zalsavan.guardrails;

import com.zalsavan.guardrails.pii.PiiInputSanitizer;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output-stage guardrail enforcement, run on an action's result before post-conditions.
 *
 * <p>Resolution (first non-null wins): the action's {@link ActionMetadata#getOutputGuardrailConfig()},
 * then the target role's {@link Role#getOutputGuardrailConfig()}. With no rule, or a result that is
 * not text, the result passes through unchanged.
 *
 * <p>Checks: optional PII redaction, then {@code maxLength}, then each block pattern. On a
 * violation REJECT throws {@link GuardrailViolationException} ({@link GuardrailViolationException.Stage#OUTPUT}),
 * REVIEW throws one marked {@link GuardrailViolationException.Cause#NEEDS_REVIEW}, WARN logs and keeps
 * the text, and SANITIZE truncates or replaces the matched text with {@value #BLOCKED}. Logged
 * messages never contain the result.
 */
public final class OutputGuardrailEnforcer {

    private static final Logger logger = LoggerFactory.getLogger(OutputGuardrailEnforcer.class);
    private static final PiiInputSanitizer PII = new PiiInputSanitizer();
    static final String BLOCKED = "[BLOCKED]";

    private OutputGuardrailEnforcer() { /* utility class */ }

    /** Enforces the output guardrail for an action dispatched on a {@link Role}. */
    public static Object enforce(ActionMetadata action, Role role, Object result) {
        return enforceForTarget(action, role, result);
    }

    /**
     * Enforces the output guardrail for an action dispatched on {@code target}.
     *
     * @return the original result, or the sanitised text
     */
    public static Object enforceForTarget(ActionMetadata action, Object target, Object result) {
        // The action's config wins. The role's config applies only when the action has none and
        // the target is a Role.
        OutputGuardrailConfig config = action.getOutputGuardrailConfig();
        if (config == null && target instanceof Role role) {
            config = role.getOutputGuardrailConfig();
        }
        // Results that are not text, such as maps or numbers, pass through with no check at all,
        // PII redaction included.
        if (config == null || !(result instanceof CharSequence text)) {
            return result;
        }
        String original = text.toString();
        // Redaction runs first so the length and pattern checks see the masked text. Redaction
        // alone can change the returned value even when no rule fires.
        String value = config.redactPii() ? PII.sanitize(original) : original;

        int max = config.maxLength();
        // Example: with maxLength 100, a 140-character result is cut to its first 100 characters
        // under SANITIZE, while under WARN all 140 stay.
        if (max > 0 && value.length() > max) {
            value = onViolation(config, action, GuardrailViolationException.Cause.OVER_MAX_LENGTH,
                    "result length " + value.length() + " > maxLength " + max, value,
                    v -> v.substring(0, max));
        }
        List<String> blocks = config.blockPatterns();
        // Each pattern is checked against the value left by the earlier checks. A replacement can
        // therefore stop a later pattern from matching, or create a match on "[BLOCKED]".
        for (int i = 0; i < blocks.size(); i++) {
            Pattern pattern = Pattern.compile(blocks.get(i));
            if (pattern.matcher(value).find()) {
                value = onViolation(config, action, GuardrailViolationException.Cause.BLOCK_PATTERN_MATCH,
                        "result matched blockPatterns[" + i + "]: '" + blocks.get(i) + "'", value,
                        v -> pattern.matcher(v).replaceAll(BLOCKED));
            }
        }
        // An untouched result keeps its own object (and type, e.g. a StringBuilder).
        return value.equals(original) ? result : value;
    }

    private static String onViolation(OutputGuardrailConfig config, ActionMetadata action,
                                      GuardrailViolationException.Cause cause, String reason,
                                      String value, UnaryOperator<String> sanitizer) {
        // The warning is logged before the switch, so a REJECT or REVIEW is logged as well as
        // thrown. Only the reason is logged, never the value.
        if (config.logFailures()) {
            logger.warn("Output guardrail {} on action '{}' ({}): {}",
                    cause, action.getName(), config.onFailure(), reason);
        }
        // Example: errorMessage "Policy" gives "Policy — result length 140 > maxLength 100".
        String prefix = config.errorMessage().isEmpty() ? "" : config.errorMessage() + " — ";
        return switch (config.onFailure()) {
            case REJECT -> throw new GuardrailViolationException(GuardrailViolationException.Stage.OUTPUT,
                    cause, action.getName(), null, prefix + reason);
            // REVIEW drops the errorMessage prefix and reports NEEDS_REVIEW, with the rule that
            // fired kept inside the message text.
            case REVIEW -> throw new GuardrailViolationException(GuardrailViolationException.Stage.OUTPUT,
                    GuardrailViolationException.Cause.NEEDS_REVIEW, action.getName(), null,
                    "human review requested (" + cause + "): " + reason);
            case WARN -> value;
            // The sanitizer depends on the check: truncation for length, [BLOCKED] replacement for
            // patterns.
            case SANITIZE -> sanitizer.apply(value);
        };
    }
}
