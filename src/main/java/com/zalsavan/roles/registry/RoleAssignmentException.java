package com.zalsavan.roles.registry;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Exception thrown when a role assignment fails due to constraint violations.
 * <p>
 * This typically occurs when attempting to assign an exclusive role (shared = false)
 * to an agent when that role is already assigned to another agent.
 * </p>
 */
public class RoleAssignmentException extends ZalsaVanException {

    /**
     * Constructs a new RoleAssignmentException with the specified detail message.
     *
     * @param message the detail message
     */
    public RoleAssignmentException(String message) {
        // The false flag is passed to ZalsaVanException for every assignment failure; its meaning is
        // defined there, so keep both constructors in step.
        super(message, false);
    }

    /**
     * Constructs a new RoleAssignmentException with the specified detail message and cause.
     *
     * @param message the detail message
     * @param cause   the cause of this exception
     */
    public RoleAssignmentException(String message, Throwable cause) {
        // Same flag as the message-only constructor, with the underlying cause kept for the stack
        // trace.
        super(message, cause, false);
    }
}
