package com.zalsavan.cancellation;

import java.util.Optional;

/**
 * Cooperative cancellation primitive for long-running agent operations.
 *
 * <p>A {@link CancellationToken} flips from {@link #isCancelled()} {@code false}
 * to {@code true} exactly once, after which the reason set by the successful
 * {@link #cancel(String)} call is fixed. Callers register callbacks via
 * {@link #onCancel(Runnable)} that fire on the cancel transition, and poll
 * {@link #isCancelled()} from their work loops to stop cleanly.
 *
 * <p>Thread-safe: {@link #cancel(String)} may safely be called from any thread,
 * including concurrently with other {@code cancel} calls, {@code onCancel}
 * registrations, and {@code isCancelled()} reads.
 *
 * <p>Two implementations ship:
 * <ul>
 *   <li>{@link #create()} — live token backed by an atomic flip</li>
 *   <li>{@link #none()} — permanent no-op token that never reports cancelled;
 *       use as a default when no caller-supplied cancellation is needed</li>
 * </ul>
 */
public interface CancellationToken {

    /** Returns true only after a successful {@link #cancel(String)} call. */
    boolean isCancelled();

    /** Returns the reason supplied to the qualifying {@link #cancel(String)} call. */
    Optional<String> reason();

    /**
     * Flips the token to cancelled with the given reason. Idempotent —
     * only the first call's reason is preserved; subsequent calls are no-ops.
     *
     * @param reason non-null explanation of why the operation was cancelled
     * @throws NullPointerException if {@code reason} is null
     */
    void cancel(String reason);

    /**
     * Registers a callback invoked on the cancel transition. If the token is
     * already cancelled when this method is called, the callback fires
     * immediately on the calling thread. Otherwise it fires once, on the
     * thread that calls {@link #cancel(String)}. Callback exceptions are
     * logged at WARN and swallowed — they do not propagate to the cancel caller.
     *
     * @param callback non-null runnable to invoke on cancel
     * @throws NullPointerException if {@code callback} is null
     */
    void onCancel(Runnable callback);

    /**
     * Convenience throw on cancelled — for callers that prefer the
     * exception-style API over the {@link #isCancelled()} flag check.
     *
     * @throws CancellationException if {@link #isCancelled()} is true
     */
    default void throwIfCancelled() {
        if (isCancelled()) {
            // The "cancelled" fallback only applies if an implementation reports cancelled with an
            // empty reason; the default token always stores a reason.
            throw new CancellationException(reason().orElse("cancelled"));
        }
    }

    /**
     * Creates a live, atomically-flipped token with no reason set.
     *
     * @return new uncancelled {@link CancellationToken}
     */
    static CancellationToken create() {
        // Each call returns a fresh, independent token, so cancelling one never affects another.
        return new DefaultCancellationToken();
    }

    /**
     * Returns the shared no-op singleton. {@link #isCancelled()} is always
     * {@code false}, {@link #reason()} is always empty, {@link #cancel(String)}
     * is a silent no-op (except for null-reason validation), and
     * {@link #onCancel(Runnable)} discards the callback without ever firing.
     *
     * @return singleton {@link CancellationToken} that never cancels
     */
    static CancellationToken none() {
        // This is one shared instance, so it holds no per-caller state and registered callbacks
        // are never kept.
        return NoopCancellationToken.INSTANCE;
    }
}
