/*
 * Event reporting that a session has been idle for a non-negative duration, with an IdleAction
 * suggestion that withSuggestedAction can replace.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

public record OnSessionIdle(
    String eventId,
    Instant timestamp,
    HookContext context,
    String sessionId,
    Duration idleFor,
    IdleAction suggestedAction
) implements SessionHookEvent {

    public OnSessionIdle {
        Objects.requireNonNull(eventId,           "eventId cannot be null");
        Objects.requireNonNull(timestamp,         "timestamp cannot be null");
        Objects.requireNonNull(context,           "context cannot be null");
        Objects.requireNonNull(sessionId,         "sessionId cannot be null");
        Objects.requireNonNull(idleFor,           "idleFor cannot be null");
        Objects.requireNonNull(suggestedAction,   "suggestedAction cannot be null");
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        if (sessionId.isBlank()) {
            throw new IllegalArgumentException("sessionId cannot be blank");
        }
        // Duration.ZERO is accepted; only durations below zero, such as Duration.ofMillis(-5), are
        // rejected.
        if (idleFor.isNegative()) {
            throw new IllegalArgumentException("idleFor cannot be negative: " + idleFor);
        }
    }

    @Override public String eventType() { return "OnSessionIdle"; }

    /**
     * Returns a new record through the canonical constructor, so every check runs again: a null
     * newAction throws NullPointerException, and all other fields carry over unchanged.
     */
    public OnSessionIdle withSuggestedAction(IdleAction newAction) {
        return new OnSessionIdle(eventId, timestamp, context, sessionId, idleFor, newAction);
    }
}
