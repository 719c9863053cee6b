/*
 * Captures one throwable's class name, message and top stack frame as an immutable value, used as
 * an entry in a report's cause chain.
 */
package com.zalsavan.observability.errors;

import java.util.Objects;

public record CauseInfo(
        String errorClass,
        String message,
        String location
) {
    public CauseInfo {
        Objects.requireNonNull(errorClass, "errorClass cannot be null");
        // A null message becomes the empty string, so message() never returns null.
        message = message != null ? message : "";
    }

    public static CauseInfo of(Throwable t) {
        Objects.requireNonNull(t, "throwable cannot be null");
        StackTraceElement[] stack = t.getStackTrace();
        // Location comes from the first stack frame only; an empty stack trace leaves the location
        // null.
        String location = stack.length > 0
                ? stack[0].getClassName() + "." + stack[0].getMethodName()
                        + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")"
                : null;
        return new CauseInfo(t.getClass().getName(), t.getMessage(), location);
    }
}
