package com.zalsavan.events;

import java.time.Instant;
import java.util.UUID;

/**
 * Root of the agent event hierarchy emitted during a chat turn and to observability publishers.
 *
 * <p>Implementations are immutable records whose first two components are {@code eventId} and
 * {@code timestamp}, built through static factories. The hierarchy is open: custom event types
 * may implement it too.
 */
public interface ZalsaVanEvent {

    String eventId();

    Instant timestamp();

    /**
     * Type label used by publishers; defaults to the simple class name.
     */
    default String eventType() {
        // An anonymous implementation has an empty simple name, so it reports an empty type label
        // unless it overrides this.
        return getClass().getSimpleName();
    }

    /**
     * A new random id on every call, so two calls never return the same value.
     */
    static String generateEventId() {
        // Random UUIDs make ids unique without any shared counter or coordination between threads.
        return UUID.randomUUID().toString();
    }

    static Instant now() {
        return Instant.now();
    }
}
