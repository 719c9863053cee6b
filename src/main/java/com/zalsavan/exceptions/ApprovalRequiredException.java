package com.zalsavan.exceptions;

/**
 * Thrown when an {@code @ApprovalRequired} action is dispatched without a valid, approved
 * {@code ApprovalToken} bound to the calling agent and the action. It is rethrown unwrapped by
 * {@code ActionExecutor} so callers can request approval and retry.
 */
public class ApprovalRequiredException extends ZalsaVanException {

    private final String actionName;
    private final String reason;

    public ApprovalRequiredException(String actionName, String reason) {
        // A blank reason leaves only the action name in the message.
        super("Action '" + actionName + "' requires approval"
                + (reason == null || reason.isBlank() ? "" : ": " + reason));
        this.actionName = actionName;
        // getReason returns "" instead of null. A whitespace-only reason is kept here but left out
        // of the message.
        this.reason = reason == null ? "" : reason;
    }

    public String getActionName() {
        return actionName;
    }

    public String getReason() {
        return reason;
    }
}
