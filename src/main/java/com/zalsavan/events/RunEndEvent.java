package com.zalsavan.events;

import java.time.Instant;

/**
 * Emitted once when an agent run ends, whether it completed or failed.
 *
 * @param runId run identifier
 * @param success whether the run completed normally
 * @param result the final answer; null when the run failed
 * @param durationMs wall-clock duration of the run
 */
public record RunEndEvent(
        String eventId,
        Instant timestamp,
        String runId,
        boolean success,
        String result,
        long durationMs
) implements ZalsaVanEvent {

    /**
     * success stays true even if result is null. Readers must tell the outcome from the flag, not
     * from the result.
     */
    public static RunEndEvent completed(String runId, String result, long durationMs) {
        return new RunEndEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                true,
                result,
                durationMs
        );
    }

    /**
     * The failure details travel in the {@link ErrorEvent} emitted just before this one.
     */
    public static RunEndEvent failed(String runId, long durationMs) {
        // result is always null for a failed run.
        return new RunEndEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                false,
                null,
                durationMs
        );
    }
}
