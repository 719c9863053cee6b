/*
 * Signals prompt-layer failures. Both constructors pass false as the extra ZalsaVanException
 * argument.
 */
package com.zalsavan.prompt;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Exception thrown when prompt operations fail
 */
public class PromptException extends ZalsaVanException {

    public PromptException(String message) {
        super(message, false);
    }

    public PromptException(String message, Throwable cause) {
        super(message, cause, false);
    }
}
