package com.zalsavan.cancellation;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link CancellationToken} implementation backed by an
 * {@link AtomicReference} for reason and a {@link CopyOnWriteArrayList}
 * for callbacks.
 *
 * <p>The cancelled state is encoded as a sentinel literal
 * ({@value #NOT_CANCELLED}) instead of a separate boolean flag so the full
 * state can be flipped atomically with a single
 * {@code compareAndSet(NOT_CANCELLED, reason)}.
 *
 * <p>Callback invocation uses a check-then-add-then-check re-check: under
 * the JDK memory model, if another thread calls {@code cancel} between the
 * caller's {@code isCancelled()} read and {@code callbacks.add()}, the
 * second {@code isCancelled()} check is guaranteed to observe the flip
 * because both flag and list are linked via {@code volatile} reads/writes.
 */
final class DefaultCancellationToken implements CancellationToken {

    private static final Logger logger = LoggerFactory.getLogger(DefaultCancellationToken.class);

    /** Sentinel value meaning "not cancelled yet"; reason field is set the first time cancel() succeeds. */
    private static final String NOT_CANCELLED = "NOT_CANCELLED";

    /**
     * The reason field also holds the state: the sentinel value means not cancelled, and any other
     * value means cancelled.
     */
    private final AtomicReference<String> reason = new AtomicReference<>(NOT_CANCELLED);
    private final List<Runnable> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public boolean isCancelled() {
        // This compares by equals, not by reference. A caller that passes the literal
        // "NOT_CANCELLED" as its reason would therefore still read as not cancelled afterwards.
        return !NOT_CANCELLED.equals(reason.get());
    }

    @Override
    public Optional<String> reason() {
        String r = reason.get();
        return NOT_CANCELLED.equals(r) ? Optional.empty() : Optional.of(r);
    }

    @Override
    public void cancel(String reason) {
        Objects.requireNonNull(reason, "reason cannot be null");
        // The compareAndSet succeeds for only one caller, so callbacks run once and the first
        // reason is the one kept.
        if (!this.reason.compareAndSet(NOT_CANCELLED, reason)) {
            // Already cancelled — first reason wins, no callback re-fire.
            return;
        }
        // Callbacks run on the cancelling thread, in registration order. Each one is wrapped, so
        // an exception in one does not stop the others.
        for (Runnable cb : callbacks) {
            cb.run();
        }
        // Clearing the list drops the references once the callbacks have fired. A registration
        // that arrives after this point falls to the re-check in onCancel.
        callbacks.clear();
    }

    @Override
    public void onCancel(Runnable callback) {
        Objects.requireNonNull(callback, "callback cannot be null");

        // Wrap callback in a once-only guard so that on the narrow
        // TOCTOU race the immediate-fire test branch and the re-check branch
        // can execute concurrently without double-running the callback.
        AtomicBoolean fired = new AtomicBoolean(false);
        Runnable wrapped = () -> {
            // The guard makes sure the callback runs at most once, even if both cancel() and the
            // re-check below reach it.
            if (fired.compareAndSet(false, true)) {
                runSafely(callback);
            }
        };

        // Fast path — already cancelled, fire wrapped callback immediately.
        if (isCancelled()) {
            wrapped.run();
            return;
        }
        callbacks.add(wrapped);
        // Race guard — cancel() may have flipped the flag between our
        // isCancelled() check and the list add above. If that happened,
        // cancel() has already drained the list (and won't re-iterate),
        // so we must remove our stale registration and fire manually.
        // If cancel() is still running, fired.compareAndSet in wrapped
        // ensures only one path actually invokes the callback.
        if (isCancelled()) {
            // Removing the entry first keeps a later clear() or iteration from holding a stale
            // entry. The fired flag already prevents a second run.
            callbacks.remove(wrapped);
            wrapped.run();
        }
    }

    /**
     * Callback exceptions are logged at WARN and swallowed,
     * so a misbehaving observer cannot break the cancellation transition
     * or other registered callbacks.
     */
    private static void runSafely(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            logger.warn("CancellationToken callback threw", e);
        }
    }
}
