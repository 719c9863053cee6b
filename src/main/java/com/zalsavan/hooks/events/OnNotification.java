/*
 * Notification event with a kind, a non-blank message and an optional expected wait; the compact
 * constructor fills a null wait with Optional.empty() and rejects negative durations.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/** Notification the server intends to deliver to the client. */
public record OnNotification(
    String eventId,
    Instant timestamp,
    HookContext context,
    NotificationKind kind,
    String message,
    Optional<Duration> expectedWait
) implements ChatHookEvent {

    public OnNotification {
        Objects.requireNonNull(eventId,     "eventId cannot be null");
        Objects.requireNonNull(timestamp,   "timestamp cannot be null");
        Objects.requireNonNull(context,     "context cannot be null");
        Objects.requireNonNull(kind,        "kind cannot be null");
        Objects.requireNonNull(message,     "message cannot be null");
        // Normalised before the ifPresent check below, which would otherwise throw
        // NullPointerException on a null Optional.
        expectedWait = Objects.requireNonNullElse(expectedWait, Optional.empty());
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        if (message.isBlank()) {
            throw new IllegalArgumentException("message cannot be blank");
        }
        // Only a present wait is checked; Duration.ZERO passes because isNegative is false for
        // zero, while Duration.ofSeconds(-1) throws.
        expectedWait.ifPresent(w -> {
            if (w.isNegative()) {
                throw new IllegalArgumentException("expectedWait cannot be negative: " + w);
            }
        });
    }

    @Override public String eventType() { return "OnNotification"; }
}
