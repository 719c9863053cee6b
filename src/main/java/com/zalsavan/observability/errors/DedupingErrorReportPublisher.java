package com.zalsavan.observability.errors;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards the first report per fingerprint, then drops repeats until the window has elapsed since
 * the last forward.
 */
public final class DedupingErrorReportPublisher implements ErrorReportPublisher {

    private static final Logger SELF_LOGGER = LoggerFactory.getLogger(DedupingErrorReportPublisher.class);

    /** Default suppression window — 5 minutes. */
    public static final Duration DEFAULT_WINDOW = Duration.ofMinutes(5);

    /**
     * Unused here; blank fingerprints bypass deduplication instead.
     */
    private static final String FINGERPRINT_FALLBACK = "<no-fingerprint>";

    private final ErrorReportPublisher delegate;
    private final long windowNanos;
    private final ConcurrentMap<String, FingerprintState> states = new ConcurrentHashMap<>();
    private final LongSupplier nanoSource;

    /**
     * Constructs a deduper with the {@link #DEFAULT_WINDOW} (5 minutes).
     *
     * @param delegate the downstream publisher; must not be null
     */
    public DedupingErrorReportPublisher(ErrorReportPublisher delegate) {
        this(delegate, DEFAULT_WINDOW);
    }

    /**
     * Constructs a deduper with a custom suppression window.
     *
     * @param delegate the downstream publisher; must not be null
     * @param window   the suppression window; must be non-null and non-negative
     */
    public DedupingErrorReportPublisher(ErrorReportPublisher delegate, Duration window) {
        this(delegate, window, System::nanoTime);
    }

    /** Package-private constructor with an injectable nano clock. */
    DedupingErrorReportPublisher(ErrorReportPublisher delegate, Duration window, LongSupplier nanoSource) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        Objects.requireNonNull(window, "window");
        if (window.isNegative()) {
            throw new IllegalArgumentException("window must be non-negative, was " + window);
        }
        // A zero window makes every repeat eligible, so nothing is suppressed.
        this.windowNanos = window.toNanos();
        this.nanoSource = Objects.requireNonNull(nanoSource, "nanoSource");
    }

    @Override
    public void publish(ErrorReport report) {
        if (report == null) return;
        String fingerprint = report.fingerprint();
        // Blank fingerprints would all share one key and suppress unrelated errors, so they bypass
        // the state map.
        if (fingerprint == null || fingerprint.isBlank()) {
            // Reports without a fingerprint cannot be deduplicated — pass through.
            delegate.publish(report);
            return;
        }

        // One state per fingerprint is kept for the life of the publisher; entries are never
        // removed.
        FingerprintState state = states.computeIfAbsent(fingerprint, k -> new FingerprintState());
        // Clock is read before the lock, so under contention a later caller may hold an earlier
        // time.
        long now = nanoSource.getAsLong();

        boolean shouldEmit;
        long suppressedSinceLastEmit;
        synchronized (state) {
            // Subtraction of nanoTime values stays correct across wraparound; firstEmit covers the
            // MIN_VALUE start.
            long elapsed = now - state.lastEmitNanos;
            shouldEmit = state.firstEmit || elapsed >= windowNanos;
            if (shouldEmit) {
                // Resets the counter atomically with recording the emit, so each suppressed
                // duplicate is reported once.
                suppressedSinceLastEmit = state.suppressedCount.getAndSet(0L);
                state.lastEmitNanos = now;
                state.firstEmit = false;
            } else {
                state.suppressedCount.incrementAndGet();
                suppressedSinceLastEmit = 0L;
            }
        }

        // Delegate is called outside the lock so a slow downstream does not block other callers of
        // this fingerprint.
        if (shouldEmit) {
            delegate.publish(report);
            if (suppressedSinceLastEmit > 0L) {
                // E.g. window 5 min, three repeats then one after 6 min: that emit logs
                // "suppressed 3".
                SELF_LOGGER.warn(
                        "Resumed emitting fingerprint={} after window roll; suppressed {} duplicate(s) in the previous window.",
                        fingerprint, suppressedSinceLastEmit);
            }
        }
    }

    /**
     * Snapshot of the dedup state for a fingerprint without incrementing the count
     * (e.g. for dashboards or tests). Returns 0 if the fingerprint has never been
     * observed.
     *
     * @param fingerprint the fingerprint key
     * @return current suppressed-count for {@code fingerprint}
     */
    public long getSuppressedCount(String fingerprint) {
        if (fingerprint == null) return 0L;
        FingerprintState state = states.get(fingerprint);
        return state == null ? 0L : state.suppressedCount.get();
    }

    /**
     * @return number of distinct fingerprints currently tracked. Useful for memory
     *         accounting: a deduper that loses its bound on key cardinality is a
     *         cardinality bomb, so this lets callers detect the failure mode.
     */
    public int trackedFingerprintCount() { return states.size(); }

    /** Per-fingerprint window state. Mutated under its own monitor. */
    private static final class FingerprintState {
        boolean firstEmit = true;
        /**
         * Sentinel start value; firstEmit alone decides the first report, so this never feeds the
         * comparison then.
         */
        long lastEmitNanos = Long.MIN_VALUE;
        final AtomicLong suppressedCount = new AtomicLong();
    }

    /**
     * Convenience factory for the common case of wrapping a downstream with the
     * default 5-minute window.
     *
     * @param delegate the downstream publisher
     * @return a configured deduper
     */
    public static DedupingErrorReportPublisher wrap(ErrorReportPublisher delegate) {
        return new DedupingErrorReportPublisher(delegate);
    }

    /**
     * @return a snapshot of per-fingerprint suppressed counts — useful for diagnostics.
     */
    public Map<String, Long> snapshotSuppressedCounts() {
        Map<String, Long> snapshot = new LinkedHashMap<>();
        // Weakly consistent view; counts can change while the map is built.
        states.forEach((fp, state) -> snapshot.put(fp, state.suppressedCount.get()));
        return snapshot;
    }
}
