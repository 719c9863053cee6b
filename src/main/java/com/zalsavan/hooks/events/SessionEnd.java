/*
 * Session termination event holding the session id, the close reason, the lifetime, the message
 * count and an optional cause; the compact constructor validates the ranges and ties an ERROR
 * reason to a present cause.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public record SessionEnd(
    String eventId,
    Instant timestamp,
    HookContext context,
    String sessionId,
    SessionCloseReason reason,
    Duration lifetime,
    long messageCount,
    Optional<Throwable> cause
) implements SessionHookEvent {

    public SessionEnd {
        Objects.requireNonNull(eventId,   "eventId cannot be null");
        Objects.requireNonNull(timestamp, "timestamp cannot be null");
        Objects.requireNonNull(context,   "context cannot be null");
        Objects.requireNonNull(sessionId, "sessionId cannot be null");
        Objects.requireNonNull(reason,    "reason cannot be null");
        Objects.requireNonNull(lifetime,  "lifetime cannot be null");
        // Turned into Optional.empty() before the ERROR check below calls cause.isEmpty(), which
        // would otherwise throw on null.
        cause = Objects.requireNonNullElse(cause, Optional.empty());
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        if (sessionId.isBlank()) {
            throw new IllegalArgumentException("sessionId cannot be blank");
        }
        // A zero lifetime and a zero messageCount are both accepted; only negative values throw.
        if (lifetime.isNegative()) {
            throw new IllegalArgumentException("lifetime cannot be negative: " + lifetime);
        }
        if (messageCount < 0) {
            throw new IllegalArgumentException("messageCount cannot be negative: " + messageCount);
        }
        // ERROR with no cause throws, while CLIENT_DISCONNECT, SERVER_SHUTDOWN, IDLE_TIMEOUT and
        // AUTH_REVOKED accept a cause or none.
        if (reason == SessionCloseReason.ERROR && cause.isEmpty()) {
            throw new IllegalArgumentException("reason=ERROR requires a non-empty cause");
        }
    }

    @Override public String eventType() { return "SessionEnd"; }
}
