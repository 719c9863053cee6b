package com.zalsavan.accountability;

/**
 * Thrown when accountability components cannot be wired together
 * correctly, as opposed to an individual action being denied at call
 * time.
 */
public class AccountabilityWiringException extends IllegalStateException {

    /**
     * Only one constructor form is declared, so any serialized instances stay compatible as long
     * as this value is left unchanged.
     */
    private static final long serialVersionUID = 1L;

    public AccountabilityWiringException(String message) {
        super(message);
    }
}
