package com.zalsavan.events;

import java.time.Instant;

/**
 * Emitted when a tool call finishes.
 *
 * @param toolCallId id pairing this event with its {@link ToolCallStartEvent}
 * @param toolName name of the tool
 * @param success whether the tool returned normally
 * @param result the tool's result; null on failure
 * @param error the failure message; null on success (and possibly on failure)
 * @param durationMs wall-clock duration of the call
 */
public record ToolCallEndEvent(
        String eventId,
        Instant timestamp,
        String toolCallId,
        String toolName,
        boolean success,
        Object result,
        String error,
        long durationMs
) implements ZalsaVanEvent {

    public static ToolCallEndEvent success(String toolCallId, String toolName, Object result, long durationMs) {
        // error is always null on success. result is stored as given and may itself be null, so
        // success is read from the flag.
        return new ToolCallEndEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                toolCallId,
                toolName,
                true,
                result,
                null,
                durationMs
        );
    }

    public static ToolCallEndEvent failure(String toolCallId, String toolName, String error, long durationMs) {
        // result is always null on failure. error is stored as given and may also be null.
        return new ToolCallEndEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                toolCallId,
                toolName,
                false,
                null,
                error,
                durationMs
        );
    }
}
