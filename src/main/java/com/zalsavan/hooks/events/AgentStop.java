/*
 * Agent stop event whose compact constructor validates the required fields, turns a null cause
 * into an empty Optional and ties a CRASHED reason to a present cause.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Agent stop event. {@code cause} must be present
 * when {@code reason == CRASHED}.
 */
public record AgentStop(
    String eventId,
    Instant timestamp,
    HookContext context,
    StopReason reason,
    Optional<Throwable> cause
) implements AgentHookEvent {

    public AgentStop {
        Objects.requireNonNull(eventId,   "eventId cannot be null");
        Objects.requireNonNull(timestamp, "timestamp cannot be null");
        Objects.requireNonNull(context,   "context cannot be null");
        Objects.requireNonNull(reason,    "reason cannot be null");
        // This must run before the CRASHED check below, which calls cause.isEmpty(); a null cause
        // is stored as Optional.empty() instead.
        cause = Objects.requireNonNullElse(cause, Optional.empty());
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        // Only CRASHED demands a cause; GRACEFUL, TIMEOUT and USER_ABORTED accept a cause or none.
        if (reason == StopReason.CRASHED && cause.isEmpty()) {
            throw new IllegalArgumentException("reason=CRASHED requires a non-empty cause");
        }
    }

    @Override public String eventType() { return "AgentStop"; }
}
