/*
 * Carries a list of agent node maps as an event with a generated id and timestamp.
 */
package com.zalsavan.events;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Agent hierarchy visualization event.
 *
 * @param agentNodes list of agent hierarchy nodes
 */
public record AgentHierarchyEvent(
        String eventId,
        Instant timestamp,
        List<Map<String, Object>> agentNodes
) implements ZalsaVanEvent {

    /**
     * The node list is stored as given, with no copying or validation.
     */
    public static AgentHierarchyEvent of(List<Map<String, Object>> agentNodes) {
        return new AgentHierarchyEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                agentNodes
        );
    }
}
