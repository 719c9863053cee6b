package com.zalsavan.roles;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Signals a failure to instantiate or initialize a role.
 */
public class RoleInitializationException extends ZalsaVanException {

    public RoleInitializationException(String message) {
        // The boolean passed to the parent is false for both constructors.
        super(message, false);
    }

    public RoleInitializationException(String message, Throwable cause) {
        super(message, cause, false);
    }
}
