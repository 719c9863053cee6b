package com.zalsavan.communication;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Exception thrown when a response violates communication constraints.
 */
public class CommunicationViolationException extends ZalsaVanException {

    private final ViolationType violationType;

    public CommunicationViolationException(String message, ViolationType violationType) {
        // Passes false to the base exception for both constructors; its meaning is defined by
        // ZalsaVanException.
        super(message, false);
        this.violationType = violationType;
    }

    public CommunicationViolationException(String message, Throwable cause, ViolationType violationType) {
        super(message, cause, false);
        this.violationType = violationType;
    }

    /**
     * STYLE is defined in the enum but CommunicationEnforcer never raises it.
     */
    public ViolationType getViolationType() {
        return violationType;
    }

    /**
     * Type of communication constraint violation.
     */
    public enum ViolationType {
        /** Language constraint violated */
        LANGUAGE,
        /** Length constraint violated */
        LENGTH,
        /** Format constraint violated */
        FORMAT,
        /** Style constraint violated */
        STYLE
    }
}
