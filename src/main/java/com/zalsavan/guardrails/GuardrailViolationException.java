package com.zalsavan.guardrails;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Thrown when an input or output guardrail rejects a value, or asks for human review.
 *
 * <p>The message names the stage, the action and the parameter, never the offending value.
 */
public class GuardrailViolationException extends ZalsaVanException {

    /** Where the guardrail ran. */
    public enum Stage { INPUT, OUTPUT }

    /** Which rule fired. */
    public enum Cause {
        UNDER_MIN_LENGTH,
        OVER_MAX_LENGTH,
        BLOCK_PATTERN_MATCH,
        ALLOW_PATTERN_MISS,
        INPUT_VALIDATOR_REJECTED,
        /** The failure action is REVIEW: a human must look at the value. */
        NEEDS_REVIEW
    }

    private final Stage stage;
    /**
     * The fired rule is kept in its own field because Throwable already has a cause.
     */
    private final Cause violationCause;
    private final String actionName;
    private final String parameterName;

    /**
     * @param stage         guardrail stage
     * @param cause         rule that fired
     * @param actionName    action being guarded
     * @param parameterName offending parameter, or null when the whole value (e.g. a result) is meant
     * @param message       reason, free of the offending value
     */
    public GuardrailViolationException(Stage stage, Cause cause, String actionName,
                                       String parameterName, String message) {
        // The caller's message is appended verbatim, so it must not contain the value. Example:
        // "INPUT guardrail violation on action 'send' parameter 'to' [OVER_MAX_LENGTH]: ...".
        super(stage + " guardrail violation on action '" + actionName + "'"
                + (parameterName == null ? "" : " parameter '" + parameterName + "'")
                + " [" + cause + "]: " + message);
        // No Throwable is passed to super, so getCause() stays null; the rule is in violationCause
        // instead.
        this.stage = stage;
        this.violationCause = cause;
        this.actionName = actionName;
        this.parameterName = parameterName;
    }

    public Stage getStage() {
        return stage;
    }

    /** The rule that fired (named so as not to clash with {@link Throwable#getCause()}). */
    public Cause getViolationCause() {
        return violationCause;
    }

    public String getActionName() {
        return actionName;
    }

    public String getParameterName() {
        return parameterName;
    }
}
