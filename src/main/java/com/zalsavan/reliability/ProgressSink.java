package com.zalsavan.reliability;

import java.util.function.Consumer;

/**
 * Sink for {@link Progress} events emitted by a {@link ResumableRun}.
 *
 * <p>Single-pod deploys use {@link InMemoryProgressSink}. The contract is
 * sink-agnostic so implementations can be swapped without changing run code.
 *
 * <p>{@link #subscribe(String, Consumer)} returns a {@link Subscription}
 * carrying a {@code cancel} method. Cancellation is idempotent — calling
 * cancel twice is a no-op. After cancellation the consumer is not meant
 * to receive further events.
 */
public interface ProgressSink {

    /**
     * Publishes {@code event} to every live subscriber registered on
     * {@code runId}. No-op if no one is subscribed.
     *
     * <p>Listener exceptions are swallowed: implementations should log and
     * continue rather than letting one throwing listener break the run loop
     * or the publish of subsequent events.
     *
     * @param runId non-null
     * @param event non-null
     * @throws NullPointerException if either argument is null
     */
    void publish(String runId, Progress event);

    /**
     * Subscribes {@code listener} to events for {@code runId}.
     *
     * <p>Subscribing with a {@code null} listener throws NPE. The returned
     * {@link Subscription} carries an idempotent {@code cancel()}; callers
     * should cancel (e.g. in a {@code finally} block) to avoid leaking
     * subscriber entries.
     *
     * @param runId non-null
     * @param listener non-null
     * @return a non-null cancellation handle
     * @throws NullPointerException if either argument is null
     */
    Subscription subscribe(String runId, Consumer<Progress> listener);

    /**
     * Cancellation handle returned by {@link #subscribe(String, Consumer)}.
     * Idempotent: calling {@link #cancel()} after the first call is a no-op.
     */
    interface Subscription {
        /** Removes the listener from the sink. Idempotent. */
        void cancel();

        /** Reports whether {@link #cancel()} has been called. */
        boolean isCancelled();
    }
}
