package com.zalsavan.observability.errors;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fans one report out to several publishers in list order, isolating each from the others'
 * failures.
 */
public final class CompositeErrorReportPublisher implements ErrorReportPublisher {

    private static final Logger SELF_LOGGER = LoggerFactory.getLogger(CompositeErrorReportPublisher.class);

    private final List<ErrorReportPublisher> publishers;

    /**
     * Constructs a composite over the supplied publishers. The list is defensively copied.
     *
     * @param publishers downstream publishers in dispatch order; must not be null (may be
     *                   empty, in which case {@link #publish} is a no-op)
     */
    public CompositeErrorReportPublisher(List<ErrorReportPublisher> publishers) {
        Objects.requireNonNull(publishers, "publishers cannot be null");
        // Copy taken at construction, so later changes to the caller's list do not affect
        // dispatch.
        this.publishers = List.copyOf(publishers);
    }

    @Override
    public void publish(ErrorReport report) {
        if (report == null) return;
        for (ErrorReportPublisher p : publishers) {
            // A runtime failure in one publisher is logged and the rest still receive the report;
            // errors are not caught.
            try {
                p.publish(report);
            } catch (RuntimeException e) {
                SELF_LOGGER.warn("ErrorReportPublisher {} threw on publish (fingerprint={}): {}",
                        p.getClass().getName(), report.fingerprint(), e.getMessage());
            }
        }
    }

    /** The downstream publishers, in dispatch order. */
    public List<ErrorReportPublisher> publishers() { return publishers; }
}
