package com.zalsavan.actions.model;

import java.util.Objects;

/**
 * Wrapper for action execution results.
 *
 * <h2>Null-value contract</h2>
 * The {@link #value} field may be {@code null}. This happens when:
 * <ul>
 *   <li>The action returns a deliberate {@code null} (e.g., a "find by ID returned nothing" result).</li>
 *   <li>The action failed &mdash; in which case {@link #success} is {@code false},
 *       {@link #error} is non-null, and {@link #value} may hold a partial result.</li>
 * </ul>
 *
 * Callers must always check {@link #success} before calling {@link #value()}.
 */
public record ActionResponse(
    Object value,
    boolean success,
    String error
) {
    public static ActionResponse success(Object value) {
        return new ActionResponse(value, true, null);
    }

    /**
     * Creates a failure response.
     *
     * @param error non-null human-readable error message
     * @return a failure {@code ActionResponse}; {@link #value} is {@code null}
     */
    public static ActionResponse failure(String error) {
        // Only failures need a message. A success response always has a null error, so error !=
        // null is equivalent to !success for responses built through these factories.
        Objects.requireNonNull(error, "error must not be null for failure responses");
        return new ActionResponse(null, false, error);
    }

    /**
     * Creates a failure response that carries a partial result value.
     * Use this only when the executor produced useful data before failing.
     *
     * @param error        non-null human-readable error message
     * @param partialValue the partial result (may be {@code null})
     * @return a failure {@code ActionResponse}
     */
    public static ActionResponse failure(String error, Object partialValue) {
        Objects.requireNonNull(error, "error must not be null for failure responses");
        return new ActionResponse(partialValue, false, error);
    }
}
