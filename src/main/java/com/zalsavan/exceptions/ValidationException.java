package com.zalsavan.exceptions;

/**
 * Thrown when a business rule, pre-condition, post-condition or invariant of an action is not
 * met. {@code ActionExecutor} reports it as an {@link ActionExecutionException} of category
 * {@code VALIDATION}.
 */
public class ValidationException extends ZalsaVanException {

    public ValidationException(String message) {
        super(message);
    }

    /**
     * Use this overload when wrapping another exception so its stack trace stays attached.
     */
    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
