package com.zalsavan.observability.errors;

import com.zalsavan.spi.SpiLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide entry point that sends reports to one active publisher, discovered via SPI on first
 * use; the discovered publishers receive each fingerprint once per deduplication window.
 */
public final class ErrorReports {

    private static final Logger SELF_LOGGER = LoggerFactory.getLogger(ErrorReports.class);

    private static final AtomicReference<ErrorReportPublisher> ACTIVE = new AtomicReference<>();

    private ErrorReports() {}

    /**
     * Publishes the supplied report to the active publisher. No-op if {@code report} is
     * {@code null}.
     *
     * @param report the error report to emit
     */
    public static void publish(ErrorReport report) {
        if (report == null) return;
        // Publisher failures are logged, never propagated to the code reporting the error.
        try {
            publisher().publish(report);
        } catch (RuntimeException e) {
            SELF_LOGGER.warn("ErrorReports.publish failed (fingerprint={}): {}",
                    report.fingerprint(), e.getMessage());
        }
    }

    /**
     * Convenience overload that constructs an {@link ErrorReport} from a throwable via
     * {@link ErrorEmitter#report} and publishes it. No-op if {@code t} or {@code category}
     * is {@code null}.
     *
     * @param t          the throwable to report on
     * @param category   high-level error classification
     * @param attributes free-form context attributes
     */
    public static void publish(Throwable t, ErrorCategory category, Map<String, Object> attributes) {
        if (t == null || category == null) return;
        try {
            // Building the report can throw too, e.g. on null attribute values, so it sits inside
            // the catch.
            publish(ErrorEmitter.report(t, category, attributes, Map.of()));
        } catch (RuntimeException e) {
            SELF_LOGGER.warn("ErrorReports.publish(throwable) failed: {}", e.getMessage());
        }
    }

    /**
     * Replaces the active publisher. The supplied publisher takes effect immediately on
     * all subsequent {@link #publish} calls, replacing the SPI-discovered publisher (if any).
     * Callers retain responsibility for restoring a prior publisher.
     *
     * @param publisher the publisher to activate; if {@code null} the SPI cache is
     *                  invalidated and the next {@code publish} call re-discovers.
     */
    public static void setPublisher(ErrorReportPublisher publisher) {
        // Invalidating lets a null reset pick up newly registered SPI publishers.
        if (publisher == null) {
            SpiLoader.invalidate(ErrorReportPublisher.class);
        }
        ACTIVE.set(publisher);
    }

    /** Returns the cached active publisher without triggering SPI discovery. May be {@code null}. */
    public static ErrorReportPublisher activePublisher() { return ACTIVE.get(); }

    /**
     * Test-only reset — clears the active publisher and the SPI cache so the next
     * {@link #publish} re-discovers from {@link SpiLoader}.
     */
    public static void resetForTesting() {
        SpiLoader.invalidate(ErrorReportPublisher.class);
        ACTIVE.set(null);
    }

    private static ErrorReportPublisher publisher() {
        ErrorReportPublisher current = ACTIVE.get();
        if (current != null) return current;
        ErrorReportPublisher discovered = discoverViaSpi();
        // Races on first use are settled by compare-and-set: one discovered publisher wins and
        // every caller uses it.
        if (ACTIVE.compareAndSet(null, discovered)) return discovered;
        return ACTIVE.get();
    }

    private static ErrorReportPublisher discoverViaSpi() {
        List<ErrorReportPublisher> found = new ArrayList<>();
        try {
            found.addAll(SpiLoader.load(ErrorReportPublisher.class));
        } catch (RuntimeException e) {
            SELF_LOGGER.warn("ErrorReportPublisher SPI discovery failed: {}", e.getMessage());
        }
        // Without providers, reports are silently discarded rather than failing publish.
        if (found.isEmpty()) return report -> { /* discard */ };
        return new DedupingErrorReportPublisher(new CompositeErrorReportPublisher(found));
    }
}
