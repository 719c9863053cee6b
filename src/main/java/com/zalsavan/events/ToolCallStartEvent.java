package com.zalsavan.events;

import java.time.Instant;
import java.util.Map;

/**
 * Emitted when a tool call starts.
 *
 * @param toolCallId id pairing this event with its {@link ToolCallEndEvent}
 * @param toolName name of the tool
 * @param arguments call arguments, stored as given (JSON arguments may hold null values)
 */
public record ToolCallStartEvent(
        String eventId,
        Instant timestamp,
        String toolCallId,
        String toolName,
        Map<String, Object> arguments
) implements ZalsaVanEvent {

    public static ToolCallStartEvent of(String toolCallId, String toolName, Map<String, Object> arguments) {
        // The arguments map is stored as passed, with no copy. Map.copyOf would reject the null
        // values that JSON arguments may hold.
        return new ToolCallStartEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                toolCallId,
                toolName,
                arguments
        );
    }
}
