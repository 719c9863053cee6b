package com.zalsavan.observability.events;

/**
 * Severity of a {@link com.zalsavan.events.ZalsaVanEvent} emission, with the matching
 * OpenTelemetry log severity number for each level. Five levels is enough to express the common
 * "noisy detail / normal signal / warning / error / page-me" gradations.
 *
 * <p><b>OTel mapping</b>:
 * <ul>
 *   <li>{@link #DEBUG}    → severity {@code 5}  (DEBUG in OTel)</li>
 *   <li>{@link #INFO}     → severity {@code 9}  (INFO in OTel)</li>
 *   <li>{@link #WARN}     → severity {@code 13} (WARN in OTel)</li>
 *   <li>{@link #ERROR}    → severity {@code 17} (ERROR in OTel)</li>
 *   <li>{@link #CRITICAL} → severity {@code 21} (FATAL in OTel)</li>
 * </ul>
 *
 * @see AgentEventPublisher
 * @see AgentContext
 */
public enum EventLevel {

    /** Low-volume trace info. */
    DEBUG(5),

    /** Normal-operation signals — tool invocations, simulation ticks, breadcrumbs. */
    INFO(9),

    /** Degraded state — retries, fallbacks, recoverable errors. */
    WARN(13),

    /** Failed operation with partial-state implications — tool calls that threw. */
    ERROR(17),

    /** Simulation-halting or system-wide — loop abort, out-of-fuel, tenant-wide failure. */
    CRITICAL(21);

    private final int otelSeverityNumber;

    EventLevel(int otelSeverityNumber) {
        this.otelSeverityNumber = otelSeverityNumber;
    }

    /** OTel log severity number per the OpenTelemetry specification. */
    public int otelSeverityNumber() {
        return otelSeverityNumber;
    }

    /** True when this level is at or above {@code threshold} in severity. */
    public boolean atLeast(EventLevel threshold) {
        // Compares declaration order rather than OTel numbers, so new constants must be placed in
        // severity order.
        return this.ordinal() >= threshold.ordinal();
    }
}
