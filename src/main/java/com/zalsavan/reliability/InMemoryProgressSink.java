package com.zalsavan.reliability;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory {@link ProgressSink} backed by
 * {@link ConcurrentHashMap}<String, {@link java.util.List}>.
 *
 * <p>Suitable for tests and single-pod deploys.
 *
 * <p><b>Thread safety:</b> the registry is a {@code ConcurrentHashMap} keyed
 * by runId; per-run subscriber lists are {@link CopyOnWriteArrayList}s, so
 * subscribe / unsubscribe / publish all safely overlap.
 *
 * <p><b>Listener exceptions:</b> a RuntimeException from one subscriber is
 * logged at WARN and the publish continues for the remaining subscribers,
 * so one broken subscriber never breaks the entire publish.
 *
 * <p>Subscribe with {@code null} listener throws NPE. Cancellation is
 * idempotent — calling cancel twice from a {@link ProgressSink.Subscription}
 * is safe.
 */
public final class InMemoryProgressSink implements ProgressSink {

    private static final Logger logger = LoggerFactory.getLogger(InMemoryProgressSink.class);

    /** runId → list of active subscriptions for that runId. */
    private final Map<String, List<SubscriptionImpl>> subsByRun = new ConcurrentHashMap<>();

    @Override
    public void publish(String runId, Progress event) {
        Objects.requireNonNull(runId, "runId cannot be null");
        Objects.requireNonNull(event, "event cannot be null");
        // A null list means nobody ever subscribed to this run, or every subscriber has cancelled
        // and the entry was removed; either way there is nothing to deliver.
        List<SubscriptionImpl> subs = subsByRun.get(runId);
        if (subs == null) {
            return;
        }
        // Iterate the CopyOnWriteArrayList snapshot — concurrent
        // subscribe/unsubscribe do not disturb this iteration.
        for (SubscriptionImpl sub : subs) {
            // The cancelled flag is checked because the iteration snapshot may still hold a
            // subscription whose cancel ran after the snapshot was taken.
            if (sub.cancelled.get()) {
                continue;
            }
            // Only RuntimeException is caught; an Error from a listener propagates and ends the
            // publish for the remaining subscribers.
            try {
                sub.listener.accept(event);
            } catch (RuntimeException e) {
                // Log and continue: one broken subscriber must not silence
                // the bus for every other subscriber on the same run.
                logger.warn("Progress subscriber on run {} threw {}: {}",
                        runId, e.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    @Override
    public Subscription subscribe(String runId, Consumer<Progress> listener) {
        Objects.requireNonNull(runId, "runId cannot be null");
        Objects.requireNonNull(listener, "listener cannot be null");
        SubscriptionImpl sub = new SubscriptionImpl(runId, listener);
        // compute creates the list and adds to it atomically, so two first subscribers on one run
        // share a single list, and a concurrent cancel cannot remove the list between create and add.
        subsByRun.compute(runId, (k, v) -> {
            List<SubscriptionImpl> list = (v != null) ? v : new CopyOnWriteArrayList<>();
            list.add(sub);
            return list;
        });
        return sub;
    }

    /**
     * Snapshot of the active (non-cancelled) subscriber count for a runId.
     * Useful for tests and diagnostics.
     */
    public int subscriberCount(String runId) {
        List<SubscriptionImpl> subs = subsByRun.get(runId);
        if (subs == null) {
            return 0;
        }
        int n = 0;
        for (SubscriptionImpl s : subs) {
            // Cancelled entries still in the list are skipped, so the count can be lower than the
            // list size while a cancel is in progress.
            if (!s.cancelled.get()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Cancellation handle returned by {@link #subscribe(String, Consumer)}.
     */
    private final class SubscriptionImpl implements Subscription {
        private final String runId;
        private final Consumer<Progress> listener;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        SubscriptionImpl(String runId, Consumer<Progress> listener) {
            this.runId = runId;
            this.listener = listener;
        }

        @Override
        public void cancel() {
            // compareAndSet ensures idempotency under concurrent cancels.
            if (cancelled.compareAndSet(false, true)) {
                // The flag is already set, so publish skips this listener even if the list removal
                // below has not happened yet.
                List<SubscriptionImpl> subs = subsByRun.get(runId);
                if (subs != null) {
                    subs.remove(this);
                    // Opportunistic cleanup — drop the entry if the run's
                    // subscriber list is now empty so we don't hoard keys.
                    if (subs.isEmpty()) {
                        // computeIfPresent re-checks emptiness atomically and deletes the entry only
                        // if its list is still empty, so a subscription added by a concurrent
                        // subscribe is never dropped.
                        subsByRun.computeIfPresent(runId, (k, v) -> v.isEmpty() ? null : v);
                    }
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }
    }
}
