/*
 * Builds approval request events through three factories that differ only in timeout and metadata.
 * Each takes an event id and time from ZalsaVanEvent and draws the request id from a separate
 * generateEventId call.
 */
package com.zalsavan.events;

import java.time.Instant;
import java.util.Map;

/**
 * Human-in-the-loop approval request event.
 *
 * @param requestId unique identifier for this approval request
 * @param actionName name of the action requiring approval
 * @param actionDescription human-readable description
 * @param parameters action parameters being sent
 * @param timeoutMs timeout duration in milliseconds
 * @param metadata additional context
 */
public record ApprovalRequestEvent(
        String eventId,
        Instant timestamp,
        String requestId,
        String actionName,
        String actionDescription,
        Map<String, Object> parameters,
        long timeoutMs,
        Map<String, Object> metadata
) implements ZalsaVanEvent {

    /** Default timeout: 30 seconds. */
    public static final long DEFAULT_TIMEOUT_MS = 30000L;

    /**
     * Uses the 30000 ms default timeout and empty metadata.
     */
    public static ApprovalRequestEvent of(
            String actionName,
            String actionDescription,
            Map<String, Object> parameters
    ) {
        // generateEventId is called twice: first for eventId, then for requestId.
        return new ApprovalRequestEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                ZalsaVanEvent.generateEventId(),
                actionName,
                actionDescription,
                parameters,
                DEFAULT_TIMEOUT_MS,
                Map.of()
        );
    }

    /**
     * timeoutMs is stored unchecked, so zero or negative values pass through. Metadata is empty.
     */
    public static ApprovalRequestEvent withTimeout(
            String actionName,
            String actionDescription,
            Map<String, Object> parameters,
            long timeoutMs
    ) {
        // Same layout as of, with the caller's timeout in place of the default.
        return new ApprovalRequestEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                ZalsaVanEvent.generateEventId(),
                actionName,
                actionDescription,
                parameters,
                timeoutMs,
                Map.of()
        );
    }

    /**
     * Takes caller metadata but keeps the default timeout. Setting both a custom timeout and
     * metadata needs the canonical constructor.
     */
    public static ApprovalRequestEvent withSpec(
            String actionName,
            String actionDescription,
            Map<String, Object> parameters,
            Map<String, Object> metadata
    ) {
        // Metadata and parameters are stored as passed.
        return new ApprovalRequestEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                ZalsaVanEvent.generateEventId(),
                actionName,
                actionDescription,
                parameters,
                DEFAULT_TIMEOUT_MS,
                metadata
        );
    }
}
