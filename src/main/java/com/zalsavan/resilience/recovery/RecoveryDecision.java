/*
 * Immutable result of AgentRecoveryManager.handleFailure: an action plus an optional message and,
 * for FALLBACK, a response object. Instances come only from the four static factories, since the
 * constructor is private.
 */
package com.zalsavan.resilience.recovery;

public final class RecoveryDecision {
    public enum Action {
        NONE,
        DEGRADE,
        RESTART,
        FALLBACK
    }

    private final Action action;
    /**
     * Only fallback() sets this; every other factory leaves it null.
     */
    private final Object fallbackResponse;
    private final String message;

    private RecoveryDecision(Action action, Object fallbackResponse, String message) {
        this.action = action;
        this.fallbackResponse = fallbackResponse;
        this.message = message;
    }

    public Action action() {
        return action;
    }

    public Object fallbackResponse() {
        return fallbackResponse;
    }

    public String message() {
        return message;
    }

    /**
     * NONE carries no message, so message() returns null for it.
     */
    public static RecoveryDecision none() {
        return new RecoveryDecision(Action.NONE, null, null);
    }

    public static RecoveryDecision degrade(String message) {
        return new RecoveryDecision(Action.DEGRADE, null, message);
    }

    public static RecoveryDecision restart(String message) {
        return new RecoveryDecision(Action.RESTART, null, message);
    }

    public static RecoveryDecision fallback(Object fallbackResponse, String message) {
        return new RecoveryDecision(Action.FALLBACK, fallbackResponse, message);
    }
}
