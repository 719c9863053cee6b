package com.zalsavan.invariants;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Exception thrown when an invariant (precondition, postcondition, or state invariant)
 * is violated during action execution.
 */
public class InvariantViolationException extends ZalsaVanException {

    /**
     * Violation type.
     */
    public enum ViolationType {
        /**
         * Precondition violation - checked before action execution.
         */
        PRECONDITION,

        /**
         * Postcondition violation - checked after action execution.
         */
        POSTCONDITION,

        /**
         * Invariant violation - general invariant check.
         */
        INVARIANT,

        /**
         * State invariant violation - checked on class state.
         */
        STATE_INVARIANT
    }

    private final String invariant;
    private final String actionName;
    private final ViolationType type;
    private final Object actualValue;

    /**
     * Creates a new InvariantViolationException.
     *
     * @param invariant the invariant description that was violated
     * @param actionName the action that violated the invariant
     * @param type the type of violation
     */
    public InvariantViolationException(String invariant, String actionName, ViolationType type) {
        // The false flag is passed through to ZalsaVanException; its meaning is defined there.
        super(formatMessage(invariant, actionName, type, null), false);
        this.invariant = invariant;
        this.actionName = actionName;
        this.type = type;
        this.actualValue = null;
    }

    /**
     * Creates a new InvariantViolationException with actual value.
     *
     * @param invariant the invariant description that was violated
     * @param actionName the action that violated the invariant
     * @param type the type of violation
     * @param actualValue the actual value that caused the violation
     */
    public InvariantViolationException(String invariant, String actionName,
                                       ViolationType type, Object actualValue) {
        super(formatMessage(invariant, actionName, type, actualValue), false);
        this.invariant = invariant;
        this.actionName = actionName;
        this.type = type;
        this.actualValue = actualValue;
    }

    /**
     * Example: type PRECONDITION, action "pay", invariant "amount > 0", actual -5 gives
     * "PRECONDITION violation in action 'pay': amount > 0 (actual: -5)". A null or empty action
     * name omits the "in action" part. A null actual value omits the suffix. The type must not be
     * null, or name() throws.
     */
    private static String formatMessage(String invariant, String actionName,
                                        ViolationType type, Object actualValue) {
        StringBuilder sb = new StringBuilder();
        sb.append(type.name()).append(" violation");

        if (actionName != null && !actionName.isEmpty()) {
            sb.append(" in action '").append(actionName).append("'");
        }

        sb.append(": ").append(invariant);

        if (actualValue != null) {
            sb.append(" (actual: ").append(actualValue).append(")");
        }

        return sb.toString();
    }

    /**
     * Gets the invariant description that was violated.
     *
     * @return the invariant description
     */
    public String getInvariant() {
        return invariant;
    }

    /**
     * Gets the name of the action that violated the invariant.
     *
     * @return the action name
     */
    public String getActionName() {
        return actionName;
    }

    /**
     * Gets the type of violation.
     *
     * @return the violation type
     */
    public ViolationType getType() {
        return type;
    }

    /**
     * Gets the actual value that caused the violation, if available.
     *
     * @return the actual value, or null if not provided
     */
    public Object getActualValue() {
        return actualValue;
    }
}
