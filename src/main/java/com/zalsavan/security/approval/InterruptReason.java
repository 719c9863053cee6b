package com.zalsavan.security.approval;

/**
 * Defines reasons for agent execution interrupts.
 */
public enum InterruptReason {
    /** Waiting for human approval */
    HUMAN_APPROVAL("human_approval"),
    /** Waiting for file upload */
    UPLOAD_REQUIRED("upload_required"),
    /** Risk policy violation detected */
    POLICY_VIOLATION("policy_violation"),
    /** Error recovery required */
    ERROR_RECOVERY("error_recovery"),
    /** User confirmation requested */
    CONFIRMATION("confirmation"),
    /** Custom interrupt reason */
    CUSTOM("custom");

    /**
     * Lowercase string form for external use, separate from the constant name.
     */
    private final String value;

    InterruptReason(String value) {
        this.value = value;
    }

    /**
     * Gets the string value of the interrupt reason.
     * @return the reason value
     */
    public String getValue() {
        return value;
    }

    /**
     * Creates an InterruptReason from a string value.
     * @param value the string value
     * @return the corresponding InterruptReason, or CUSTOM if not found
     */
    public static InterruptReason fromValue(String value) {
        // Null, unknown or differently cased strings all map to CUSTOM rather than failing, so the
        // original string is lost.
        if (value == null) {
            return CUSTOM;
        }
        for (InterruptReason reason : values()) {
            if (reason.value.equals(value)) {
                return reason;
            }
        }
        return CUSTOM;
    }
}
