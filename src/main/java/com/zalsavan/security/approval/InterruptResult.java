package com.zalsavan.security.approval;

import java.util.Map;
import java.util.Objects;

/**
 * Represents the result of an interrupt operation.
 */
public final class InterruptResult {
    private final String interruptId;
    private final Outcome outcome;
    private final Map<String, Object> payload;
    private final String errorMessage;

    /**
     * Possible outcomes for an interrupt.
     */
    public enum Outcome {
        /** Execution was approved */
        APPROVED,
        /** Execution was rejected */
        REJECTED,
        /** Interrupt timed out */
        TIMED_OUT,
        /** Interrupt was cancelled */
        CANCELLED,
        /** An error occurred during interrupt handling */
        ERROR
    }

    private InterruptResult(String interruptId, Outcome outcome, Map<String, Object> payload, String errorMessage) {
        this.interruptId = interruptId;
        this.outcome = outcome;
        // Null becomes an empty map, so payload getters never return null; copyOf rejects null
        // keys and values.
        this.payload = payload != null ? Map.copyOf(payload) : Map.of();
        this.errorMessage = errorMessage;
    }

    /**
     * Creates an approved result.
     * @param interruptId the interrupt ID
     * @param payload optional data associated with the approval
     * @return approved InterruptResult
     */
    public static InterruptResult approved(String interruptId, Map<String, Object> payload) {
        return new InterruptResult(interruptId, Outcome.APPROVED, payload, null);
    }

    /**
     * Creates a rejected result.
     * @param interruptId the interrupt ID
     * @param payload optional data associated with the rejection
     * @return rejected InterruptResult
     */
    public static InterruptResult rejected(String interruptId, Map<String, Object> payload) {
        return new InterruptResult(interruptId, Outcome.REJECTED, payload, null);
    }

    /**
     * Creates a timed out result.
     * @param interruptId the interrupt ID
     * @return timed out InterruptResult
     */
    public static InterruptResult timedOut(String interruptId) {
        return new InterruptResult(interruptId, Outcome.TIMED_OUT, null, null);
    }

    /**
     * Creates a cancelled result.
     * @param interruptId the interrupt ID
     * @return cancelled InterruptResult
     */
    public static InterruptResult cancelled(String interruptId) {
        return new InterruptResult(interruptId, Outcome.CANCELLED, null, null);
    }

    /**
     * Creates an error result.
     * @param interruptId the interrupt ID
     * @param errorMessage the error message
     * @return error InterruptResult
     */
    public static InterruptResult error(String interruptId, String errorMessage) {
        return new InterruptResult(interruptId, Outcome.ERROR, null, errorMessage);
    }

    /**
     * Gets the interrupt ID.
     * @return the interrupt ID
     */
    public String getInterruptId() {
        return interruptId;
    }

    /**
     * Gets the outcome of the interrupt.
     * @return the interrupt outcome
     */
    public Outcome getOutcome() {
        return outcome;
    }

    /**
     * Gets the associated payload.
     * @return the immutable payload map
     */
    public Map<String, Object> getPayload() {
        return payload;
    }

    /**
     * Gets the error message if outcome is ERROR.
     * @return the error message, or null
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Whether the interrupt was approved.
     * @return true if outcome is APPROVED
     */
    public boolean isApproved() {
        return outcome == Outcome.APPROVED;
    }

    /**
     * Whether the interrupt was rejected.
     * @return true if outcome is REJECTED
     */
    public boolean isRejected() {
        return outcome == Outcome.REJECTED;
    }

    /**
     * Whether the interrupt timed out.
     * @return true if outcome is TIMED_OUT
     */
    public boolean isTimedOut() {
        return outcome == Outcome.TIMED_OUT;
    }

    /**
     * Whether the interrupt was cancelled.
     * @return true if outcome is CANCELLED
     */
    public boolean isCancelled() {
        return outcome == Outcome.CANCELLED;
    }

    /**
     * Whether an error occurred.
     * @return true if outcome is ERROR
     */
    public boolean isError() {
        return outcome == Outcome.ERROR;
    }

    /**
     * Checks if execution should proceed.
     * @return true if approved
     */
    public boolean shouldProceed() {
        return isApproved();
    }

    /**
     * Gets the rejection reason if available.
     * @return the rejection reason, or null
     */
    public String getRejectionReason() {
        // Outcomes other than REJECTED return null even when the payload holds a "reason" key.
        if (!isRejected()) return null;
        Object reason = payload.get("reason");
        return reason != null ? reason.toString() : null;
    }

    /**
     * Gets who approved the interrupt.
     * @return the approver identity, or null
     */
    public String getApprover() {
        // Not restricted to APPROVED; any outcome whose payload has an "approver" key returns it.
        Object approver = payload.get("approver");
        return approver != null ? approver.toString() : null;
    }

    @Override
    public String toString() {
        return String.format("InterruptResult[id=%s, outcome=%s]",
                interruptId.substring(0, Math.min(8, interruptId.length())), outcome);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InterruptResult that = (InterruptResult) o;
        // Equality ignores payload and error message, so two results with the same id and outcome
        // are equal.
        return Objects.equals(interruptId, that.interruptId) && outcome == that.outcome;
    }

    @Override
    public int hashCode() {
        return Objects.hash(interruptId, outcome);
    }
}
