package com.zalsavan.resilience;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One measurement of an action with {@code @Metered}, opened by {@link MeteredResolver#start}.
 *
 * <p>A one-shot AutoCloseable: {@link #recordSuccess()} or {@link #recordFailure()} sets the
 * outcome (the first call wins), and {@link #close()} adds it to the metric's running totals and
 * emits an {@code info} line {@code metric op=… status=… duration_ms=… calls=… failures=…}.
 * A handle closed without an outcome counts as a failure with {@code status=unknown}.
 */
public final class MeteredHandle implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(MeteredHandle.class);

    /** Sentinel used when no {@code @Metered} is present. */
    public static final MeteredHandle NOOP = new MeteredHandle(null, null);

    private final String metricName;
    private final MeteredResolver.Totals totals;
    private final long startNanos;
    /** Plain field: a handle is expected to stay on the thread that opened it. */
    private String status;

    MeteredHandle(String metricName, MeteredResolver.Totals totals) {
        this.metricName = metricName;
        this.totals = totals;
        // Timing starts when the handle is created, so the handle must be opened just before the
        // action runs.
        this.startNanos = System.nanoTime();
    }

    public void recordSuccess() {
        // The first outcome wins; later calls are ignored.
        if (totals != null && status == null) {
            status = "success";
        }
    }

    public void recordFailure() {
        if (totals != null && status == null) {
            status = "failure";
        }
    }

    @Override
    public void close() {
        // Each close adds one call, so a handle must be closed exactly once.
        if (totals == null) {
            return;
        }
        // Integer division truncates; 1.9 ms is logged as 1.
        long durationMs = (System.nanoTime() - startNanos) / 1_000_000L;
        String outcome = status == null ? "unknown" : status;
        totals.calls.increment();
        // An unknown outcome counts as a failure.
        if (!"success".equals(outcome)) {
            totals.failures.increment();
        }
        // The sums are read after this handle's increments. Concurrent handles may add theirs in
        // between, so the two totals are not one snapshot.
        logger.info("metric op={} status={} duration_ms={} calls={} failures={}",
                metricName, outcome, durationMs, totals.calls.sum(), totals.failures.sum());
    }
}
