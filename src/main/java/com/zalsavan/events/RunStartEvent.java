package com.zalsavan.events;

import java.time.Instant;

/**
 * Emitted once when an agent run (one chat turn) starts.
 *
 * @param runId run identifier shared by every event of the turn
 * @param threadId conversation thread the run belongs to; may be null
 * @param agentId id of the running agent
 * @param agentName name of the running agent
 * @param input the user message that started the run
 */
public record RunStartEvent(
        String eventId,
        Instant timestamp,
        String runId,
        String threadId,
        String agentId,
        String agentName,
        String input
) implements ZalsaVanEvent {

    /**
     * Each call gets a fresh event id and timestamp. threadId is stored as given, including null,
     * and runId links this event to the run's RunEndEvent.
     */
    public static RunStartEvent of(String runId, String threadId, String agentId,
                                   String agentName, String input) {
        return new RunStartEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                threadId,
                agentId,
                agentName,
                input
        );
    }
}
