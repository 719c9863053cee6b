package com.zalsavan.events;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Progress update for a run that is waiting on the LLM.
 *
 * @param runId run identifier
 * @param status kind of update
 * @param message human-readable status text
 * @param details additional context (agent name and available tools for {@code LLM_THINKING})
 */
public record StatusEvent(
        String eventId,
        Instant timestamp,
        String runId,
        Status status,
        String message,
        Map<String, Object> details
) implements ZalsaVanEvent {

    /** Kinds of status update. */
    public enum Status {
        /** Emitted once, before the LLM call. */
        LLM_THINKING,
        /** Emitted periodically while the LLM call is still running. */
        PROCESSING
    }

    /**
     * Details are kept in a LinkedHashMap, so a null agent name is stored rather than rejected.
     */
    public static StatusEvent llmThinking(String runId, String agentName, List<String> toolNames) {
        // LinkedHashMap keeps agentName before availableTools in iteration order and, unlike
        // Map.of, accepts null values.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("agentName", agentName);
        // toolNames is stored without a copy, so only the outer map is unmodifiable, not the list
        // inside it.
        details.put("availableTools", toolNames);
        // A null agentName yields the message "null is thinking".
        return new StatusEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                Status.LLM_THINKING,
                agentName + " is thinking",
                Collections.unmodifiableMap(details)
        );
    }

    public static StatusEvent processing(String runId, String message) {
        // Processing updates carry no details; Map.of() is empty and immutable.
        return new StatusEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                Status.PROCESSING,
                message,
                Map.of()
        );
    }
}
