package com.zalsavan.cancellation;

import java.util.Objects;
import java.util.Optional;

/**
 * Permanent no-op singleton returned by {@link CancellationToken#none()}.
 *
 * <p>Always reports {@code isCancelled() == false} and {@code reason() == empty}.
 * {@code cancel(String)} is a silent no-op (except for null-reason validation).
 * {@code onCancel(Runnable)} validates the callback is non-null and then
 * discards it without ever firing.
 *
 * <p>Use as a safe default when the caller supplied no token. Prevents the
 * need for {@code null} checks throughout implementations.
 */
final class NoopCancellationToken implements CancellationToken {

    /**
     * This is the only instance, since the constructor is private; none() always returns it.
     */
    static final NoopCancellationToken INSTANCE = new NoopCancellationToken();

    private NoopCancellationToken() {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public Optional<String> reason() {
        return Optional.empty();
    }

    @Override
    public void cancel(String reason) {
        // The reason is validated anyway so that callers see the same null contract as the default
        // token.
        Objects.requireNonNull(reason, "reason cannot be null");
        // No-op — this token never cancels.
    }

    @Override
    public void onCancel(Runnable callback) {
        Objects.requireNonNull(callback, "callback cannot be null");
        // Discard — callback will never fire on a no-op token.
    }

    /**
     * This overrides the default method to skip the isCancelled() call, which here always returns
     * false.
     */
    @Override
    public void throwIfCancelled() {
        // No-op — isCancelled() is always false on this token.
    }
}
