package com.zalsavan.enums;

/**
 * Thrown when a {@link BuiltInTool} resolves to a class that is missing from the runtime
 * classpath or that cannot be instantiated through a public no-arg constructor.
 */
public class BuiltInToolInstantiationException extends RuntimeException {
    /**
     * Unchecked, so instantiate() callers are not forced to handle it. The cause is always the
     * reflective exception that was caught.
     */
    public BuiltInToolInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}
