/*
 * Immutable agent-init event holding only the shared id, timestamp and context, validated on
 * construction so that no field is null and eventId is not blank.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Instant;
import java.util.Objects;

public record AgentInit(
    String eventId,
    Instant timestamp,
    HookContext context
) implements AgentHookEvent {

    public AgentInit {
        Objects.requireNonNull(eventId, "eventId cannot be null");
        Objects.requireNonNull(timestamp, "timestamp cannot be null");
        Objects.requireNonNull(context, "context cannot be null");
        // Runs after the null checks, so isBlank is never called on a null eventId.
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
    }

    @Override public String eventType() { return "AgentInit"; }
}
