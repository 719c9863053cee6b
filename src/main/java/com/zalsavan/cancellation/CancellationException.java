package com.zalsavan.cancellation;

/**
 * Unchecked exception thrown by {@link CancellationToken#throwIfCancelled()}.
 *
 * <p>Callers that prefer flag-based checking should use
 * {@link CancellationToken#isCancelled()} instead (which never throws).
 */
public class CancellationException extends RuntimeException {
    public CancellationException(String reason) {
        // The message always carries the "Operation cancelled: " prefix, so callers should read
        // the reason from the token instead of parsing the message.
        super("Operation cancelled: " + reason);
    }

    public CancellationException(String reason, Throwable cause) {
        super("Operation cancelled: " + reason, cause);
    }
}
