package com.zalsavan.rag;

import java.util.Objects;

/**
 * Retrieval failed closed. It is terminal: the framework never retries it, never turns it
 * into a tool result or fallback, and rethrows it to the caller.
 */
public class RetrievalException extends RuntimeException {

    public enum Reason {
        /** No retrieval engine provider is installed. */
        PROVIDER_UNAVAILABLE,
        /** A source or engine failed and the search does not continue on failure. */
        SOURCE_FAILED,
        /** The binding was closed. */
        CLOSED
    }

    private final Reason reason;

    public RetrievalException(Reason reason, String message) {
        this(reason, message, null);
    }

    public RetrievalException(Reason reason, String message, Throwable cause) {
        // cause may be null, as the two-argument constructor passes it. reason is required, so
        // reason() never returns null.
        super(message, cause);
        this.reason = Objects.requireNonNull(reason, "reason");
    }

    public Reason reason() {
        return reason;
    }
}
